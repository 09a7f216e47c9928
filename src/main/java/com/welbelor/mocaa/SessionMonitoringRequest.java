/*
 * Reports a session log for this device to the LOG_SESSION endpoint and hands the outcome to an
 * ApiListener. onRequestApiCall posts a JSON body with the service code, OS type, cached UUID,
 * time zone, country and language, using the session access token. A 401 expires the token and
 * sets STATUS_NEED_ACCESSTOKEN. Any other response is kept in fields before STATUS_CALLBACK is
 * set, and onCallCallback builds the MocaaApiResult from them.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 세션 모니터링 요청 클래스
 */
class SessionMonitoringRequest extends MocaaApiRequest {
	/**
	 * Response code, body and exception from the last non-401 HTTP result, read by onCallCallback.
	 */
	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;
	private MocaaListener.ApiListener mListener;
	
	/**
	 * 생성자 함수
	 * @param listener 요청의 결과를 받을 수 있는 핸들러 객체
	 */
	public SessionMonitoringRequest(MocaaListener.ApiListener listener) {
		super();

		mListener = listener;
	}
	
	@Override
	protected void onRequestApiCall() {
		try {
			String apiURL = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.LOG_SESSION);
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
							if(HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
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
		}
		catch(Exception e) {
			// The build error is reported as 100103.
			if(null != mListener) {
				mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}
		}
	}
	
	private String createBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaConfig config = sdk.getConfig();
		String serviceCode = config.getServiceCode();
		
		JSONObject root = new JSONObject();
		// Every value goes through toSafeString, so all six keys are present in the body, holding
		// "" when a device value is null.
		root.put("service_code",		WZParamUtils.toSafeString(serviceCode));
		root.put("os_type", 			WZParamUtils.toSafeString(MocaaDevice.getOSType()));
		// Takes the UUID from getCachedUUID, which needs no Activity; this request holds none.
		root.put("uuid", 				WZParamUtils.toSafeString(MocaaDevice.getCachedUUID()));
		root.put("time_zone", 			WZParamUtils.toSafeString(MocaaDevice.getTimezone()));
		root.put("country", 			WZParamUtils.toSafeString(MocaaDevice.getCountryCode()));
		root.put("language", 			WZParamUtils.toSafeString(MocaaDevice.getLanguageCode()));
		return root.toString();
	}
	
	@Override
	protected void onCallCallback() {
		// With no listener the result is not built at all.
		if(null != mListener) {
			MocaaApiResult result = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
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
