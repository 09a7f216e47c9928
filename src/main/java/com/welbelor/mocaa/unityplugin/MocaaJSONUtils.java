package com.welbelor.mocaa.unityplugin;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MocaaJSONUtils
 */
public class MocaaJSONUtils {
    // constructor
    private MocaaJSONUtils() {
    }

    /**
     * @param json - JSONObject to convert Bundle
     * @return Bundle
     * @throws JSONException
     */
    public static Bundle convertBundle(JSONObject json) throws JSONException {
        // Only Integer, Long, Double, Boolean, String and nested JSONObject values are copied.
        // JSONObject.NULL values are dropped without error, and any JSONArray aborts the whole
        // conversion.
        Bundle bundle = new Bundle();

        //For getting all key names:
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String keyName = iter.next();
            Object obj = json.get(keyName);
            if (obj instanceof Integer) {
                bundle.putInt(keyName, json.getInt(keyName));
            } else if (obj instanceof Long) {
                bundle.putLong(keyName, json.getLong(keyName));
            } else if (obj instanceof Double) {
                bundle.putDouble(keyName, json.getDouble(keyName));
            } else if (obj instanceof Boolean) {
                bundle.putBoolean(keyName, json.getBoolean(keyName));
            } else if (obj instanceof String) {
                bundle.putString(keyName, json.getString(keyName));
            } else if (obj instanceof JSONObject) {
                JSONObject subJson = json.getJSONObject(keyName);
                // Recursion is unbounded, so deeply nested JSON grows the stack one frame per
                // level.
                Bundle subBundle = MocaaJSONUtils.convertBundle(subJson);

                bundle.putBundle(keyName, subBundle);
            } else if (obj instanceof JSONArray) {
                throw new RuntimeException("Not support JSONArray!");
            }
        }

        return bundle;
    }

    /**
     * @param jsontext - String for converting JSONObject
     * @return Bundle
     */
    public static Bundle convertBundleWithJsontext(String jsontext) {
        try {
            JSONObject json = new JSONObject(jsontext);
            return convertBundle(json);
        } catch (JSONException e) {
            // The JSONException cause is not attached, so the parse position is lost; a null
            // jsontext also ends up here or in a NullPointerException.
            throw new RuntimeException("convertBundleWithJsontext - Error");
        }
    }

    /**
     * @param bundle - Bundle containing data to JSONObject
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject convertJSON(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();

        Set<String> keys = bundle.keySet();
        Iterator<String> iter = keys.iterator();

        while (iter.hasNext()) {
            String keyName = iter.next();
            Object obj = bundle.get(keyName);

            // Integer, Double, String and nested Bundle survive. Any other Bundle value, such as
            // long, boolean or an array, is omitted from the result.
            if (obj instanceof Integer) {
                json.put(keyName, obj);
            } else if (obj instanceof Double) {
                json.put(keyName, obj);
            } else if (obj instanceof String) {
                json.put(keyName, obj);
            } else if (obj instanceof Bundle) {
                Bundle subBundle = bundle.getBundle(keyName);
                JSONObject subJson = MocaaJSONUtils.convertJSON(subBundle);

                json.put(keyName, subJson);
            }
        }

        return json;
    }

    /**
     * 페이스북 Response 반환 형식
     * @param isSuccess
     * @param responseDesc
     * @return
     */
    public static JSONObject createFacebookResult(boolean isSuccess, GraphResponse responseDesc) {
        // A null response yields an empty error string; a response without an error passes a null
        // FacebookRequestError and also ends in "".
        if (responseDesc != null) {
            return createFacebookResult(isSuccess, responseDesc.getError());
        } else {
            return createFacebookResult(isSuccess, "");
        }
    }

    /**
     * 페이스북 Response 반환 형식
     * @param isSuccess
     * @param errorDesc
     * @return
     */
    public static JSONObject createFacebookResult(boolean isSuccess, FacebookRequestError errorDesc) {
        if (errorDesc != null) {
            return createFacebookResult(isSuccess, errorDesc.getErrorMessage());
        } else {
            return createFacebookResult(isSuccess, "");
        }
    }

    /**
     * 페이스북 Response 반환 형식
     * @param isSuccess
     * @param errorDesc
     * @return
     */
    public static JSONObject createFacebookResult(boolean isSuccess, Exception errorDesc) {
        if (errorDesc != null) {
            return createFacebookResult(isSuccess, errorDesc.getMessage());
        } else {
            return createFacebookResult(isSuccess, "");
        }
    }

    public static JSONObject createFacebookResult(boolean isSuccess, String errorDesc)  {
        JSONObject result = new JSONObject();

        try {
            // return_code is the string "1" or "0", not a boolean or number; the Unity parser
            // relies on this form.
            result.put("return_code", (isSuccess) ? "1" : "0");
            // With a null errorDesc, JSONObject.put removes the key, so "error" can be absent from
            // the result.
            result.put("error", errorDesc);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
