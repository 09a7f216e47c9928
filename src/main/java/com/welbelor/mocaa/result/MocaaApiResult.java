/*
 * Wraps the outcome of one HTTP API call as a result code plus either the parsed JSON response or
 * an error object. resultFromHttpResult classifies a raw response as success code 1 or as an SDK
 * error code from MocaaError, and the other factories build error results directly. Callers then
 * test isSuccess, read the response or its return_code, and render the result as text or JSON.
 */
package com.welbelor.mocaa.result;

import com.welbelor.mocaa.MocaaError;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class MocaaApiResult {
    private int mApiResultCode;
    private JSONObject mServerResponse;
    /**
     * Explains a failure: an Exception, the Integer HTTP status, the raw body that failed to
     * parse, or any object a caller passed in.
     */
    private Object mErrorObject;

    public int getResultCode()
    {
        return mApiResultCode;
    }

    public boolean isSuccess() {
        return  1 == mApiResultCode;
    }

    public JSONObject getResponse() {
        return mServerResponse;
    }

    /**
     * Returns 0 when there is no response or it lacks return_code, because optInt defaults to 0,
     * so a 0 cannot tell a missing code from a real one.
     */
    public int getServerReturnCode() {
        int return_code = 0;
        if (mServerResponse != null) {
            return_code = mServerResponse.optInt("return_code");
        }
        return return_code;
    }

    public String getErrorDescription()
    {
        String description = "";

        if (null != mErrorObject) {
            if (mErrorObject instanceof Exception) {
                // Exceptions give their localized message, which may be null instead of the empty
                // default.
                description = ((Exception)mErrorObject).getLocalizedMessage();
            } else {
                description = mErrorObject.toString();
            }
        }
        return description;
    }


    private MocaaApiResult(int resultCode, JSONObject response, Object error) {
        mApiResultCode = resultCode;
        mServerResponse = response;
        mErrorObject = error;
    }

    public static MocaaApiResult resultFromHttpResult(int httpResultCode, String receivedData, Exception error) {
        MocaaApiResult result;
        // Checks run in order: a thrown exception wins over any status, and only status 200 is
        // parsed, so e.g. 201 or 204 becomes an invalid-status error that carries the status
        // number.
        if (error != null) {
            // request raised an exception
            result = new MocaaApiResult(MocaaError.SDK_NETWORK_ERROR, null, error);
        } else if (HttpURLConnection.HTTP_OK != httpResultCode) {
            // non-200 HTTP status
            result = new MocaaApiResult(MocaaError.SDK_INVALID_HTTPSTATUS, null, httpResultCode);
        } else {
            try {
                JSONObject response = new JSONObject(receivedData);
                result = new MocaaApiResult(1, response, null);
            } catch (JSONException jsonException) {
                // response body is not valid JSON
                result = new MocaaApiResult(MocaaError.SDK_PARSE_ERROR, null, receivedData);
            } catch (Exception exception) {
                result = new MocaaApiResult(MocaaError.SDK_INTERNAL_EXCEPTION, null, exception);
            }
        }

        return result;
    }

    public static MocaaApiResult resultFromErrorCode(int errorCode) {
        return resultFromError(errorCode, null);
    }

    public static MocaaApiResult resultFromError(int errorCode, Object errorObject) {
        return new MocaaApiResult(errorCode, null, errorObject);
    }

    public String toResultDescription() {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("ResultCode:%d", mApiResultCode));
        sb.append("\n");

        // The response is printed only for success results, indented by two spaces; if formatting
        // fails, that section is left empty.
        if (1 == mApiResultCode) {
            if (mServerResponse != null) {
                sb.append("<Response>\n");
                try {
                    sb.append(mServerResponse.toString(2));
                } catch (JSONException e) {

                }
                sb.append("\n");
            }
        }

        if (mErrorObject != null) {
            sb.append("<Error>\n");
            sb.append(mErrorObject.toString());
        }

        return sb.toString();
    }

    /**
     * A missing response or error is written as an empty string so both keys are always present; a
     * JSONException makes the method return null.
     */
    public JSONObject toJSON() {
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("ResultCode", mApiResultCode);
            if (mServerResponse != null) {
                object.put("Response", mServerResponse);
            } else {
                object.put("Response", "");
            }
            if (mErrorObject != null) {
                object.put("ErrorDescription", mErrorObject.toString());
            } else {
                object.put("ErrorDescription", "");
            }
        } catch (JSONException e) {
            object = null;
        }
        return object;
    }
}
