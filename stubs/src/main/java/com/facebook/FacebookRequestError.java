// Stand-in for the Facebook Android SDK (sign-in service, not served here): a Graph request's error.
package com.facebook;

public final class FacebookRequestError {
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        // Unlike the Facebook SDK's toString, which lists status and error codes.
        return "FacebookRequestError: " + mErrorMessage;
    }
}
