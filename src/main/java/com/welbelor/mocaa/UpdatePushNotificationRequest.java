/*
 * Updates the push registration record for a given identity key at the UPDATE_PUSH_NOTIFICATION
 * endpoint, sending device, locale, version and current user data. onRequestApiCall builds the
 * body and posts it with the session access token. On a 401 the session token is expired and the
 * status goes to STATUS_NEED_ACCESSTOKEN. On any other response, the code, data and exception are
 * kept for onCallCallback before STATUS_CALLBACK is set. No push registration happens here; the
 * device token is whatever MocaaPush already holds.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 주어진 identity key로 푸시노티정보를 업데이트한다.
 */
class UpdatePushNotificationRequest extends MocaaApiRequest {
    private Activity mActivity;
    /**
     * Sent as identity_key without toSafeString. If it is null, JSONObject.put removes the key, so
     * the body carries no identity_key at all.
     */
    private final String mIdentityKey;

    private int mResponseCode;
    private String mReceivedData;
    private Exception mException;
    private MocaaListener.ApiListener mListener;

    /**
     * 생성자 함수
     */
    public UpdatePushNotificationRequest(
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
            String apiURL = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.UPDATE_PUSH_NOTIFICATION);
            String body = createBody();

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
                            // The 401 branch leaves the stored result fields as they were and does
                            // not call the listener.
                            if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                                getSession().expiredAccessToken();
                                setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                            } else {
                                // Other codes, including failures that come with an exception, are
                                // stored and later turned into a result by resultFromHttpResult.
                                mResponseCode = responseCode;
                                mReceivedData = receivedData;
                                mException = exception;

                                setCurrentStatus(RequestStatus.STATUS_CALLBACK);
                            }
                        }
                    });

        } catch (Exception e) {
            if (null != mListener) {
                mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    private String createBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig config = sdk.getConfig();
        MocaaPush push = sdk.getPush();
        // Read when the body is built, so it reflects the registration id MocaaPush holds at send
        // time.
        String deviceToken = push.getRegistrationId();

        JSONObject root = new JSONObject();
        root.put("service_code", WZParamUtils.toSafeString(config.getServiceCode()));
        root.put("store_type", WZParamUtils.toSafeString(config.getStoreTypeName()));
        root.put("uuid", WZParamUtils.toSafeString(MocaaDevice.getUUID(mActivity)));
        root.put("pns_type", "gcm");
        root.put("device_token", WZParamUtils.toSafeString(deviceToken));
        root.put("time_zone", WZParamUtils.toSafeString(MocaaDevice.getTimezone()));
        root.put("language", WZParamUtils.toSafeString(MocaaDevice.getLanguageCode()));
        root.put("country", WZParamUtils.toSafeString(MocaaDevice.getCountryCode()));
        root.put("device_model", WZParamUtils.toSafeString(MocaaDevice.getModelName()));
        root.put("os_version", WZParamUtils.toSafeString(MocaaDevice.getOSVersion()));
        root.put("sdk_version", WZParamUtils.toSafeString(MocaaSDK.SDK_VERSION));
        root.put("app_version", WZParamUtils.toSafeString(config.getAppVersion()));
        // pin_id and game_account_no come from the SDK's current user, not from constructor
        // arguments.
        root.put("pin_id", WZParamUtils.toSafeString(sdk.getCurrentUserPinId()));
        // The account number becomes a string by concatenation, so 1234 is sent as "1234", unlike
        // the numeric value UpdateDeviceRequest puts in params.
        root.put("game_account_no", WZParamUtils.toSafeString(sdk.getGameAccountNo() + ""));
        root.put("identity_key", mIdentityKey);

        return root.toString();
    }

    @Override
    protected void onCallCallback() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
        if (null != mListener) {
            mListener.onResult(result);
        }
    }

    @Override
    protected void onFailAccessToken(int responseCode, String receiveData, Exception exception) {
        if (mListener != null) {
            mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, receiveData, exception));
        }
    }
}
