// Stand-in for Google Play's in-app billing service (billing service, not served here; unpaid unless a test sells an item): owns nothing, a purchase ends cancelled unless completePurchase sells it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mProducts = new HashMap<String, String>();
    private final Map<String, String[]> mPendingBuys = new HashMap<String, String[]>();
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private int mOrders;
    private int mBuyRequests;

    public InAppBillingStandIn(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized void addProduct(String sku, String price, long priceAmountMicros, String currency) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", "inapp");
            details.put("price", price);
            details.put("price_amount_micros", priceAmountMicros);
            details.put("price_currency_code", currency);
            mProducts.put(sku, details.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized Intent completePurchase(String sku) {
        String[] pending = mPendingBuys.remove(sku);
        if (pending == null) {
            throw new IllegalStateException("no buy intent pending for " + sku);
        }
        String packageName = pending[0];
        String orderId = String.format("GPA.0000-0000-0000-%05d", ++mOrders);
        try {
            JSONObject data = new JSONObject();
            data.put("orderId", orderId);
            data.put("packageName", packageName);
            data.put("productId", sku);
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("developerPayload", pending[1]);
            data.put("purchaseToken", digest(packageName + ":" + sku + ":" + orderId));
            String purchaseData = data.toString();
            // The signature is a URL-safe Base64 SHA-256 hash of the purchase data rather than the
            // RSA signature Google Play returns, so a check against the app's public key would not
            // pass.
            String signature = digest(purchaseData);
            mOwned.put(data.getString("purchaseToken"), new String[] { packageName, sku, purchaseData, signature });

            Intent result = new Intent();
            result.putExtra("RESPONSE_CODE", RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", purchaseData);
            result.putExtra("INAPP_DATA_SIGNATURE", signature);
            return result;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // apiVersion and type are never checked in this stub, unlike Google Play, which answers an
        // API version it does not support with a billing-unavailable code.
        if (packageName == null || packageName.isEmpty()) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        for (String[] owned : mOwned.values()) {
            if (owned[0].equals(packageName) && owned[1].equals(sku)) {
                return response(RESULT_ITEM_ALREADY_OWNED);
            }
        }
        mPendingBuys.put(sku, new String[] { packageName, developerPayload });
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE");
        purchaseScreen.setPackage("com.android.vending");
        purchaseScreen.putExtra("packageName", packageName);
        purchaseScreen.putExtra("productId", sku);
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++mBuyRequests, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        List<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (packageName == null || packageName.isEmpty() || skus == null) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku));
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (packageName == null || packageName.isEmpty()) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> dataList = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // The type and continuation token are ignored, so every owned item of the package is
        // returned even for a subscriptions query, where Google Play lists only items of the asked
        // type.
        for (String[] owned : mOwned.values()) {
            if (owned[0].equals(packageName)) {
                skus.add(owned[1]);
                dataList.add(owned[2]);
                signatures.add(owned[3]);
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (packageName == null || packageName.isEmpty()) {
            return RESULT_DEVELOPER_ERROR;
        }
        String[] owned = mOwned.get(purchaseToken);
        if (owned == null || !owned[0].equals(packageName)) {
            return RESULT_ITEM_NOT_OWNED;
        }
        mOwned.remove(purchaseToken);
        return RESULT_OK;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
