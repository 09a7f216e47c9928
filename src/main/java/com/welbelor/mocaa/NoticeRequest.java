/*
 * Sends a NOTICE API request for the configured service and passes the server's answer to an
 * ApiListener. onRequestApiCall builds a JSON body from the SDK config and the device client IP.
 * It opens a connection that carries the session access token and sends the body. On HTTP 401 the
 * response handler expires the token and sets STATUS_NEED_ACCESSTOKEN; for any other code it
 * stores the code, body and exception and sets STATUS_CALLBACK. onCallCallback turns those stored
 * values into a MocaaApiResult, while onFailAccessToken builds one from the values it is given.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class NoticeRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;

	/**
	 * Written by the response handler only for non-401 responses, and read by onCallCallback to
	 * build the result.
	 */
	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;	

	public NoticeRequest(Activity activity, MocaaListener.ApiListener listener) {

		mActivity = activity;
		mListener = listener;		
	}

	@Override
	protected void onRequestApiCall() {

		try {

			String url = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.NOTICE);
			String rb = this.createBody();
			// Any exception from building the URL, the body or the connection, or from starting
			// the request, lands in the catch below and reaches the listener as
			// SDK_INTERNAL_EXCEPTION instead of propagating.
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

		String serviceCode = config.getServiceCode();
		String clientIp = MocaaDevice.getClientIp(mActivity);
		String storeType = config.getStoreTypeName();
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("service_code", WZParamUtils.toSafeString(serviceCode));
		jsonObj.put("store_type", WZParamUtils.toSafeString(storeType));
		jsonObj.put("params", "");
		jsonObj.put("client_ip", WZParamUtils.toSafeString(clientIp));
		
		return jsonObj.toString();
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
