/*
 * Carries the outcome of one purchase: product, transaction and developer payload strings, a
 * result code where 1 means success, the parsed purchase JSON on success, and an error object or
 * store error code on failure. Static factories fix those combinations; for example, the
 * store-error ones always use MocaaError.SDK_BILLING_STORE_ERROR and keep the store's own code
 * beside it. toJSON and parseJsonForSuccessResult share the kJSON_KEY names, so a success result
 * can be written out as text and read back.
 */
package com.welbelor.mocaa.result;

import android.text.TextUtils;
import android.util.Log;

import com.welbelor.mocaa.MocaaError;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaBillingResult {
    /**
     * Key names shared by toJSON and parseJsonForSuccessResult; renaming one changes both the
     * written form and what is read back.
     */
    public static final String kJSON_KEY_PRODUCTID = "product_id";
    public static final String kJSON_KEY_TRANSACTIONID = "transaction_id";
    public static final String kJSON_KEY_DEVELOPERPAYLOAD = "developer_payload";
    public static final String kJSON_KEY_RESULT_CODE = "result_code";
    public static final String kJSON_KEY_STORE_ERROR_CODE = "store_error_code";
    public static final String kJSON_KEY_PURCHASE_DATA = "purchase_data";
    public static final String kJSON_KEY_ERROR_DESCRIPTION = "error_description";
    public static final String kJSON_KEY_STORE_DATA = "store_data";
    protected static final String kJSON_KEY_NAVER_INAPP_SIGNATURE = "signature";
    protected static final String kJSON_KEY_NAVER_INAPP_JSONTEXT = "jsontext";


    private final String mProductId;
    private final String mTransactionId;
    private String mDeveloperPayload;
    private final int mBillingResultCode;
    private final JSONObject mPurchaseData;
    private final Object mErrorObject;
    /**
     * Zero means no store error; only the store-error factories set it from a caller value, and
     * toResultDescription omits the line when it is 0.
     */
    private final int mStoreErrorCode;

    public String getProductId()
    {
        return mProductId;
    }

    public String getTransactionId()
    {
        return mTransactionId;
    }

    public int getResultCode()
    {
        return mBillingResultCode;
    }

    /**
     * True only for code 1, so a result from resultSuccessFromPruchaseText whose text failed to
     * parse reports false.
     */
    public boolean isSuccess()
    {
        return  1 == mBillingResultCode;
    }

    public JSONObject getPurchaseData() {
        return mPurchaseData;
    }

    public String getErrorDescription()
    {
        String description = "";

        if (null != mErrorObject) {
            if (mErrorObject instanceof Exception) {
                description = ((Exception)mErrorObject).getLocalizedMessage();
            } else {
                description = mErrorObject.toString();
            }
        }
        return description;
    }

    public int getStoreErrorCode() {
        return mStoreErrorCode;
    }

    public String getDeveloperPayload() { return mDeveloperPayload; }

    /**
     * Set only through setStoreData after construction, and included in neither toJSON nor
     * toResultDescription.
     */
    private Object mStoreData;
    public Object getStoreData() { return mStoreData; }
    public void setStoreData(Object storeData) { mStoreData = storeData; }

    private MocaaBillingResult(String productId, String transactionId, String developerPayload, int resultCode, JSONObject purchaseData, Object error, int storeErrorCode) {
        mProductId = productId;
        mTransactionId = transactionId;
        mDeveloperPayload = developerPayload;
        mBillingResultCode = resultCode;
        mPurchaseData = purchaseData;
        mErrorObject = error;
        mStoreErrorCode = storeErrorCode;
    }

    /**
     * If the text parses, the result has code 1 and the parsed object; otherwise it carries
     * MocaaError.SDK_PARSE_ERROR with no purchase data and no error object.
     */
    public static MocaaBillingResult resultSuccessFromPruchaseText(String productId, String transactionId, String developerPayload, String purchaseData) {
        MocaaBillingResult result;
        try {
            JSONObject jsonPurchaseData = new JSONObject(purchaseData);
            result = new MocaaBillingResult(productId, transactionId, developerPayload, 1, jsonPurchaseData, null, 0);
        } catch (JSONException jsonException) {
            // purchase text is not valid JSON
            result = new MocaaBillingResult(productId, transactionId, developerPayload, MocaaError.SDK_PARSE_ERROR, null, null, 0);
        }
        return result;
    }

    /**
     * Takes the JSON as given, which may be null; the code is still 1.
     */
    public static MocaaBillingResult resultSuccessFromPruchaseData(String productId, String transactionId, String developerPayload, JSONObject purchaseData) {
        return new MocaaBillingResult(productId, transactionId, developerPayload, 1, purchaseData, null, 0);
    }

    /**
     * Error factories leave purchase data null and the store error code 0.
     */
    public static MocaaBillingResult resultFromError(String productId, String transactionId, String developerPayload, int errorCode, Object errorObject) {
        return new MocaaBillingResult(productId, transactionId, developerPayload, errorCode, null, errorObject, 0);
    }

    public static MocaaBillingResult resultFromErrorCode(String productId, String transactionId, String developerPayload, int errorCode) {
        return new MocaaBillingResult(productId, transactionId, developerPayload, errorCode, null, null, 0);
    }

    // 100301: the store itself reported an error
    public static MocaaBillingResult resultFromStoreError(String productId, String transactionId, String developerPayload, int storeErrorCode, Object errorObject) {
        return new MocaaBillingResult(productId, transactionId, developerPayload, MocaaError.SDK_BILLING_STORE_ERROR, null, errorObject, storeErrorCode);
    }

    public static MocaaBillingResult resultFromStoreErrorCode(String productId, String transactionId, String developerPayload, int storeErrorCode) {
        return new MocaaBillingResult(productId, transactionId, developerPayload, MocaaError.SDK_BILLING_STORE_ERROR, null, null, storeErrorCode);
    }


    /**
     * Builds multi-line log text: the code first, then each non-empty id, the error, the store
     * code when non-zero, and purchase data indented by two spaces only on success. E.g. a store
     * error with store code 7 and no ids prints the result code line and then "StoreErrorCode:7".
     */
    public String toResultDescription() {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("ResultCode:%d", mBillingResultCode));
        sb.append("\n");

        if (!TextUtils.isEmpty(mProductId)) {
            sb.append("ProductId:" + mProductId);
            sb.append("\n");
        }

        if (!TextUtils.isEmpty(mTransactionId)) {
            sb.append("TransactionId:" + mTransactionId);
            sb.append("\n");
        }

        if (!TextUtils.isEmpty(mDeveloperPayload)) {
            sb.append("DeveloperPayload:" + mDeveloperPayload);
            sb.append("\n");
        }

        if (mErrorObject != null) {
            sb.append("<Error>\n");
            sb.append(mErrorObject.toString());
            sb.append("\n");
        }

        if (0 != mStoreErrorCode) {
            sb.append(String.format("StoreErrorCode:%d", mStoreErrorCode));
            sb.append("\n");
        }

        if (1 == mBillingResultCode) {
            if (mPurchaseData != null) {
                try {
                    sb.append("<PurchaseData>\n");
                    sb.append(mPurchaseData.toString(2));
                } catch (JSONException e) {

                }
            }
        }

        return sb.toString();
    }

    /**
     * Keeps the string keys present, because org.json's put drops a key when given a null value;
     * nulls are written as "".
     */
    private String toSafeString(String nullableValue) {
        return nullableValue == null ? "" : nullableValue;
    }

    /**
     * Every key is always written: missing purchase data becomes JSON null, store_data is always
     * JSON null, and a JSONException is logged and makes the method return null.
     */
    public JSONObject toJSON() {
        JSONObject object;
        try {
            object = new JSONObject();
            object.put(kJSON_KEY_RESULT_CODE, mBillingResultCode);
            object.put(kJSON_KEY_STORE_ERROR_CODE, mStoreErrorCode);
            object.put(kJSON_KEY_PRODUCTID, toSafeString(mProductId));
            object.put(kJSON_KEY_TRANSACTIONID, toSafeString(mTransactionId));
            object.put(kJSON_KEY_DEVELOPERPAYLOAD, toSafeString(mDeveloperPayload));
            if (mPurchaseData != null) {
                object.put(kJSON_KEY_PURCHASE_DATA, mPurchaseData);
            } else {
                object.put(kJSON_KEY_PURCHASE_DATA, JSONObject.NULL);
            }
            if (mErrorObject != null) {
                object.put(kJSON_KEY_ERROR_DESCRIPTION, mErrorObject.toString());
            } else {
                object.put(kJSON_KEY_ERROR_DESCRIPTION, "");
            }

            object.put(kJSON_KEY_STORE_DATA, JSONObject.NULL);
        } catch (JSONException e) {
            Log.e("MocaaBillingResult", e.getLocalizedMessage());
            object = null;
        }
        return object;
    }

    /**
     * Reads back the ids and purchase data that toJSON writes, but does not read result_code or
     * store_error_code and always builds a result with code 1. Missing string keys read as "", and
     * purchase data is null when absent or JSON null. Text that is not valid JSON returns null
     * instead of throwing.
     */
    public static MocaaBillingResult parseJsonForSuccessResult(String jsonText) {
        MocaaBillingResult result = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonText);

            String resultProductId = jsonObject.optString(kJSON_KEY_PRODUCTID);
            String resultTransactionId = jsonObject.optString(kJSON_KEY_TRANSACTIONID);
            String resultDeveloperPayload = jsonObject.optString(kJSON_KEY_DEVELOPERPAYLOAD);
            JSONObject resultPurchaseData = jsonObject.optJSONObject(kJSON_KEY_PURCHASE_DATA);
            jsonObject.optJSONObject(kJSON_KEY_STORE_DATA);
            result = MocaaBillingResult.resultSuccessFromPruchaseData(
                                            resultProductId,
                                            resultTransactionId,
                                            resultDeveloperPayload,
                                            resultPurchaseData);

        } catch (JSONException exception) {

        }
        return result;
    }
}
