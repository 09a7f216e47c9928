/*
 * Implements the Google Play provider for the SDK's billing layer on top of the Play Store's
 * IInAppBillingService binder (billing API version 3), turning store bundles and purchase JSON
 * into MocaaBillingResult objects for listeners. initialize binds the Play Store service, and
 * mService stays null until onServiceConnected runs, so purchase, query and consume calls depend
 * on that connection having been made first. A purchase starts in purchaseItem, which keeps
 * product, transaction and payload in fields and launches the store's buy intent. It continues in
 * onActivityResult, which first fetches the product's price and currency through
 * requestProductCurrency, then lets completePurchase build the receipt from those shared price
 * fields. Consume and SKU-detail calls run as AsyncTask background work whose results reach
 * listeners in onPostExecute.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingForGooglePlay extends MocaaBillingProvider {
    
    /**
     * Passed as the API version argument to every store call in this class: getBuyIntent,
     * getPurchases, getSkuDetails and consumePurchase.
     */
    private static final int INAPP_VERSION_3 = 3;
    /**
     * Request code given to startIntentSenderForResult; onActivityResult ignores every other code,
     * so both uses must keep the same value.
     */
    private static final int INAPP_REQUESTCODE = 1001;
    
    /**
     * Item type sent to the store for buying, listing and detail queries, so only managed in-app
     * products are handled here.
     */
    private static final String PURCHASE_TYPE_INAPP = "inapp";
    
    /**
     * These keys name the extras in the store's result intent and are reused as field names in the
     * receipt JSON built here; consumedItem reads them back from that receipt, so changing them
     * breaks the round trip.
     */
    private static final String kINAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String kINAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Response codes as the store returns them under RESPONSE_CODE; 0 is the only success value.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * Not a store code: used locally when the price lookup in requestProductCurrency fails, and
     * reported through resultFromStoreError like a real store code.
     */
    private static final int BILLING_USER_DEFINED_CURRENCY_ERROR = 100;
    
    /**
     * Lookup from response code to readable message, filled once by an instance initializer on an
     * anonymous HashMap subclass.
     */
    private static HashMap<Integer, String> sStoreResultMessageMap = new HashMap<Integer, String>() {
        {
            put(BILLING_RESPONSE_RESULT_OK, "Success");
            put(BILLING_RESPONSE_RESULT_USER_CANCELED, "User pressed back or canceled a dialog");
            put(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Network connection is down");
            put(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing API version is not supported for the type requested");
            put(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Requested product is not available for purchase");
            put(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest");
            put(BILLING_RESPONSE_RESULT_ERROR, "Fatal error during the API action");
            put(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Failure to purchase since item is already owned");
            put(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Failure to consume since item is not owned");
            put(BILLING_USER_DEFINED_CURRENCY_ERROR, "Can not request PlayStore Product Currency");
        }};

    /**
     * Returns null for any code not in the map, e.g. 9 gives null, so callers can pass store codes
     * straight through.
     */
    private String getStoreErrorMessageByStoreResponseCode(int responseCode) {
        if ( sStoreResultMessageMap.containsKey(responseCode) ) {
            return sStoreResultMessageMap.get(responseCode);
        }
        return null;
    }
    

    /**
     * Binder proxy to the Play billing service, set in onServiceConnected and reset to null in
     * onServiceDisconnected.
     */
    private IInAppBillingService mService;
    private String mPriceOrg; //실결제가 3,000, 5,000, 등
    /**
     * Store price after MocaaUtils.forceConvertNumber; written into receipts as PRICE.
     */
    private String mPrice;
    /**
     * Taken from price_amount_micros with optInt, so it is 0 when the store omits that field.
     */
    private int mPriceAmount;//실결제가(Micros)
    /**
     * Currency code of the last successful price lookup, assigned only in requestProductCurrency's
     * onPostExecute.
     */
    private String mStoreCurrency;

    // 신규구매
    private String mStoredProductId;
    /**
     * The purchase-in-flight fields bridge purchaseItem and onActivityResult, which arrives
     * through a separate Activity callback; error results use them when no store purchase data can
     * be parsed.
     */
    private String mTransactionId;
    private String mStoredDeveloperPayload;
    
    /**
     * Only one purchase listener is held; purchase, consume and error paths all report through it.
     */
    private MocaaListener.PurchaseListener mPurchaseListener;

    /**
     * Replaces any earlier listener without notifying it, so a second purchaseItem before the
     * first finishes leaves the first caller without a result.
     */
    private void setPurchaseListener(MocaaListener.PurchaseListener listener) {
        if (mPurchaseListener != null) {
            mPurchaseListener = null;
        }
        mPurchaseListener = listener;
    }
    
    private void savePurchaseArguments(String productId, String transactionId, String developerPayload) {
        mStoredProductId = productId;
        mTransactionId = transactionId;
        mStoredDeveloperPayload = developerPayload;
    }
    
    /**
     * Also drops the listener, so every later callback path that uses mPurchaseListener needs a
     * fresh purchaseItem first.
     */
    private void clearPurchaseArguments() {
        mStoredProductId = null;
        mTransactionId = null;
        mStoredDeveloperPayload = null;
        mPurchaseListener = null;
    }

    // 미소모
    private MocaaListener.PurchaseListener mConsumeListener;
    private MocaaListener.PurchaseListener mUnconsumedListener;

    /**
     * One-shot listener: onServiceConnected reports success to it once and then clears it.
     */
    private MocaaListener.SetBillingStoreListener mSetBillingStoreListener;
    
    /**
     * Cached by initialize and reused for getPurchases, getSkuDetails and consumePurchase.
     */
    private String mPackageName;
    /**
     * Only the two-argument initialize registers this receiver; onDestroy unregisters it when it
     * is set.
     */
    private IabBroadcastReceiver mBroadcastReceiver;
    
    @Override
    public void initialize(Activity activity) {
        mPackageName = activity.getPackageName();
        // Setting the package restricts the bind to the Play Store app; Android 5.0 and later
        // reject bindService with an implicit intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous; mService stays null until the connection callback fires, and no
        // listener is notified on this path.
        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void initialize(Activity activity, MocaaListener.SetBillingStoreListener listener) {
        // Registers IabBroadcastReceiver for the store's PURCHASES_UPDATED broadcast before
        // binding.
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        mBroadcastReceiver = new IabBroadcastReceiver();
        activity.registerReceiver(mBroadcastReceiver, broadcastFilter);
        mPackageName = activity.getPackageName();

        // Stored before bindService so the connection callback can find it when it fires.
        mSetBillingStoreListener = listener;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy(Activity activity) {
        // Unbinds only while a connection is live; if the service already disconnected, mService
        // is null and the unbind is skipped.
        if (mService != null) {
            activity.unbindService(mServiceConn);
        }
        
        if (mBroadcastReceiver != null) {
            activity.unregisterReceiver(mBroadcastReceiver);
        }
        
    }
    
    /**
     * Connection callbacks run on the main thread and are the only place mService changes.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            // Wraps the raw binder in the generated AIDL proxy used for every store call.
            mService = IInAppBillingService.Stub.asInterface(service);
            
            if (mSetBillingStoreListener != null) {
                mSetBillingStoreListener.onResult(MocaaResult.Success);
            }
            // Clearing after the first report means a later reconnect does not notify the caller
            // again.
            mSetBillingStoreListener = null;
        }
    };

    @Override
    public void purchaseItem(Activity activity, String productId, String transactionId, String developerPayload, MocaaListener.PurchaseListener listener) {
        // Listener and arguments are stored before any store call so that both the error paths
        // here and onActivityResult can report against them.
        setPurchaseListener(listener);
        savePurchaseArguments(productId, transactionId, developerPayload);

        // Packs transaction id and client payload into the single developerPayload string the
        // store echoes back; completePurchase and the consume paths split it with
        // MocaaUtils.parseTransactionId and parseClientDeveloperPayload.
        String storeDeveloperPayload = MocaaUtils.makeStoreDeveloperPayload(transactionId, developerPayload);
        MocaaBillingResult result;
        try {
            // Called synchronously on the caller's thread; the returned bundle holds RESPONSE_CODE
            // and, on success, BUY_INTENT.
            Bundle buyIntentBundle = mService.getBuyIntent(
                    INAPP_VERSION_3,
                    activity.getPackageName(),
                    productId,
                    PURCHASE_TYPE_INAPP,
                    storeDeveloperPayload);
            // A non-zero code ends the flow here: e.g. 7 yields a store error with "Failure to
            // purchase since item is already owned", while 1 is mapped to the SDK's own
            // user-cancel error.
            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
            if (responseCode != 0) {
                String errorMessage = sStoreResultMessageMap.get(responseCode);
                if (BILLING_RESPONSE_RESULT_USER_CANCELED == responseCode) {
                    // 유저가 캔슬했을 경우, 에러 코드를 리턴한다.
                    result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, MocaaError.SDK_BILLING_PURCHASE_USER_CANCEL
                        , errorMessage);
                }
                else {
                    result = MocaaBillingResult.resultFromStoreError(productId, transactionId, developerPayload, responseCode, errorMessage);
                }

                mPurchaseListener.onResult(result);
            }
            else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Opens the store's purchase UI; its outcome comes back to onActivityResult with
                // request code 1001.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), INAPP_REQUESTCODE, new Intent(), 0, 0, 0);
            }
        }
        catch (RemoteException e) {
            // Binder failures and intent-sender failures both become SDK_INTERNAL_EXCEPTION
            // results, followed by clearing the stored purchase state.
            result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, MocaaError.SDK_INTERNAL_EXCEPTION, e);

            mPurchaseListener.onResult(result);
            clearPurchaseArguments();
        }
        catch (IntentSender.SendIntentException e) {
            result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, MocaaError.SDK_INTERNAL_EXCEPTION, e);

            mPurchaseListener.onResult(result);
            clearPurchaseArguments();
        }
    }
    
    @Override
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent intentData) {
        if (requestCode == INAPP_REQUESTCODE) {
            if (MocaaSDK.getSdk() != null && MocaaSDK.getSdk().getConfig() != null) {
                MocaaConfig config = MocaaSDK.getSdk().getConfig();
                // Logs the raw result only when the SDK config's server mode is SERVER_ALPHA.
                if (config.getServerMode().equals("SERVER_ALPHA")) {
                    Log.d("Mocaa", "BillongForGoolePlay.onActivityResultResultCode:" + resultCode + " , IntentData:" + intentData);
                }
            }
            
            // Stays 0 when there is no intent data or no RESPONSE_CODE extra; the cancel branch
            // below treats that case as a user cancel.
            int responseCode = 0;
            if (intentData != null) {
                responseCode = intentData.getIntExtra("RESPONSE_CODE",0);
            }
            
            // On RESULT_OK the price lookup runs first, because completePurchase copies
            // mStoreCurrency, mPrice, mPriceOrg and mPriceAmount into the receipt and the platform
            // log.
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK, intentData is dereferenced directly for the purchase JSON and
                // its signature.
                final String purchaseData = intentData.getStringExtra(kINAPP_PURCHASE_DATA);
                final String dataSignature = intentData.getStringExtra(kINAPP_DATA_SIGNATURE);
                // mStoredProductId 로 가격 정보를 가져온다.
                requestProductCurrency(mStoredProductId, new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread from requestProductCurrency's onPostExecute once
                        // the currency is known.
                        completePurchase(activity, purchaseData, dataSignature);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // error callback:
                        String storeErrorMessage = getStoreErrorMessageByStoreResponseCode(BILLING_USER_DEFINED_CURRENCY_ERROR);
                        // The purchase data is not parsed on this path, so the stored arguments
                        // supply the ids, with the local code 100 and its message.
                        MocaaBillingResult result = MocaaBillingResult.resultFromStoreError(mStoredProductId, mTransactionId, mStoredDeveloperPayload, BILLING_USER_DEFINED_CURRENCY_ERROR, storeErrorMessage);
                        mPurchaseListener.onResult(result);
                        clearPurchaseArguments();
                    }
                });
            }
            else {
                // A non-OK result with no response code is reported as a user cancel carrying the
                // message "Activity.RESULT_CANCELED".
                if (responseCode == 0) {
                    // 시스템 에러가 발생 함. ResponseCode가 넘어오지 않음.
                    MocaaBillingResult result = MocaaBillingResult.resultFromError(mStoredProductId, mTransactionId, mStoredDeveloperPayload, MocaaError.SDK_BILLING_PURCHASE_USER_CANCEL
                            , "Activity.RESULT_CANCELED");
                    mPurchaseListener.onResult(result);
                    clearPurchaseArguments();
                }
                else {
                    // E.g. code 1 becomes the SDK user-cancel error; code 6 becomes a store error
                    // with "Fatal error during the API action".
                    String storeErrorMessage = getStoreErrorMessageByStoreResponseCode(responseCode);
                    MocaaBillingResult result;
                    if (BILLING_RESPONSE_RESULT_USER_CANCELED == responseCode) {
                        // 유저가 캔슬했을 경우, 에러 코드를 리턴 한다.
                        result = MocaaBillingResult.resultFromError(mStoredProductId, mTransactionId, mStoredDeveloperPayload, MocaaError.SDK_BILLING_PURCHASE_USER_CANCEL
                                , storeErrorMessage);
                    }
                    else {
                        result = MocaaBillingResult.resultFromStoreError(mStoredProductId, mTransactionId, mStoredDeveloperPayload, responseCode, storeErrorMessage);
                    }
                    mPurchaseListener.onResult(result);
                    clearPurchaseArguments();
                }
            }

        }
    }
    
    /**
     * Turns the store's purchase JSON into a success result: it recovers the transaction id and
     * client payload from developerPayload, adds price and currency, writes the platform logs and
     * notifies then clears the purchase listener.
     */
    public void completePurchase(final Activity activity, String purchaseData, String dataSignature) {
        // The returned package name is discarded.
        activity.getPackageName();
        try {
            JSONObject purchaseDataObject = new JSONObject(purchaseData);
            
            String productId = purchaseDataObject.getString("productId");
            // The value is unused, but getString throws when purchaseToken is missing, sending
            // such data to the parse-error branch.
            purchaseDataObject.getString("purchaseToken");
            // Falls back to an empty string when the purchase carries no payload.
            String storeDeveloperPayload = purchaseDataObject.optString("developerPayload","");
            String tid = MocaaUtils.parseTransactionId(storeDeveloperPayload);
            String clientPayload = MocaaUtils.parseClientDeveloperPayload(storeDeveloperPayload);

            // Receipt layout: raw purchase JSON, its signature, CURRENCY_CODE and PRICE from the
            // last price lookup.
            JSONObject receipt = new JSONObject();
            receipt.put(kINAPP_PURCHASE_DATA, purchaseData);
            receipt.put(kINAPP_DATA_SIGNATURE, dataSignature);
            receipt.put("CURRENCY_CODE", mStoreCurrency);
            receipt.put("PRICE", mPrice);
            
            // The result's ids come from the store's purchase data, not from the stored purchase
            // arguments.
            MocaaBillingResult result = MocaaBillingResult.resultSuccessFromPruchaseData(productId, tid, clientPayload, receipt);
            
            // An absent orderId is logged as an empty string.
            String orderId = purchaseDataObject.optString("orderId", "");
            MocaaSDKImp sdk = MocaaSDK.getSdk();
            sdk.writePlatformLogForPurchase(
                    activity
                    ,tid
                    ,productId
                    ,purchaseData
                    ,dataSignature
                    ,orderId
                    ,mStoreCurrency
                    ,mPriceOrg
                    ,mPriceAmount);

            // The listener is notified before clearPurchaseArguments drops it.
            mPurchaseListener.onResult(result);
            clearPurchaseArguments();

            // The combined store payload is passed as the tid of this log entry; writePlatformLog
            // writes only in alpha server mode.
            writePlatformLog("Purchase", productId, storeDeveloperPayload, receipt.toString());
        }
        catch (JSONException e) {
            // When the purchase JSON is unreadable, the result falls back to the arguments saved
            // by purchaseItem.
            MocaaBillingResult result = MocaaBillingResult.resultFromError(mStoredProductId, mTransactionId, mStoredDeveloperPayload, MocaaError.SDK_PARSE_ERROR, e);
            mPurchaseListener.onResult(result);
            clearPurchaseArguments();
            
        }
    }

    /**
     * Parses the purchase JSON on the caller's thread, consumes its token in the background and
     * reports the outcome to mPurchaseListener before clearing state.
     */
    public void comsumePurchase(final Activity activity, final String purchaseData, final String dataSignature) {
        activity.getPackageName();
        final String productId;
        final String purchaseToken;
        final String storeDeveloperPayload;
        final String transactionId;
        final String clientPayload;

        try {
            JSONObject purchaseDataObject = new JSONObject(purchaseData);
            productId = purchaseDataObject.getString("productId");
            purchaseToken = purchaseDataObject.getString("purchaseToken");
            storeDeveloperPayload = purchaseDataObject.optString("developerPayload","");
            transactionId = MocaaUtils.parseTransactionId(storeDeveloperPayload);
            clientPayload = MocaaUtils.parseClientDeveloperPayload(storeDeveloperPayload);
        } catch (JSONException e) {

            MocaaBillingResult result = MocaaBillingResult.resultFromError(mStoredProductId, mTransactionId, mStoredDeveloperPayload, MocaaError.SDK_PARSE_ERROR, e);
            mPurchaseListener.onResult(result);
            clearPurchaseArguments();
            return;
        }


        // doInBackground makes the blocking consume call off the main thread; onPostExecute
        // delivers the result on the main thread.
        AsyncTask<Void,Void,MocaaBillingResult> task = new AsyncTask<Void, Void, MocaaBillingResult>() {

            @Override
            protected MocaaBillingResult doInBackground(Void... arg0) {
                try {
                    MocaaBillingResult result;
                    // Returns a store response code; only 0 means the purchase was consumed.
                    int response = mService.consumePurchase(INAPP_VERSION_3, mPackageName, purchaseToken);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        try {
                            JSONObject receipt = new JSONObject();
                            receipt.put(kINAPP_PURCHASE_DATA, purchaseData);
                            receipt.put(kINAPP_DATA_SIGNATURE, dataSignature);

                            // Unlike completePurchase, this receipt has no CURRENCY_CODE or PRICE
                            // fields.
                            result = MocaaBillingResult.resultSuccessFromPruchaseData(productId, transactionId, clientPayload, receipt);
                        } catch (JSONException e) {
                            result = MocaaBillingResult.resultFromError(productId, transactionId, clientPayload, MocaaError.SDK_PARSE_ERROR, e);
                        }
                    } else {
                        String storeErrorMessage = getStoreErrorMessageByStoreResponseCode(response);
                        result = MocaaBillingResult.resultFromStoreError(productId, transactionId, clientPayload, response, storeErrorMessage);
                    }
                    return result;
                } catch (RemoteException e) {
                    return MocaaBillingResult.resultFromError(productId, transactionId, clientPayload, MocaaError.SDK_INTERNAL_EXCEPTION, e);
                }
            }


            @Override
            protected void onPostExecute(MocaaBillingResult result) {
                mPurchaseListener.onResult(result);
                clearPurchaseArguments();
            }
        };
        
        task.execute();
    }
    
    /**
     * Consumes a purchase by token in the background, ignoring both the result and the productId
     * argument.
     */
    private void autoComsumeProduct(String productId, String purchaseData) {        
        String purchaseToken;
        try {
            JSONObject purchaseDataObject = new JSONObject(purchaseData);
            purchaseToken = purchaseDataObject.getString("purchaseToken");
        } catch (JSONException e1) {
            // A purchase without a readable token is logged and not consumed.
            Log.e("autoConsumeProduct", e1.getLocalizedMessage());
            return;
        }
        
        final String token = purchaseToken;
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... arg0) {
                Boolean success;
                try {
                    int response = mService.consumePurchase(INAPP_VERSION_3, mPackageName, token);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        success = true;
                    }
                    else {
                        success = false;
                    }
                } catch (RemoteException e) {
                    // Failed. Just ignored
                    Log.e("autoConsumeProduct",e.getLocalizedMessage());
                    success = false;
                }
                // The returned flag reaches only the empty onPostExecute, so callers learn nothing
                // of the outcome.
                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
            }

        };
        task.execute();
    }

    @Override
    public String getStoreType() {
        return "playstore";
    }

    /**
     * Lists owned in-app purchases on the caller's thread, wraps each in a success result with its
     * receipt, then adds one price and currency lookup before handing the list to the listener.
     */
    @Override
    public void unconsumedItems(Activity activity, final MocaaListener.UnconsumedListener listener) {
        Bundle ownedItems;
        try {
            // A null continuation token requests the first page of owned purchases.
            ownedItems = mService.getPurchases(INAPP_VERSION_3, mPackageName, PURCHASE_TYPE_INAPP, null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                final ArrayList<MocaaBillingResult> unconsumedList = new ArrayList<MocaaBillingResult>();
                ArrayList <String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // Logs the owned SKU count tagged with the SDK's game account number.
                int gameAccountNo = MocaaSDK.getSdk().getGameAccountNo();
                String gameAccountNoText = String.format(" GameAccountNo[%d]", gameAccountNo);
                MocaaLog.writePlatformLogWhenTest(
                        mPackageName + gameAccountNoText + " ownedSkus : " + String.valueOf(ownedSkus.size()),
                        MocaaLog.PrimaryCodeType.ERROR,
                        MocaaLog.SecondaryCodeType.BILLING);

                String anyProductId = "";
                // The data, signature and SKU lists are read as parallel lists: index i of each
                // describes the same purchase.
                for (int i = 0, len = purchaseDataList.size(); i < len; ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    ownedSkus.get(i);
                    
                    // These stay empty when the purchase JSON cannot be parsed, and such entries
                    // are still listed with their raw data.
                    String productId = "";
                    String transactionId = "";
                    String clientPayload = "";

                    try {
                        JSONObject purchaseDataObject = new JSONObject(purchaseData);
                        productId += purchaseDataObject.getString("productId");
                        String storeDeveloperPayload = "" + purchaseDataObject.optString("developerPayload");
                        transactionId = MocaaUtils.parseTransactionId(storeDeveloperPayload);
                        clientPayload = MocaaUtils.parseClientDeveloperPayload(storeDeveloperPayload);
                    }
                    catch (JSONException e) {
                        
                    }
                    
                    try {
                        JSONObject receipt = new JSONObject();
                        receipt.put(kINAPP_PURCHASE_DATA, purchaseData);
                        receipt.put(kINAPP_DATA_SIGNATURE, signature);
                        
                        MocaaBillingResult linkingResult = MocaaBillingResult.resultSuccessFromPruchaseData(productId, transactionId, clientPayload, receipt);
                        unconsumedList.add(linkingResult);
                        // Keeps the last listed product id; the single lookup below uses it, so
                        // with products A then B, B's price and currency go into both receipts.
                        anyProductId = productId;
                    } catch (JSONException e) {
                        // Error
                        listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e.getLocalizedMessage()), null);
                        return;
                    }
                }

                // An empty list is returned as success with no price lookup.
                if (unconsumedList.size() > 0) {
                    requestProductCurrency(anyProductId, new Runnable() {
                        @Override
                        public void run() {
                            // success callback:
                            completeUnconsumedList(unconsumedList, listener);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // error callback:
                            listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_BILLING_STORE_ERROR, getStoreErrorMessageByStoreResponseCode(BILLING_USER_DEFINED_CURRENCY_ERROR)), null);
                        }
                    });
                }
                else {
                    // success
                    listener.onResult(MocaaResult.Success, unconsumedList);
                }
            }
            else {
                // A non-OK store code is reported with a null list and the code's message, or a
                // null message for unmapped codes.
                listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_BILLING_STORE_ERROR, getStoreErrorMessageByStoreResponseCode(response)), null);
            }
            
        } catch (RemoteException e) {
            listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e.getLocalizedMessage()), null);
        }
    }
    
    /**
     * Writes CURRENCY_CODE and PRICE from the last lookup into the JSON object returned by
     * getPurchaseData for each result, then reports the list.
     */
    private void completeUnconsumedList(ArrayList<MocaaBillingResult> unconsumedList, MocaaListener.UnconsumedListener listener) {
        try {
            for (int i = 0, len = unconsumedList.size(); i < len; i++) {
                MocaaBillingResult billingResult = unconsumedList.get(i);

                JSONObject receipt = billingResult.getPurchaseData();
                receipt.put("CURRENCY_CODE", mStoreCurrency);//"CURRENCY_CODE", "KRW" 같이..
                receipt.put("PRICE", mPrice);
            }

            listener.onResult(MocaaResult.Success, unconsumedList);
        } catch (JSONException e) {
            listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e.getLocalizedMessage()), null);
        }
    }
    
    /**
     * Consumes a purchase described by an earlier result: reads purchase data and signature from
     * its receipt, extracts the token, consumes in the background and reports to the given
     * listener.
     */
    @Override
    public void consumedItem(final Activity activity, MocaaBillingResult billingResult, final MocaaListener.PurchaseListener listener) {
        final String productId = billingResult.getProductId();
        final String transactionId = billingResult.getTransactionId();
        final String clientPayload = billingResult.getDeveloperPayload();
        final String purchaseData;
        final String dataSignature;
        final String purchaseToken;
        try {
            JSONObject receiptJson = billingResult.getPurchaseData();
            purchaseData = receiptJson.getString(kINAPP_PURCHASE_DATA);
            dataSignature = receiptJson.getString(kINAPP_DATA_SIGNATURE);

            JSONObject purchaseDataObject = new JSONObject(purchaseData);
            purchaseToken = purchaseDataObject.getString("purchaseToken");
            // The value is discarded.
            purchaseDataObject.optString("developerPayload","");
        } catch (JSONException e) {
            // Failed
            MocaaBillingResult result = MocaaBillingResult.resultFromError(productId, transactionId, clientPayload, MocaaError.SDK_PARSE_ERROR, e);
            listener.onResult(result);
            // Besides notifying this call's listener, this also clears the purchase-flow fields
            // and purchase listener.
            clearPurchaseArguments();
            return;
        }
        
        AsyncTask<Void,Void,MocaaBillingResult> task = new AsyncTask<Void, Void, MocaaBillingResult>() {

            @Override
            protected MocaaBillingResult doInBackground(Void... arg0) {
                MocaaBillingResult result;
                try {
                    int response = mService.consumePurchase(INAPP_VERSION_3, mPackageName, purchaseToken);
                    // 0 is BILLING_RESPONSE_RESULT_OK.
                    if (response == 0) {
                        try {
                            JSONObject receipt = new JSONObject();
                            receipt.put(kINAPP_PURCHASE_DATA, purchaseData);
                            receipt.put(kINAPP_DATA_SIGNATURE, dataSignature);
                            result = MocaaBillingResult.resultSuccessFromPruchaseData(productId, transactionId, clientPayload, receipt);
                        } catch (JSONException e) {
                            result = MocaaBillingResult.resultFromError(productId, transactionId, clientPayload, MocaaError.SDK_PARSE_ERROR, e);
                        }
                    }
                    else {
                        String storeErrorMessage = getStoreErrorMessageByStoreResponseCode(response);
                        result = MocaaBillingResult.resultFromStoreError(productId, transactionId, clientPayload, response, storeErrorMessage);
                    }
                    return result;
                } catch (RemoteException e) {
                    return MocaaBillingResult.resultFromError(productId, transactionId, clientPayload, MocaaError.SDK_INTERNAL_EXCEPTION, e);
                }
            }


            @Override
            protected void onPostExecute(MocaaBillingResult result) {
                listener.onResult(result);
                // Only a successful consume is written to the platform log, tagged "Consume".
                if (result.isSuccess()) {
                    // 성공
                    writePlatformLog("Consume", productId, transactionId, purchaseData);
                }
                clearPurchaseArguments();
            }
        };
        task.execute();
    }

    /**
     * Writes a billing platform log entry only in alpha server mode, as JSON {tid, content} under
     * "Billing" with the given secondary name; JSON errors are dropped silently.
     */
    private void writePlatformLog(String secondary, String productId, String transactionId, String purchaseData) {
        if (MocaaSDK.isServerAlphaMode()) {
            try {
                JSONObject param = new JSONObject();
                param.put("tid", transactionId);
                param.put("content", purchaseData);
                MocaaLog.writePlatformLog(param.toString(), "Billing", secondary);
            }
            catch (JSONException e){
            }
        }
        
    }
    
    // Product
    private void requestProductCurrency(final String productId, final Runnable callBack, final Runnable errBack) {
        // Queries the store for one product's details in the background, writing price fields as
        // it goes; a non-null currency selects callBack, anything else selects errBack, both run
        // on the main thread.
        AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>() {
            // Recorded but never read; only a null or non-null currency decides the outcome.
            Exception raisedException;
            int storeResponseCode;
            int price_amount_micros = 0;

            @Override
            protected String doInBackground(Void... arg0) {
                try {
                    String price_currency_code = null;
                    {
                        ArrayList<String> skuList = new ArrayList<String> ();
                        skuList.add(productId);
                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                        Bundle skuDetails = mService.getSkuDetails(INAPP_VERSION_3, mPackageName,
                                PURCHASE_TYPE_INAPP, querySkus);

                        int response = skuDetails.getInt("RESPONSE_CODE");
                        storeResponseCode = response;
                        // Any non-zero code leaves the currency null, which routes to errBack.
                        if ( response == 0 ) {
                            ArrayList<String> responseList
                                    = skuDetails.getStringArrayList("DETAILS_LIST");
                            // unknown product: no details to read, report as failure
                            if ( responseList == null || responseList.isEmpty() ) {
                                return null;
                            }

                            // Only the first entry is read, since the query names a single
                            // product.
                            String thisResponse = responseList.get(0);
                            JSONObject object = new JSONObject(thisResponse);
                            // getString throws when the currency field is missing, so that case
                            // also ends in errBack.
                            price_currency_code = object.getString("price_currency_code");
                            mPriceAmount = object.optInt("price_amount_micros");
                            String price = object.getString("price");
                            mPriceOrg = price;
                            // The raw store price goes to mPriceOrg and the forceConvertNumber
                            // form to mPrice, both set before the currency is accepted.
                            mPrice = MocaaUtils.forceConvertNumber(price);
                        }
                    }

                    return price_currency_code;
                }
                catch (RemoteException e) {
                    raisedException = e;
                }
                catch (JSONException e) {
                    raisedException = e;
                }
                
                return null;
            }

            @Override
            protected void onPostExecute(String storeCurrency) {

                // mStoreCurrency changes only here, on the main thread, just before the success
                // callback.
                if ( storeCurrency != null  ) {
                    mStoreCurrency = storeCurrency;
                    callBack.run();
                }
                else {
                    errBack.run();
                }
            }
        };

        task.execute();
    }
    
    /**
     * Lists owned purchases on the caller's thread, then consumes every token in the background,
     * counting successes and logging that count before reporting success.
     */
    @Override
    public void forceConsumeAllItems(final Activity activity, final MocaaListener.ForceConsumeAllProductsListener listener) {
        Bundle ownedItems;
        try {
            ownedItems = mService.getPurchases(INAPP_VERSION_3, mPackageName, PURCHASE_TYPE_INAPP, null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if ( response != BILLING_RESPONSE_RESULT_OK ) {
                String errorMsg = getStoreErrorMessageByStoreResponseCode(response);
                listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_BILLING_STORE_ERROR, errorMsg));
                return;
            }

            final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            // A null or empty list is reported as success with nothing consumed.
            if ( purchaseDataList != null && purchaseDataList.size() != 0 ) {
                AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void,Void,Boolean>() {
                    Exception mTaskException;
                    int mConsumeCount;

                    @Override
                    protected Boolean doInBackground(Void... arg0) {
                        boolean success = false;
                        try {

                            // Tokens are consumed in order; a non-OK response is skipped, but a
                            // JSON or binder exception stops the loop. E.g. three purchases where
                            // the second returns 8 give a count of 2 and success.
                            for (int i = 0, len = purchaseDataList.size(); i < len; i++) {
                                String purchaseData = purchaseDataList.get(i);
                                JSONObject purchaseDataObject = new JSONObject(purchaseData);
                                String purchaseToken = "" + purchaseDataObject.getString("purchaseToken");
                                int response = mService.consumePurchase(INAPP_VERSION_3, mPackageName, purchaseToken);
                                if (response == BILLING_RESPONSE_RESULT_OK) {
                                    mConsumeCount++;
                                }
                            }
                            // Reached only when every entry was tried without exception.
                            success = true;
                        }
                        catch (RemoteException e) {
                            Log.e("forceConsumeAllItems",e.getLocalizedMessage());
                            mTaskException = e;
                        }
                        catch (JSONException e) {
                            Log.e("forceConsumeAllItems",e.getLocalizedMessage());
                            mTaskException = e;
                        }
                        return success;    
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The count is logged through the SDK before the listener hears Success.
                        if ( result ) {
                            MocaaSDKImp sdk = MocaaSDK.getSdk();
                            sdk.writePlatformLogForForceConsume(activity, mConsumeCount);
                            listener.onResult(MocaaResult.Success);
                        }
                        else if ( mTaskException != null ) {
                            listener.onResult(MocaaResult.resultFromException(mTaskException));
                        }

                    }
                };

                task.execute();
            }
            else {
                listener.onResult(MocaaResult.Success);
            }
        }
        catch (RemoteException e) {
            // A binder failure while listing purchases is reported directly, with nothing
            // consumed.
            listener.onResult(MocaaResult.resultFromException(e));
        }
    }

}
