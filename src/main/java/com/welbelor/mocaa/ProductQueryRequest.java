/*
 * Queries the PRODUCT API for the current store and passes the server's answer to an ApiListener.
 * createBody builds a JSON body from the service code, the billing manager's current store type,
 * the device language and country, and the client IP. The device UUID is nested inside params.
 * onRequestApiCall sends the body with the session access token. On HTTP 401 the handler expires
 * the token and sets STATUS_NEED_ACCESSTOKEN; otherwise it stores the response and sets
 * STATUS_CALLBACK, and onCallCallback turns the stored values into a MocaaApiResult.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ProductQueryRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;

	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;	

	public ProductQueryRequest(Activity activity, MocaaListener.ApiListener listener) {

		mActivity = activity;
		mListener = listener;		
	}

	@Override
	protected void onRequestApiCall() {

		try {

			String url = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.PRODUCT);
			String rb = this.createBody();
			HttpURLConnection conn = MocaaHttpUtils.createConnectionForMAPIApi(url, getSession().getAccessToken());
			MocaaHttpRequest r = new MocaaHttpRequest();
			r.request(conn, rb, new MocaaHttpRequest.RequestListener() {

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
			mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}

	}

	private String createBody() throws JSONException {

		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaConfig config = sdk.getConfig();
		MocaaBillingManager billingManager = sdk.getBillingManager();

		String serviceCode = config.getServiceCode();
		// The store type comes from the billing manager's current store rather than from config. A
		// null current store would throw here, and because this runs inside the try in
		// onRequestApiCall it would reach the listener as SDK_INTERNAL_EXCEPTION.
		String storeType = billingManager.getCurrentStore().getStoreType();
		String language = MocaaDevice.getLanguageCode();
		String country = MocaaDevice.getCountryCode();
		String clientIp = MocaaDevice.getClientIp(mActivity);		

		// Here params is a JSON object holding the device UUID, where the sibling requests send an
		// empty string.
		JSONObject paramsObj = new JSONObject();
		paramsObj.put("uuid", WZParamUtils.toSafeString(MocaaDevice.getUUID(mActivity)));

		JSONObject jsonObj = new JSONObject();
		jsonObj.put("service_code", WZParamUtils.toSafeString(serviceCode));
		jsonObj.put("store_type", WZParamUtils.toSafeString(storeType));
		jsonObj.put("language", WZParamUtils.toSafeString(language));
		jsonObj.put("country", WZParamUtils.toSafeString(country));
		jsonObj.put("params", paramsObj);
		jsonObj.put("client_ip", WZParamUtils.toSafeString(clientIp));

		String requestBody = jsonObj.toString();

		return requestBody;
	}

	@Override
	protected void onCallCallback() {
		MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(mResponseCode,
				mReceivedData, mException);
		mListener.onResult(apiResult);
	}
	
	@Override
	protected void onFailAccessToken( int responseCode, String receivedData, Exception e )
	{
		if( mListener != null ) {
			mListener.onResult( MocaaApiResult.resultFromHttpResult( responseCode, receivedData, e ) );
		}
	}

}
