/*
 * Disconnects the SDK's current auth provider on the device first, then calls the disconnect API
 * with the game account number. A successful local disconnect moves the request to the
 * access-token status, while a failed one goes to the listener at once with no server call. A 401
 * reply expires the session token and returns to the access-token status. Any other reply is
 * stored, the current auth info is removed, and the result is passed on.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 계정 연결 해제 API 호출 클래스
 */
class DisconnectRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.ApiListener mListener;
	
	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;

    /**
     * Sent to the server as a JSON number under game_account_no.
     */
    private int mGameAccountNo;
	
	public DisconnectRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
		mActivity = activity;
		mListener = listener;

        mGameAccountNo = gameAccountNo;
	}
	
	@Override
	protected void onPrevApiCall() {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaAuthProvider provider = sdk.getCurrentAuth();
		provider.disconnect(mActivity, new MocaaListener.DisconnectResultListener() {
			@Override
			public void onResult(MocaaAuthResult mocaaAuthResult) {
				// Only auth result code 1 lets the server call go ahead. Any other code reports
				// the auth error and leaves the current auth info in place.
				if ( mocaaAuthResult.getAuthResultCode() == 1 ) {
					setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
				}else {
					mListener.onResult(MocaaApiResult.resultFromError(mocaaAuthResult.getAuthResultCode(), mocaaAuthResult.getErrorObject()));
				}
			}
		});
	}

	@Override
	protected void onRequestApiCall() {

		try {
			String apiAddress = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.DISCONNECT);
			String body = createBody();
			
			// The access token comes from the session as it stands when this runs, after the local
			// disconnect has already finished.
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
			mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}
	
	private String createBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig config = sdk.getConfig();
        
    	String serviceCode = config.getServiceCode();
        // The account number is put as an int, so it is a number in the JSON while the other
        // fields are strings.
        int game_account_no = mGameAccountNo;
        String clientIp = MocaaDevice.getClientIp(mActivity);
        String storeType = config.getStoreTypeName();
        
        JSONObject json = new JSONObject();
        json.put("service_code", WZParamUtils.toSafeString(serviceCode));
        json.put("store_type", WZParamUtils.toSafeString(storeType));
        json.put("game_account_no", game_account_no);
        // params is sent as an empty string rather than an object.
        json.put("params", "");
        json.put("client_ip", WZParamUtils.toSafeString(clientIp));
        
        return json.toString();
	}

	@Override
	protected void onCallCallback() {

		final MocaaApiResult mocaaApiResult = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);

		if ( mocaaApiResult.getResultCode() == 1 ) {
		}


        // The current auth info is removed after every non-401 reply, success or not, since the
        // local provider was already disconnected before the call.
        final MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.removeCurrentAuthInfo();
		mListener.onResult(mocaaApiResult);

	}

	@Override
	protected void onFailAccessToken(int responseCode, String responseData, Exception e) {
    	// Access-token failures report the HTTP result but do not remove the current auth info,
    	// even though the local provider was disconnected in onPrevApiCall.
    	if (mListener != null) {
            mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseData, e));
        }
	}
}
