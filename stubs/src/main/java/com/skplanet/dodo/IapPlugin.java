// Stand-in for SK Planet's ONE store / T store IAP plugin (store app, not served here; unpaid unless a test sells a product): a payment ends as user cancel (9100) unless sellNext sold that product.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getPlugin ignores its context and mode, so development and release behave alike, and every
 * instance shares the static sales and purchase tables, which only reset() empties.
 */
public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String reqid, String errcode, String errmsg);
    }

    private static final String CODE_OK = "0000";
    private static final String CODE_NO_PURCHASE = "3001";
    private static final String CODE_USER_CANCEL = "9100";

    private static final Map<String, Double> sSales = new HashMap<String, Double>();
    private static final Map<String, Map<String, Integer>> sOwned = new HashMap<String, Map<String, Integer>>();
    private static int sSequence;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mExited;

    private IapPlugin() {
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public static synchronized void sellNext(String productId, double price) {
        sSales.put(productId, price);
    }

    public static synchronized void reset() {
        sSales.clear();
        sOwned.clear();
    }

    public void exit() {
        mExited = true;
    }

    public Bundle sendPaymentRequest(String appId, String productId, String productName, String tid, String bpInfo, RequestCallback callback) {
        if (mExited || isEmpty(appId) || isEmpty(productId) || callback == null) {
            return null;
        }
        String reqId;
        Double price;
        String txid;
        synchronized (IapPlugin.class) {
            reqId = String.format("req.%06d", ++sSequence);
            txid = String.format("TX%012d", sSequence);
            price = sSales.remove(productId);
            if (price != null) {
                Map<String, Integer> owned = owned(appId);
                owned.put(productId, owned.containsKey(productId) ? owned.get(productId) + 1 : 1);
            }
        }
        if (price == null) {
            postError(callback, reqId, CODE_USER_CANCEL, "purchase cancelled by user");
            return requestBundle(reqId);
        }
        try {
            JSONObject product = new JSONObject();
            product.put("id", productId);
            product.put("name", productName);
            product.put("price", price.doubleValue());
            product.put("validity", 1);
            JSONObject result = result(CODE_OK, "purchase completed", new JSONArray().put(product));
            result.put("txid", txid);
            // The receipt is a Base64 SHA-256 of app id, product id, tid and txid, not a receipt
            // issued by the store; bpInfo is ignored.
            result.put("receipt", digest(appId + "|" + productId + "|" + tid + "|" + txid));
            result.put("count", 1);
            postResponse(callback, new JSONObject().put("method", "purchase").put("result", result));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return requestBundle(reqId);
    }

    /**
     * Answers only request_purchase_history and change_product_properties with the subtract_points
     * action; any other command, bad JSON or missing field returns null with no callback, whereas
     * the store plugin also serves other commands such as product information.
     */
    public Bundle sendCommandRequest(String json, RequestCallback callback) {
        if (mExited || json == null || callback == null) {
            return null;
        }
        try {
            JSONObject command = new JSONObject(json);
            String method = command.getString("method");
            JSONObject param = command.getJSONObject("param");
            String appId = param.getString("appid");
            JSONObject result;
            String reqId;
            synchronized (IapPlugin.class) {
                if ("request_purchase_history".equals(method)) {
                    result = history(owned(appId));
                } else if ("change_product_properties".equals(method) && "subtract_points".equals(param.getString("action"))) {
                    result = subtract(owned(appId), param.getJSONArray("product_id"));
                } else {
                    return null;
                }
                reqId = String.format("req.%06d", ++sSequence);
            }
            postResponse(callback, new JSONObject().put("method", method).put("result", result));
            return requestBundle(reqId);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject history(Map<String, Integer> owned) throws JSONException {
        JSONArray products = new JSONArray();
        for (Map.Entry<String, Integer> entry : owned.entrySet()) {
            if (entry.getValue() > 0) {
                products.put(new JSONObject().put("id", entry.getKey()).put("validity", entry.getValue()));
            }
        }
        if (products.length() == 0) {
            return result(CODE_NO_PURCHASE, "no purchase history", products);
        }
        return result(CODE_OK, "purchase history", products);
    }

    private static JSONObject subtract(Map<String, Integer> owned, JSONArray productIds) throws JSONException {
        for (int i = 0; i < productIds.length(); i++) {
            Integer validity = owned.get(productIds.getString(i));
            if (validity == null || validity <= 0) {
                return result(CODE_NO_PURCHASE, "no purchase of " + productIds.getString(i), new JSONArray());
            }
        }
        JSONArray products = new JSONArray();
        for (int i = 0; i < productIds.length(); i++) {
            String productId = productIds.getString(i);
            owned.put(productId, owned.get(productId) - 1);
            products.put(new JSONObject().put("id", productId).put("validity", owned.get(productId)));
        }
        return result(CODE_OK, "product properties changed", products);
    }

    private static JSONObject result(String code, String message, JSONArray products) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("product", products);
    }

    private static Map<String, Integer> owned(String appId) {
        if (!sOwned.containsKey(appId)) {
            sOwned.put(appId, new LinkedHashMap<String, Integer>());
        }
        return sOwned.get(appId);
    }

    private void postResponse(final RequestCallback callback, JSONObject body) {
        final IapResponse response = new IapResponse(body.toString());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response);
            }
        });
    }

    private void postError(final RequestCallback callback, final String reqId, final String code, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(reqId, code, message);
            }
        });
    }

    private static Bundle requestBundle(String reqId) {
        Bundle bundle = new Bundle();
        bundle.putString("req.id", reqId);
        return bundle;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
