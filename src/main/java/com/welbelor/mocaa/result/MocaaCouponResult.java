/*
 * Extends MocaaResult with the JSON body of a coupon request, while the code and error object live
 * in the inherited fields. resultFromJSONObject gives code 1, resultFromErrorCode gives a caller
 * code with nothing else, and resultFromException gives code -1 with the exception as the error
 * object.
 */
package com.welbelor.mocaa.result;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaCouponResult extends MocaaResult {
    private final JSONObject mCouponResultJson;

    public JSONObject getResponse() {
        return mCouponResultJson;
    }

    protected MocaaCouponResult(int resultCode, Object errorObject, JSONObject couponResultJson) {
        super(resultCode, errorObject);
        mCouponResultJson = couponResultJson;
    }

    public static MocaaCouponResult resultFromJSONObject(JSONObject couponResult) {
        return new MocaaCouponResult(1, null, couponResult);
    }

    public static MocaaCouponResult resultFromErrorCode(int errorCode) {
        return new MocaaCouponResult(errorCode, null, null);
    }

    public static MocaaCouponResult resultFromException(Exception error) {
        return new MocaaCouponResult(-1, error, null);
    }

    @Override
    public String toResultDescription() {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("ResultCode:%d", mResultCode));
        sb.append("\n");

        if (mErrorObject != null) {
            sb.append("<Error>\n");
            sb.append(mErrorObject.toString());
        }
        // Appended even without an error, so the response section always starts on a new line.
        sb.append("\n");

        if (mCouponResultJson != null) {
            sb.append("<Response>\n");
            sb.append(mCouponResultJson.toString());
        }

        return sb.toString();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("ResultCode", getResultCode());
            object.put("ErrorDescription", getErrorDescription());
            // org.json's put removes the key for a null value, so error results have no Response
            // key.
            object.put("Response", mCouponResultJson);

        } catch (JSONException e) {
            object = null;
        }
        return object;
    }

}
