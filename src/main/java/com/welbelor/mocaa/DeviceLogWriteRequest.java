/*
 * Sends a snapshot of the device and app to the log-device API: app and SDK versions, OS type and
 * version, push registration id, country, language, model, cached UUID, advertising id and time
 * zone. The session access token authorises the call. A 401 expires the token and returns the
 * request to the access-token status, and any other reply is stored for onCallCallback. A null
 * listener is allowed, and every result path checks it, so the call can run with nothing reported
 * back.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 디바이스 로그 기록 API 호출 클래스
 */
class DeviceLogWriteRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;
	
	/**
	 * These fields hold the last non-401 reply until onCallCallback reads them.
	 */
	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;
	
	/**
	 * The listener may be null; every result path checks it.
	 */
	public DeviceLogWriteRequest(Activity activity, MocaaListener.ApiListener listener) {
		mActivity = activity;
		mListener = listener;
	}
	
	@Override
	protected void onRequestApiCall() {

		try {
			String apiAddress = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.LOG_DEVICE);
			// Building the body inside the try means a failure in any device lookup is caught and
			// reported as an internal SDK error.
			String body = createBody();
			
			HttpURLConnection connection = MocaaHttpUtils.createConnectionForMAPIApi(apiAddress, getSession().getAccessToken());

			MocaaHttpRequest request = new MocaaHttpRequest();
			request.request(connection, body, new MocaaHttpRequest.RequestListener() {
				@Override
				public void onRequestResult(int responseCode, String receivedData, Exception exception) {
					
					if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {	// 세션 토큰을 만료를 의미한다.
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
			if (mListener != null) {
				mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}
		}
	}
	
	private String createBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
	    MocaaConfig config = sdk.getConfig();
	    // The push registration id is read when the body is built and sent under device_token, so
	    // its value at that moment is what the server records.
	    MocaaPush push = sdk.getPush();
	        
	    String serviceCode = config.getServiceCode();
	    String registeredId = push.getRegistrationId();

	    JSONObject json = new JSONObject();
	    // Every value passes through toSafeString, unlike the delete requests, which put some
	    // values as returned.
	    json.put("service_code", WZParamUtils.toSafeString(serviceCode));
	    json.put("app_version", WZParamUtils.toSafeString(MocaaDevice.getAppVersion(mActivity)));
	    json.put("sdk_version", WZParamUtils.toSafeString(MocaaSDK.SDK_VERSION));
	    json.put("os_type", WZParamUtils.toSafeString(MocaaDevice.getOSType()));
	    json.put("os_version", WZParamUtils.toSafeString(MocaaDevice.getOSVersion()));
	    json.put("device_token", WZParamUtils.toSafeString(registeredId));
	    json.put("country", WZParamUtils.toSafeString(MocaaDevice.getCountryCode()));
	    json.put("language", WZParamUtils.toSafeString(MocaaDevice.getLanguageCode()));
	    json.put("device_model", WZParamUtils.toSafeString(MocaaDevice.getModelName()));
	    // Uses the cached UUID without the activity, where the delete requests call getUUID with
	    // it.
	    json.put("uuid", WZParamUtils.toSafeString(MocaaDevice.getCachedUUID()));
	    json.put("adid", WZParamUtils.toSafeString(MocaaDevice.getAdvertisingId()));
	    json.put("time_zone", WZParamUtils.toSafeString(MocaaDevice.getTimezone()));

	    return json.toString();
	}

	@Override
	protected void onCallCallback() {
		// With no listener, the reply is dropped without a result being built.
		if (mListener != null) {
			MocaaApiResult mocaaApiResult = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
			mListener.onResult(mocaaApiResult);
		}
	}

	@Override
	protected void onFailAccessToken(int responseCode, String responseData, Exception e) {
		// Also reached with a null listener, in which case the access-token failure is dropped.
		if (mListener != null) {
	        mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseData, e));
		}
	}
}
