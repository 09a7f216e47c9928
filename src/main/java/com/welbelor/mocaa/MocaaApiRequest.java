package com.welbelor.mocaa;

import java.net.HttpURLConnection;

/**
 * Base class of API Requests.
 * A child instance will have to override these methods and MUST NOT override other methods
 * onPrevApiCall : This method will be called before start actual API call. You should add your code and can return before API call completed
 * onRequestApiCall : Here you should have to start actual API Call and return immediately.
 * onCallCallback : Here you should have to call given callback listener with result that you got.
 * But child instance MUST NOT override onRequestAccessToken and onPostApiCall methods.
 * A final layer instance SHOULD NOT override these methods.
 * A derived instance MUST have to call setCurrentStatus method when it want to continue next step.
 */
public class MocaaApiRequest {
    /**
     * Steps run in declaration order. Each transition runs the next handler synchronously.
     */
    enum RequestStatus {
        STATUS_NONE,
        STATUS_PREV_APICALL,
        STATUS_NEED_ACCESSTOKEN,
        STATUS_APICALL,
        STATUS_POST_APICALL,
        STATUS_CALLBACK;
    }

    private RequestStatus mCurrentStatus = RequestStatus.STATUS_PREV_APICALL;

    // 1. constructor
    // ---------------------------------------------------------------------------------------------

    protected MocaaApiRequest() {
    }


    // 2. Current Status
    // ---------------------------------------------------------------------------------------------
    protected RequestStatus getCurrentStatus() {
        return mCurrentStatus;
    }


    /**
     * Setting the same status again does nothing, so a step cannot re-trigger itself. Moving to a
     * new status runs its handler on the caller's thread before this returns.
     */
    protected void setCurrentStatus(RequestStatus newStatus) {
        if (newStatus != mCurrentStatus) {
            mCurrentStatus = newStatus;
            doNextStatus();
        }
    }

    // 3. Session
    // ---------------------------------------------------------------------------------------------
    protected MocaaSession getSession() {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        return sdk.getSession();
    }

    // 4. Request API Call (Start)
    // ---------------------------------------------------------------------------------------------
    public void request() {
        // Starts at STATUS_PREV_APICALL. Calling this again re-runs the current step.
        doNextStatus();
    }

    // 5. On Next Status. will be overriden
    // ---------------------------------------------------------------------------------------------

    protected void onPrevApiCall() {
        setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
    }

    /**
     * The counter only grows after a successful fetch and is never reset. With a limit of 2, the
     * check fails only once it reaches 3, so up to three new tokens can be fetched per request.
     */
    private int mRequestedAccessToken = 0;
    private static final int LIMIT_REQUEST_ACCESSTOKEN = 2;
    protected void onRequestAccessToken() {
        if (getSession().isValidAccessToken()) {
            setCurrentStatus(RequestStatus.STATUS_APICALL);
        } else {
            // Past the limit, onRequestOverAccessToken does nothing by default, so the request
            // ends silently unless a subclass overrides it.
            if (mRequestedAccessToken > LIMIT_REQUEST_ACCESSTOKEN) {
                onRequestOverAccessToken();
            } else {
                getSession().requestNewAccessToken(new MocaaHttpRequest.RequestListener() {
                    @Override
                    public void onRequestResult(int responseCode, String receivedData, Exception e) {
                        // HTTP 200 alone is not enough; the session must also hold a valid token
                        // afterwards.
                        if (HttpURLConnection.HTTP_OK == responseCode && getSession().isValidAccessToken()) {
                            mRequestedAccessToken++;
                            setCurrentStatus(RequestStatus.STATUS_APICALL);
                        } else {
                            onFailAccessToken(responseCode, receivedData, e);
                        }
                    }
                });
            }
        }
    }



    protected void onRequestApiCall() {
        // Must be overriden.
        // You MUST have to call setCurrentStatus method after request completed.
    }


    protected void onPostApiCall() {
        setCurrentStatus(RequestStatus.STATUS_CALLBACK);
    }

    protected void onCallCallback() {
        // Must be overriden.
    }


    // 6. Do Next Status
    // ---------------------------------------------------------------------------------------------
    protected void doNextStatus() {
        RequestStatus currentStatus = getCurrentStatus();
        switch (currentStatus) {
            case STATUS_PREV_APICALL:
                this.onPrevApiCall();
                break;
            case STATUS_NEED_ACCESSTOKEN:
                this.onRequestAccessToken();
                break;
            case STATUS_APICALL:
                this.onRequestApiCall();
                break;
            case STATUS_POST_APICALL:
                this.onPostApiCall();
                break;
            case STATUS_CALLBACK:
                // The last-sent time is saved before the subclass callback runs, for every
                // completed request.
                this.saveLastSentTime();
                this.onCallCallback();
                break;
            default:
                // Reached for STATUS_NONE, which no step handles.
                throw new RuntimeException();
        }
    }


    // 7. Callback
    // ---------------------------------------------------------------------------------------------
    protected void onFailAccessToken(final int responseCode, final String receivedData, final Exception e) {
    }

    protected void onRequestOverAccessToken() {
    }

    // 8. Send Session
    // ---------------------------------------------------------------------------------------------
    private void saveLastSentTime() {
        MocaaSDKImp sdkImp = MocaaSDK.getSdk();
        // The SDK or config may be absent, and in that case the save is skipped.
        if (sdkImp != null && sdkImp.getConfig() != null) {
            sdkImp.getConfig().setLastSentSessionTime(System.currentTimeMillis());
        }
    }
}
