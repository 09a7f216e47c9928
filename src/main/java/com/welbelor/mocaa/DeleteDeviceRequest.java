/*
 * Calls the delete-device API for the devices registered under a given tag, authorising with the
 * session access token. A 401 reply expires the token and returns the request to the access-token
 * status. Any other reply, with its exception if any, is stored and turned into a MocaaApiResult
 * in onCallCallback. Errors while building the body or opening the connection are reported at once
 * as an internal SDK error.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 태그로 디바이스 삭제 API 호출 클래스
 */
class DeleteDeviceRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;
	
	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;

	/**
	 * Set once in the constructor and read only when the body is built.
	 */
	private final String mTag;

	public DeleteDeviceRequest(Activity activity, String tag,  MocaaListener.ApiListener listener) {
		mActivity = activity;
		mListener = listener;
		mTag = tag;
	}

	@Override
	protected void onRequestApiCall() {

		try {
			String apiAddress = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.DELETE_DEVICE);
			// Building the body and the connection inside the try means a JSONException or
			// connection error reaches the catch below and never a server call.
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
        
    	String serviceCode = config.getServiceCode();
        
        String clientIp = MocaaDevice.getClientIp(mActivity);
        
        JSONObject json = new JSONObject();
        // Only the tag passes through toSafeString. Service code and client IP are put as
        // returned, and JSONObject.put with a null value leaves that key out.
        json.put("service_code", serviceCode);
        json.put("tag", WZParamUtils.toSafeString(mTag));
        // params is sent as an empty string, not as a JSON object.
        json.put("params", "");
        json.put("client_ip", clientIp);
        
        return json.toString();
	}

	@Override
	protected void onCallCallback() {

		// The stored code, data and exception come from the last non-401 reply saved in
		// onRequestApiCall.
		final MocaaApiResult mocaaApiResult = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);

		mListener.onResult(mocaaApiResult);
	}

	@Override
	protected void onFailAccessToken(int responseCode, String responseData, Exception e) {
    	if (mListener != null) {
            mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseData, e));
        }
	}
}
