/*
 * Calls the delete-tag API to remove one tag from this device, which is identified by its UUID,
 * with the push type fixed to gcm. A 401 reply expires the session token and returns the request
 * to the access-token status. Any other reply is stored and turned into a MocaaApiResult in
 * onCallCallback. A failure while building the body or opening the connection is reported at once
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
 * 태그 삭제 API 호출 클래스
 */
class DeleteTagRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;

	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;

	/**
	 * The tag to remove. It is set once in the constructor and used only in the body.
	 */
	private final String mTag;

	public DeleteTagRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
		mActivity = activity;
		mListener = listener;
		mTag = tag;
	}

	@Override
	protected void onRequestApiCall() {

		try {
			String apiAddress = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.DELETE_TAG);
			String body = createBody();

			HttpURLConnection connection = MocaaHttpUtils.createConnectionForMAPIApi(apiAddress, getSession().getAccessToken());

			MocaaHttpRequest request = new MocaaHttpRequest();
			request.request(connection, body, new MocaaHttpRequest.RequestListener() {
				@Override
				public void onRequestResult(int responseCode, String receivedData, Exception exception) {

					// On a 401, the reply fields are not written and the listener is not called
					// from here.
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
		String uuid = MocaaDevice.getUUID(mActivity);

        String clientIp = MocaaDevice.getClientIp(mActivity);

		JSONObject json = new JSONObject();
		// Service code and client IP are put as returned, so a null value removes that key. UUID
		// and tag go through toSafeString.
		json.put("service_code", serviceCode);
		json.put("uuid", WZParamUtils.toSafeString(uuid));
        // The push type is a fixed literal, so every call from here sends gcm.
        json.put("pns_type", "gcm");
        json.put("tag", WZParamUtils.toSafeString(mTag));
        json.put("client_ip", clientIp);

		return json.toString();
	}

	@Override
	protected void onCallCallback() {

		// Converts the stored non-401 reply into the result handed to the listener.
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
