/*
 * Calls the delete-device API for this device alone, identified by the UUID from MocaaDevice,
 * using the session access token. A 401 reply expires the token and returns the request to the
 * access-token status. Any other reply is stored and converted into a MocaaApiResult in
 * onCallCallback. Errors while building the body or opening the connection are reported straight
 * away as an internal SDK error.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UUID로 디바이스 삭제 API 호출 클래스
 */
class DeleteDeviceRequest2 extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;

	/**
	 * These fields hold the last non-401 reply, and onCallCallback reads them.
	 */
	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;

	public DeleteDeviceRequest2(Activity activity,  MocaaListener.ApiListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	@Override
	protected void onRequestApiCall() {

		try {
			String apiAddress = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.DELETE_DEVICE);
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
		// This UUID selects the device to delete, in place of the tag used by the tag-based
		// variant.
		String uuid = MocaaDevice.getUUID(mActivity);

		JSONObject json = new JSONObject();
		// Service code and client IP are put without toSafeString, so a null from either drops
		// that key from the body.
		json.put("service_code", serviceCode);
		json.put("uuid", WZParamUtils.toSafeString(uuid));
		// params is sent as an empty string rather than an object.
		json.put("params", "");
		json.put("client_ip", clientIp);

		return json.toString();
	}

	@Override
	protected void onCallCallback() {

		// The result is built from whatever onRequestApiCall stored before it set the callback
		// status.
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
