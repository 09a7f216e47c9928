/*
 * Makes the banner API call. onRequestApiCall posts a JSON body with the service, store, country,
 * language and client IP, authorized by the session access token. Its callback stores the HTTP
 * result and sets STATUS_CALLBACK, after which onCallCallback turns that result into an API result
 * for the listener. A 401 instead marks the session token expired and sets STATUS_NEED_ACCESSTOKEN
 * without storing anything.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class BannerRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;

	/**
	 * These hold the response between the HTTP callback and onCallCallback.
	 */
	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;

	public BannerRequest(Activity activity,
			MocaaListener.ApiListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	@Override
	protected void onRequestApiCall() {
		try {
			String fullApiAddress = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.BANNER);

			String bodyText = createBody();

			HttpURLConnection connection = MocaaHttpUtils.createConnectionForMAPIApi(
					fullApiAddress,
					getSession().getAccessToken());

			MocaaHttpRequest request = new MocaaHttpRequest();

			request.request(
					connection,
					bodyText,
					new MocaaHttpRequest.RequestListener() {

						@Override
						public void onRequestResult(int responseCode, String receivedText,
								Exception exception) {
							if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
								// On this path the listener is not called here; the request's
								// status is left to drive the next step.
								getSession().expiredAccessToken();
								setCurrentStatus(MocaaApiRequest.RequestStatus.STATUS_NEED_ACCESSTOKEN);
							}
							else {
								mResponseCode = responseCode;
								mReceivedData = receivedText;
								mException = exception;

								setCurrentStatus(MocaaApiRequest.RequestStatus.STATUS_CALLBACK);
							}
						}
					});
		}
		catch (Exception e) {
			// A failure while building the body or the connection is reported to the listener
			// directly, without changing the status.
			mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}

	private String createBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaConfig config = sdk.getConfig();

		String serviceCode = config.getServiceCode();
		String clientIp = MocaaDevice.getClientIp(mActivity);
		String storeType = config.getStoreTypeName();

		JSONObject node = new JSONObject();

		node.put("service_code", WZParamUtils.toSafeString(serviceCode));
		node.put("store_type", WZParamUtils.toSafeString(storeType));
		node.put("country", WZParamUtils.toSafeString(MocaaDevice.getCountryCode()));
		node.put("language", WZParamUtils.toSafeString(MocaaDevice.getLanguageCode()));
		// params is always sent as an empty string.
		node.put("params", "");
		node.put("client_ip", WZParamUtils.toSafeString(clientIp));

		return node.toString();
	}

	@Override
	protected void onCallCallback() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);

		mListener.onResult(result);
	}

	@Override
	protected void onFailAccessToken(int responseCode, String receivedText,
			Exception e) {
		// Passes the given HTTP result on as is; nothing is sent if there is no listener.
		if (null != mListener) {
			mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, receivedText, e));
		}
	}
}
