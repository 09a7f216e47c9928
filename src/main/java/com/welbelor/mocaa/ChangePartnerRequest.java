/*
 * Switches the account from the current auth provider to a new one in three stages: a login with
 * the new provider, a change-partner REST call carrying both providers' partner codes and user ids
 * plus the new provider's token, and then a disconnect of whichever provider loses. A successful
 * login moves the request to the access-token status. The HTTP reply is stored in fields that
 * onCallCallback later turns into the result. After login, every failure path disconnects the new
 * provider and clears the SDK's temporary provider before the listener hears of it. Success
 * instead disconnects the old provider and swaps the temporary one in.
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
 * 파트너 변경 API 호출 클래스
 */
class ChangePartnerRequest extends MocaaApiRequest {

	private Activity mActivity;
	private MocaaListener.LoginApiListener mListener;

	/**
	 * The provider being replaced. Its partner code and user id identify the existing link in the
	 * request body, and it is the one disconnected when the change succeeds.
	 */
	private MocaaAuthProvider mCurrentAuthProvider;
	/**
	 * The provider being switched to. It must be logged in by onPrevApiCall before createBody
	 * runs, since the body reads its token, user id and email.
	 */
	private MocaaAuthProvider mNewAuthProvider;

	/**
	 * These three fields hold the last reply that was not a 401, and onCallCallback reads them to
	 * build the result.
	 */
	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;

	public ChangePartnerRequest(Activity activity, MocaaAuthProvider currentAuthProvider, MocaaAuthProvider newAuthProvider, MocaaListener.LoginApiListener listener) {
		mActivity = activity;
		mCurrentAuthProvider = currentAuthProvider;
		mNewAuthProvider = newAuthProvider;

		mListener = listener;
	}

	// 새 파트너로 먼저 로그인한 뒤 성공하면 Access Token 단계로 넘어간다.
	@Override
	protected void onPrevApiCall() {
        mNewAuthProvider.login(mActivity, new MocaaListener.LoginResultListener() {
            @Override
            public void onResult(MocaaAuthResult mocaaAuthResult, String userId, String email) {
                // Only auth result code 1 counts as success. Any other code goes straight to the
                // listener with null user id and email, and no provider is disconnected on this
                // path.
                if ( mocaaAuthResult.getAuthResultCode() == 1 ) {
                    setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                }else {
                    mListener.onResult(MocaaApiResult.resultFromError(mocaaAuthResult.getAuthResultCode(), mocaaAuthResult.getErrorObject()), null, null);
                }
            }
        });
	}

