/*
 * Asks the MAPI server for the push notification that matches an identity key, and sends the
 * device's push token, store, UUID and current user with it. onRequestApiCall builds the JSON
 * body, opens a Bearer-authorised POST and passes both to MocaaHttpRequest. Its listener either
 * marks the session token expired on HTTP 401, or stores the response and moves the request to
 * STATUS_CALLBACK. onCallCallback then turns the stored code, data and exception into a
 * MocaaApiResult for the listener. Errors during setup reach the listener at once as
 * SDK_INTERNAL_EXCEPTION.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 주어진 identity key의 푸시노티정보를 요청한다.
 */
class GetPushNotificationRequest extends MocaaApiRequest {
    private Activity mActivity;
    private final String mIdentityKey;

    /**
     * Written by the HTTP listener and read by onCallCallback; these hold meaningful values only
     * after the status has become STATUS_CALLBACK.
     */
    private int mResponseCode;
    private String mReceivedData;
    private Exception mException;
    private MocaaListener.ApiListener mListener;

    /**
     * 생성자 함수
     */
    public GetPushNotificationRequest(
            Activity activity,
            String identityKey,
            MocaaListener.ApiListener listener) {
        super();

        mIdentityKey = identityKey;
        mActivity = activity;
        mListener = listener;
    }

    @Override
    protected void onRequestApiCall() {
        try {
            String apiURL = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.GET_PUSH_NOTIFICATION);
            String body = createBody();

            // A POST with a text/plain body, 15-second connect and read timeouts, and the session
            // token as a Bearer header; nothing is sent until MocaaHttpRequest writes the body.
            HttpURLConnection connection = MocaaHttpUtils.createConnectionForMAPIApi(apiURL, getSession().getAccessToken());

            MocaaHttpRequest httpRequest = new MocaaHttpRequest();
            httpRequest.request(
                    connection,
                    body,
                    new MocaaHttpRequest.RequestListener() {
                        @Override
                        public void onRequestResult(
                                int responseCode,
                                String receivedData,
                                Exception exception) {
                            // A 401 is not reported to the listener from here; the session's token
                            // is marked expired and the stored response fields keep their earlier
                            // values.
                            if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                                getSession().expiredAccessToken();
                                setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                            } else {
                                mResponseCode = responseCode;
                                mReceivedData = receivedData;
                                mException = exception;

                                setCurrentStatus(RequestStatus.STATUS_CALLBACK);
                            }
                        }
                    });

        } catch (Exception e) {
            // Covers JSON and connection-setup failures thrown before anything is sent; with no
            // listener the error is dropped.
            if (null != mListener) {
                mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    private String createBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig config = sdk.getConfig();
        MocaaPush push = sdk.getPush();
        // The push registration id goes out as device_token, and pns_type is fixed to gcm.
        String deviceToken = push.getRegistrationId();

        JSONObject root = new JSONObject();
        root.put("service_code", WZParamUtils.toSafeString(config.getServiceCode()));
        root.put("store_type", WZParamUtils.toSafeString(config.getStoreTypeName()));
        root.put("uuid", WZParamUtils.toSafeString(MocaaDevice.getUUID(mActivity)));
        root.put("pns_type", "gcm");
        root.put("device_token", WZParamUtils.toSafeString(deviceToken));
        root.put("pin_id", WZParamUtils.toSafeString(sdk.getCurrentUserPinId()));
        // Concatenating with an empty string sends the account number as a JSON string, whereas
        // LogWriteRequest sends it as a number.
        root.put("game_account_no", WZParamUtils.toSafeString(sdk.getGameAccountNo() + ""));
        // Put without a safe-string wrapper; in org.json, putting a null value removes the key, so
        // a null identity key leaves identity_key out of the body.
        root.put("identity_key", mIdentityKey);

        return root.toString();
    }

    @Override
    protected void onCallCallback() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
        mListener.onResult(result);
    }

    @Override
    protected void onFailAccessToken(int responseCode, String receiveData, Exception exception) {
        if (mListener != null) {
            mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, receiveData, exception));
        }
    }
}
