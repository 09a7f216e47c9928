/*
 * Pairs an auth result code with an optional error object: resultFromSuccess uses code 1, and the
 * error factories store the caller's code with or without an error object. toResultDescription
 * renders the code and, when present, the error's toString for logging.
 */
package com.welbelor.mocaa.result;

public class MocaaAuthResult {
    private int mAuthResultCode;
    private Object mErrorObject;

    public int getAuthResultCode() {
        return mAuthResultCode;
    }

    public Object getErrorObject() {
        return mErrorObject;
    }

    /**
     * Private, so results are only created through the static factories.
     */
    private MocaaAuthResult(int resultCode, Object errorObject) {
        mAuthResultCode = resultCode;
        mErrorObject = errorObject;
    }

    public static MocaaAuthResult resultFromSuccess() {
        return new MocaaAuthResult(1, null);
    }

    public static MocaaAuthResult resultFromErrorCode(int errorCode) {
        return resultFromError(errorCode, null);
    }

    public static MocaaAuthResult resultFromError(int errorCode, Object errorObject) {
        return new MocaaAuthResult(errorCode, errorObject);
    }

    public String toResultDescription() {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("ResultCode:%d", mAuthResultCode));
        sb.append("\n");

        if (mErrorObject != null) {
            sb.append("<Error>\n");
            sb.append(mErrorObject.toString());
            sb.append("\n");
        }

        return sb.toString();
    }
}
