/*
 * Sends a sign-in request to the Google Play Games sign-in API and delivers the result to an
 * ApiListener. The constructor captures the app id, partner user id and token, player id and auth
 * code. createBody places them in a JSON body next to the service code, store type and client IP,
 * and onRequestApiCall sends it with the session access token. On HTTP 401 the token is expired
 * and STATUS_NEED_ACCESSTOKEN is set; any other outcome is stored and STATUS_CALLBACK is set.
 * onCallCallback then builds the result and, when the server return code is 1, copies the request
 * identifiers into the response before handing it on.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class PlayGameSignInRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;
	private final String mAppId;
	private final String mPartnerUserId;
	private final String mPartnerUserToken;
	private final String mPlayerId;
	private final String mAuthCode;

	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;	

	public PlayGameSignInRequest(Activity activity, String appId, String partnerUserId, 
			String partnerUserToken, String playerId, String authCode, MocaaListener.ApiListener listener) {

		mActivity = activity;
		mAppId = appId;
		mPartnerUserId = partnerUserId;
		mPartnerUserToken = partnerUserToken;
		mPlayerId = playerId;
		mAuthCode = authCode;
		mListener = listener;		
	}

	@Override
	protected void onRequestApiCall() {

		try {

			String url = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN);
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

		String serviceCode = config.getServiceCode();
		String storeType = config.getStoreTypeName();
		String app_id = mAppId;
		String partner_user_id = mPartnerUserId;
		String partner_user_token = mPartnerUserToken;
		String player_id = mPlayerId;
		String auth_code = mAuthCode;
		String clientIp = (mActivity != null) ? MocaaDevice.getClientIp(mActivity) : "0.0.0.0" ;		
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("service_code", WZParamUtils.toSafeString(serviceCode));
		jsonObj.put("store_type", WZParamUtils.toSafeString(storeType));
		jsonObj.put("app_id", WZParamUtils.toSafeString(app_id));
		jsonObj.put("partner_user_id", WZParamUtils.toSafeString(partner_user_id));
		jsonObj.put("partner_user_token", WZParamUtils.toSafeString(partner_user_token));
		jsonObj.put("player_id", WZParamUtils.toSafeString(player_id));
		jsonObj.put("auth_code", WZParamUtils.toSafeString(auth_code));
		jsonObj.put("params", "");
		jsonObj.put("client_ip", WZParamUtils.toSafeString(clientIp));
		
		String requestBody = jsonObj.toString();
		return requestBody;
	}

	@Override
	protected void onCallCallback() {
		MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(mResponseCode,
				mReceivedData, mException);

		// Only a successful result whose server return code is 1 is enriched; any other result
		// goes to the listener unchanged.
		if( apiResult.isSuccess() == true &&
				apiResult.getServerReturnCode() == 1 ) {

			// A JSONException while adding these fields is ignored, so the listener still receives
			// the result, possibly with only some of the fields added.
			try {

				// Copies app_id, partner_user_id, player_id and auth_code into the response JSON
				// so the listener receives them alongside the server data; the partner user token
				// is not copied.
				apiResult.getResponse().put("app_id", mAppId);
				apiResult.getResponse().put("partner_user_id", mPartnerUserId);
				apiResult.getResponse().put("player_id", mPlayerId);
				apiResult.getResponse().put("auth_code", mAuthCode);				
				
			} catch (JSONException je) {

			}
		}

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