	@Override
	protected void onRequestApiCall() {

		try {
			String apiAddress = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.CHANGE_PARTNER);
			String body = createBody().toString();

			HttpURLConnection connection = MocaaHttpUtils.createConnectionForMAPIApi(apiAddress, getSession().getAccessToken());

			MocaaHttpRequest request = new MocaaHttpRequest();
			request.request(connection, body, new MocaaHttpRequest.RequestListener() {
				@Override
				public void onRequestResult(int responseCode, String receivedData, Exception exception) {

					if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {	// 세션 토큰을 만료를 의미한다.
						// A 401 drops the stored token and puts the request back into the
						// access-token status instead of reporting, so the reply fields keep their
						// old values.
						getSession().expiredAccessToken();
						setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						mResponseCode = responseCode;
						mException = exception;
						mReceivedData = receivedData;
						setCurrentStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			// Failures while building the body or connection disconnect the new partner, as a failed
			// token fetch does, and are reported as error 100103.
			failWithNewPartnerDisconnected(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}

	private JSONObject createBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaConfig config = sdk.getConfig();

		String serviceCode = config.getServiceCode();
		String storeType = config.getStoreTypeName();
		String partner_code = mCurrentAuthProvider.getPartnerCode();
		String partner_user_id = mCurrentAuthProvider.getUserId();
		String new_partner_user_token = mNewAuthProvider.getToken(mActivity);
		String new_partner_code = mNewAuthProvider.getPartnerCode();
		String new_partner_user_id = mNewAuthProvider.getUserId();
		String clientIp = MocaaDevice.getClientIp(mActivity);

		String email = mNewAuthProvider.getEmail();

		JSONObject params = new JSONObject();
		// The email is nested inside a separate params object rather than sent at the top level of
		// the body.
		params.put("email", WZParamUtils.toSafeString(email));

		JSONObject json = new JSONObject();
		json.put("service_code", WZParamUtils.toSafeString(serviceCode));
		json.put("store_type", WZParamUtils.toSafeString(storeType));
		json.put("partner_code", WZParamUtils.toSafeString(partner_code));
		json.put("partner_user_id", WZParamUtils.toSafeString(partner_user_id));
		json.put("new_partner_user_token", WZParamUtils.toSafeString(new_partner_user_token));
		json.put("new_partner_code", WZParamUtils.toSafeString(new_partner_code));
		json.put("new_partner_user_id", WZParamUtils.toSafeString(new_partner_user_id));
		json.put("params", params);
		json.put("client_ip", WZParamUtils.toSafeString(clientIp));

		return json;
	}

	@Override
	protected void onCallCallback() {

		final MocaaApiResult mocaaApiResult = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
		final MocaaSDKImp sdk = MocaaSDK.getSdk();

		// 성공하면 기존 파트너를, 실패하면 새 파트너를 연결 해제한다.
		if (mocaaApiResult.getResultCode() == 1 && mocaaApiResult.getServerReturnCode() == 1 ) {
			// Reached only when both the transport result code and the server return code equal 1.
			// For example, an HTTP success whose server code is 0 takes the else branch and
			// disconnects the new partner instead.
			sdk.getConfig().setLastLoginAuthType(mNewAuthProvider.getAuthType());

			mCurrentAuthProvider.disconnect(mActivity, new MocaaListener.DisconnectResultListener() {
				@Override
				public void onResult(MocaaAuthResult mocaaAuthResult) {
					// This runs whatever the disconnect result is. The swap comes first, so the
					// new provider is already current when the listener is told.
					sdk.swapAuthProviderWithTempAuth();
					mListener.onResult(mocaaApiResult, mNewAuthProvider.getUserId(), mNewAuthProvider.getEmail());
				}
			});
		} else {
			mNewAuthProvider.disconnect(mActivity, new MocaaListener.DisconnectResultListener() {
				@Override
				public void onResult(MocaaAuthResult mocaaAuthResult) {
					sdk.cleanupTempAuthProvider();
					// This failure path reports empty strings for user id and email, while the
					// other failure paths pass null.
					mListener.onResult(mocaaApiResult, "", "");
				}
			});
		}
	}

	@Override
	protected void onFailAccessToken(int responseCode, String responseData, Exception e) {
		// An access-token failure takes the same route as a body or connection failure: the new
		// partner is disconnected before the listener sees the HTTP result.
		failWithNewPartnerDisconnected(MocaaApiResult.resultFromHttpResult(responseCode, responseData, e));
	}

	/** Disconnects the new partner and drops the temporary provider, then reports the failure. */
	private void failWithNewPartnerDisconnected(final MocaaApiResult result) {
		final MocaaSDKImp sdk = MocaaSDK.getSdk();

		mNewAuthProvider.disconnect(mActivity, new MocaaListener.DisconnectResultListener() {
			@Override
			public void onResult(MocaaAuthResult mocaaAuthResult) {
				sdk.cleanupTempAuthProvider();
				// The listener is told only after the disconnect callback and the
				// temporary-provider cleanup.
				if (mListener != null) {
					mListener.onResult(result, null, null);
				}
			}
		});
	}

	@Override
	protected void onRequestOverAccessToken() {
		// The failure is reported as a synthetic 401 with no data and no exception, so it also
		// goes through the disconnect-and-cleanup path.
		onFailAccessToken(HttpURLConnection.HTTP_UNAUTHORIZED, null, null);
	}

}
