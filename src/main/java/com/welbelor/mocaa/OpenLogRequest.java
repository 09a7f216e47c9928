/*
 * Sends an OPEN API record carrying a push number, the device UUID and local time data, and passes
 * the server's answer to an ApiListener. onRequestApiCall builds the JSON body and sends it with
 * the session access token. On HTTP 401 the response handler expires the token and sets
 * STATUS_NEED_ACCESSTOKEN. Otherwise it keeps the code, body and exception and sets
 * STATUS_CALLBACK, and onCallCallback reads them. Each path here that reaches the listener checks
 * it for null first.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class OpenLogRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;
	/**
	 * Sent as a JSON number under push_no; it is fixed at construction, so every send of this
	 * request object uses the same value.
	 */
	private final int mPushNo;

	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;	

	public OpenLogRequest(Activity activity, int pushNo, MocaaListener.ApiListener listener) {

		mActivity = activity;
		mListener = listener;
		mPushNo = pushNo;
	}

	@Override
	protected void onRequestApiCall() {

		try {

			String url = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.OPEN);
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
						// These three fields must be set before the status changes, because
						// onCallCallback builds its result only from them.
						mReceivedData = receivedData;
						mException = e;
						setCurrentStatus(RequestStatus.STATUS_CALLBACK);
					}

				}
			});

		} catch(Exception e) {
			if( mListener != null ) {
				mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}
		}

	}

	private String createBody() throws JSONException {
		
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaConfig config = sdk.getConfig();

		String serviceCode = config.getServiceCode();
		String uuid = MocaaDevice.getUUID(mActivity);
		String timeZone = MocaaDevice.getTimezone();
		String localTime = MocaaDevice.getLocalTime();
		String clientIp = MocaaDevice.getClientIp(mActivity);
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("service_code", serviceCode);
		jsonObj.put("uuid", uuid);
		jsonObj.put("time_zone", timeZone);
		jsonObj.put("local_time", localTime);
		jsonObj.put("push_no", mPushNo);
		jsonObj.put("params", "");
		jsonObj.put("client_ip", clientIp);
		// The push type is the fixed literal gcm, not a value taken from config.
		jsonObj.put("pns_type", "gcm");
		
		String requestBody = jsonObj.toString();
		return requestBody;
	}

	@Override
	protected void onCallCallback() {
		if( mListener != null ) {
			MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(mResponseCode,
					mReceivedData, mException);
	
			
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
