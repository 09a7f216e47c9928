/*
 * Registers the device for push messages, then sends the device token and the user's push
 * preferences to the SET_PUSH_NOTIFICATION endpoint. Unlike the plain requests, it has a step
 * before the API call. onPrevApiCall asks MocaaPush for a registration id, and only on success
 * stores it and moves to STATUS_NEED_ACCESSTOKEN. onRequestApiCall then posts a body built by
 * createBody, which reads that stored id, so the two steps must run in that order. A 401 expires
 * the token and returns to STATUS_NEED_ACCESSTOKEN; other responses are stored for onCallCallback.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 노티 설정 요청 객체
 */
class SetPushNotificationRequest extends MocaaApiRequest {
    private Activity mActivity;
    /**
     * The four flags are written to the body as JSON booleans, not strings, under push_allow,
     * game_push_allow, night_push_allow and custom_push_allow.
     */
    private final boolean mPushAllow;
    private final boolean mGamePushAllow;
    private final boolean mNightPushAllow;

	private final boolean mCustomPushAllow;
	/**
	 * Registration id received in onPrevApiCall. It is null until registration succeeds, and
	 * createBody sends it as device_token.
	 */
	private String mRegisteredId;

    private int mResponseCode;
    private String mReceivedData;
    private Exception mException;
    private MocaaListener.ApiListener mListener;

	/**
	 * 생성자 함수
	 */
	public SetPushNotificationRequest(
            Activity activity,
            boolean pushAllow,
            boolean gamePushAllow,
            boolean nightPushAllow,
			boolean customPushAllow,
            MocaaListener.ApiListener listener) {
        super();

        mPushAllow = pushAllow;
        mGamePushAllow = gamePushAllow;
        mNightPushAllow = nightPushAllow;
		mCustomPushAllow = customPushAllow;

        mActivity = activity;
        mListener = listener;
    }

    @Override
    protected void onPrevApiCall() {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaPush push = sdk.getPush();
        push.registDevice(mActivity, new MocaaListener.PushRegistListener() {
            @Override
            public void onResult(MocaaResult result, String registId) {
                // Both a success result and a non-empty id are needed. A success with an empty or
                // null id is treated as a failed registration.
                if (result.isSuccess() && !TextUtils.isEmpty(registId)) {
                    mRegisteredId = registId;
                    setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                } else {
                    // On failure the listener gets SDK_PUSH_REGISTRATION_FAILED and the status is
                    // left unchanged.
                    if (null != mListener) {
                        mListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_REGISTRATION_FAILED));
                    }
                }
            }
        });
    }

    @Override
    protected void onRequestApiCall() {
        try {
            String apiURL = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.SET_PUSH_NOTIFICATION);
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
                            // A 401 marks the session token expired and sets
                            // STATUS_NEED_ACCESSTOKEN without reporting to the listener. The
                            // registration id stays stored.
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
            // Errors while building the URL, body or connection are reported as
            // SDK_INTERNAL_EXCEPTION with the caught exception.
            if (null != mListener) {
                mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    private String createBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig config = sdk.getConfig();
        // Taken from the field set by onPrevApiCall, not from MocaaPush.getRegistrationId as the
        // update requests do. If that step did not succeed, the value is null and toSafeString
        // sends "".
        String deviceToken = mRegisteredId;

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
        // Besides device data, the body carries the SDK version constant and the app version from
        // the config, each null-mapped to "".
        root.put("sdk_version", WZParamUtils.toSafeString(MocaaSDK.SDK_VERSION));
        root.put("app_version", WZParamUtils.toSafeString(config.getAppVersion()));
        root.put("push_allow", mPushAllow);
        root.put("game_push_allow", mGamePushAllow);
        root.put("night_push_allow", mNightPushAllow);
		root.put("custom_push_allow", mCustomPushAllow);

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
