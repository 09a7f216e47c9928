/*
 * Registers this device with the REGIST_DEVICE API and passes the server's answer to an
 * ApiListener. createBody reads the push registration id as device_token and gathers the store
 * type, UUID, service code, OS, locale, model, SDK and app versions, and client IP into one JSON
 * object. onRequestApiCall sends it over a connection carrying the session access token. On HTTP
 * 401 the handler expires the token and sets STATUS_NEED_ACCESSTOKEN; otherwise it stores the
 * response and sets STATUS_CALLBACK for onCallCallback, which builds a MocaaApiResult. Every
 * listener call here is skipped when the listener is null.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class RegistDeviceRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;

	/**
	 * Filled only by the non-401 branch of the response handler; onCallCallback reads them to
	 * build the result.
	 */
	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;	

	public RegistDeviceRequest(Activity activity, MocaaListener.ApiListener listener) {

		mActivity = activity;
		mListener = listener;		
	}

	@Override
	protected void onRequestApiCall() {

		try {

			String url = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.REGIST_DEVICE);
			String body = this.createBody();
			HttpURLConnection conn = MocaaHttpUtils.createConnectionForMAPIApi(url, getSession().getAccessToken());
			MocaaHttpRequest request = new MocaaHttpRequest();
			request.request(conn, body, new MocaaHttpRequest.RequestListener() {

				public void onRequestResult(int responseCode, String receivedData, Exception e) {

					if( HttpURLConnection.HTTP_UNAUTHORIZED == responseCode ) {
						getSession().expiredAccessToken();
						setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						// complete tls,http ( other status code is network error )
						mResponseCode = responseCode;
						mReceivedData = receivedData;
						mException = e;
						setCurrentStatus(RequestStatus.STATUS_CALLBACK);
					}

				}
			});

		} catch(Exception e) {
			
			// Failures while building or sending the request are reported as
			// SDK_INTERNAL_EXCEPTION, and are dropped when no listener was given.
			if( mListener != null ) {
				mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}
		}

	}

	private String createBody() throws JSONException {

		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaConfig config = sdk.getConfig();
		MocaaPush push = sdk.getPush();

		// The device_token is read from the push component at send time, so the body carries
		// whatever id it holds at that moment, passed through toSafeString.
		String registeredId = push.getRegistrationId();

		JSONObject jsonObj = new JSONObject();

		jsonObj.put("device_token", WZParamUtils.toSafeString(registeredId));
		jsonObj.put("store_type", WZParamUtils.toSafeString(config.getStoreTypeName()));
		jsonObj.put("uuid", WZParamUtils.toSafeString(MocaaDevice.getUUID(mActivity)));
		jsonObj.put("service_code", WZParamUtils.toSafeString(config.getServiceCode()));
		jsonObj.put("os_type", WZParamUtils.toSafeString(MocaaDevice.getOSType()));
		jsonObj.put("time_zone", WZParamUtils.toSafeString(MocaaDevice.getTimezone()));
		jsonObj.put("language", WZParamUtils.toSafeString(MocaaDevice.getLanguageCode()));
		jsonObj.put("country", WZParamUtils.toSafeString(MocaaDevice.getCountryCode()));
		jsonObj.put("device_model", WZParamUtils.toSafeString(MocaaDevice.getModelName()));
		jsonObj.put("os_version", WZParamUtils.toSafeString(MocaaDevice.getOSVersion()));
		jsonObj.put("sdk_version", WZParamUtils.toSafeString(MocaaSDK.SDK_VERSION));
		jsonObj.put("app_version", WZParamUtils.toSafeString(config.getAppVersion()));
		jsonObj.put("params", "");
		jsonObj.put("client_ip", WZParamUtils.toSafeString(MocaaDevice.getClientIp(mActivity)));
		// pns_type is the fixed literal gcm and, unlike the other fields, is not passed through
		// toSafeString.
		jsonObj.put("pns_type", "gcm");		
		
		
		String requestBody = jsonObj.toString();

		return requestBody;
	}

	@Override
	protected void onCallCallback() {
		MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(mResponseCode,
				mReceivedData, mException);

		if( mListener != null ) {
			mListener.onResult(apiResult);
		}
	}
	
	@Override
	protected void onFailAccessToken( int responseCode, String receivedData, Exception e )
	{
		if( mListener != null ) {
			mListener.onResult( MocaaApiResult.resultFromHttpResult( responseCode, receivedData, e ) );
		}
	}

}
