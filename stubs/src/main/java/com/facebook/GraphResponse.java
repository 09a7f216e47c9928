// Stand-in for the Facebook Android SDK (sign-in service, not served here): a Graph request's response.
package com.facebook;

public class GraphResponse {
    private final String mRawResponse;
    private final FacebookRequestError mError;

    GraphResponse(String rawResponse, FacebookRequestError error) {
        mRawResponse = rawResponse;
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    public String getRawResponse() {
        return mRawResponse;
    }
}
