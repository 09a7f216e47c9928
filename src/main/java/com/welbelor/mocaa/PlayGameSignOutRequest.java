/*
 * Sends a sign-out request to the Google Play Games sign-out API and passes the server's answer to
 * an ApiListener. createBody combines the SDK service code and store type with the app id, partner
 * user id, player id and client IP into one JSON object. onRequestApiCall sends that object over a
 * connection carrying the session access token. On HTTP 401 the handler expires the token and sets
 * STATUS_NEED_ACCESSTOKEN. Otherwise it stores the response and sets STATUS_CALLBACK, and
 * onCallCallback turns the stored values into a MocaaApiResult without changing it.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class PlayGameSignOutRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;
	private final String mAppId;
	private final String mPartnerUserId;
	private final String mPlayerId;
	
	/**
	 * Written by the response handler only when the code is not 401; until then they keep their
	 * defaults of 0 and null.
	 */
	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;	

	public PlayGameSignOutRequest(Activity activity, String appId, String partnerUserId, String playerId, 
									MocaaListener.ApiListener listener) {

		mActivity = activity;
		mAppId = appId;
		mPartnerUserId = partnerUserId;
		mPlayerId = playerId;
		mListener = listener;		
	}

	@Override
	protected void onRequestApiCall() {

		try {

			String url = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT);
			String rb = this.createBody();
			HttpURLConnection conn = MocaaHttpUtils.createConnectionForMAPIApi(url, getSession().getAccessToken());
			MocaaHttpRequest r = new MocaaHttpRequest();
			r.request(conn, rb, new MocaaHttpRequest.RequestListener() {

				public void onRequestResult(int responseCode, String receivedData, Exception e) {

					// In this branch the access token is marked expired, and the three result
					// fields are not set.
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
		String storeType = config.getStoreTypeName();
		String app_id = mAppId;
		String partner_user_id = mPartnerUserId;
		String player_id = mPlayerId;
		String clientIp = (mActivity != null) ? MocaaDevice.getClientIp(mActivity) : "0.0.0.0" ;		
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("service_code", WZParamUtils.toSafeString(serviceCode));
		jsonObj.put("store_type", WZParamUtils.toSafeString(storeType));
		jsonObj.put("app_id", WZParamUtils.toSafeString(app_id));
		jsonObj.put("partner_user_id", WZParamUtils.toSafeString(partner_user_id));
		jsonObj.put("player_id", WZParamUtils.toSafeString(player_id));
		jsonObj.put("params", "");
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
