/*
 * Logs a user in through an auth provider, then registers that login with the backend API and
 * reports the outcome to a LoginApiListener. It runs on the status machine of MocaaApiRequest.
 * onPrevApiCall does the provider login, the base class checks or refreshes the session access
 * token, and onRequestApiCall posts the login body. onCallCallback then reads the server reply and
 * stores the pin id and game account number on the SDK, or logs the provider out again when the
 * server did not accept the login. The HTTP reply waits in fields until the callback step reads
 * it.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class LoginRequest extends MocaaApiRequest {
    private Activity mActivity;
    private MocaaAuthProvider mAuthProvider;
    private MocaaListener.LoginApiListener mListener;

    protected LoginRequest(Activity activity, MocaaAuthProvider authProvider, MocaaListener.LoginApiListener listener) {
        mActivity = activity;
        mAuthProvider = authProvider;
        mListener = listener;
    }

    @Override
    protected void onPrevApiCall() {
        mAuthProvider.login(mActivity, new MocaaListener.LoginResultListener() {
            @Override
            public void onResult(MocaaAuthResult authResult, String userId, String email) {
                // Result code 1 moves the status from PREV_APICALL to NEED_ACCESSTOKEN, so the
                // base class checks the session token before the API call. Any other code ends the
                // request here.
                if (authResult.getAuthResultCode() == 1) {
                    LoginRequest.this.setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                } else {
                    // The listener gets the provider's code and error object with null user id and
                    // email, and the SDK's current auth info is removed.
                    LoginRequest.this.mListener.onResult(MocaaApiResult.resultFromError(authResult.getAuthResultCode(), authResult.getErrorObject()), null, null);
                    MocaaSDKImp sdk = MocaaSDK.getSdk();
                    sdk.removeCurrentAuthInfo(false);
                }
            }
        });
    }

    @Override
    protected void onRequestApiCall() {
        try {
            String address = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.LOGIN);
            String data = createBody().toString();

            HttpURLConnection connection = MocaaHttpUtils.createConnectionForMAPIApi(address, getSession().getAccessToken());
            MocaaHttpRequest httpRequest = new MocaaHttpRequest();
            httpRequest.request(connection, data, new MocaaHttpRequest.RequestListener() {
                @Override
                public void onRequestResult(int responseCode, String receivedData, Exception e) {
                    // A 401 marks the session token expired and returns to NEED_ACCESSTOKEN. The
                    // base class then refreshes the token and, on success, runs this method again;
                    // each successful refresh counts toward its retry limit.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) { // access token expired: fetch a new one
                        LoginRequest.this.getSession().expiredAccessToken();
                        LoginRequest.this.setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // These must be set before the status change, because setCurrentStatus
                        // runs onCallCallback at once and that method reads them.
                        mResponseCode = responseCode;
                        mException = e;
                        mReceivedData = receivedData;
                        LoginRequest.this.setCurrentStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // The status stays at APICALL, so no further step runs for this request.
            mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e), null, null);
        }
    }

    private JSONObject createBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();

        final MocaaConfig config = sdk.getConfig();

        String serviceCode = config.getServiceCode();
        String partnerCode = mAuthProvider.getPartnerCode();
        String partnerUserId = mAuthProvider.getUserId();
        String token = mAuthProvider.getToken(mActivity);
        String client_ip = MocaaDevice.getClientIp(mActivity);
        String email = mAuthProvider.getEmail();
        String storeType = config.getStoreTypeName();

        JSONObject bodyJson = new JSONObject();

        bodyJson.put(MocaaApiParam.service_code, WZParamUtils.toSafeString(serviceCode));
        bodyJson.put(MocaaApiParam.store_type, WZParamUtils.toSafeString(storeType)); // Store별 분기
        bodyJson.put(MocaaApiParam.partner_code, WZParamUtils.toSafeString(partnerCode));
        bodyJson.put(MocaaApiParam.partner_user_id, WZParamUtils.toSafeString(partnerUserId));
        bodyJson.put(MocaaApiParam.partner_user_token, WZParamUtils.toSafeString(token));
        bodyJson.put(MocaaApiParam.client_ip, WZParamUtils.toSafeString(client_ip));

        // Device fields go into a nested params object, not at the top level of the body.
        JSONObject params = new JSONObject();
        params.put(MocaaApiParam.uuid, WZParamUtils.toSafeString(MocaaDevice.getUUID(mActivity)));
        params.put(MocaaApiParam.email, WZParamUtils.toSafeString(email));
        params.put(MocaaApiParam.os_type, WZParamUtils.toSafeString(MocaaDevice.getOSType()));
        params.put(MocaaApiParam.country, WZParamUtils.toSafeString(MocaaDevice.getCountryCode()));
        params.put(MocaaApiParam.language, WZParamUtils.toSafeString(MocaaDevice.getLanguageCode()));

        // The provider can add its own keys to params before params is attached to the body.
        mAuthProvider.setupParams(params);
        bodyJson.put(MocaaApiParam.params, params);

        return bodyJson;
    }


    /**
     * Filled by the HTTP listener in onRequestApiCall and read by onCallCallback.
     */
    private String mReceivedData;
    private int    mResponseCode;
    private Exception mException;


    // 7. Callback
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCallCallback() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
        // Read before the provider logout below can run; they reach the listener whatever the
        // result.
        String userId = mAuthProvider.getUserId();
        String email = mAuthProvider.getEmail();
        // Only an accepted login clears this, so every other reply leads to the provider logout
        // below.
        boolean reqSignout = true;

        if (result.getResultCode() == 1) {
            int game_account_no = 0;
            String pinId = null;

            // optInt gives 0 when return_code is absent. So a reply with result code 1 and a
            // return_code of 0 or 2 keeps reqSignout true.
            int return_code = result.getResponse().optInt(MocaaApiParam.return_code);
            switch (return_code) {
                case 1:
                    MocaaSDKImp sdk = MocaaSDK.getSdk();
                    sdk.getConfig().setLastLoginAuthType(mAuthProvider.getAuthType());

                    reqSignout = false;

                    // optInt and optString fall back to 0 and an empty string when these keys are
                    // missing, and those fallback values are still stored on the SDK.
                    game_account_no = result.getResponse().optInt(MocaaApiParam.game_account_no);
                    pinId = result.getResponse().optString(MocaaApiParam.pin_id);

                    sdk.setCurrentUserPinId(pinId);
                    sdk.setGameAccountNo(game_account_no);
                    break;
            }
        }

        // The logout's own callback does nothing, so its outcome never reaches the listener.
        if (reqSignout && (mAuthProvider.getStatus() == MocaaAuthProvider.Status.Authenticated)) {
            mAuthProvider.logout(mActivity, new MocaaListener.LogoutResultListener() {
                @Override
                public void onResult(MocaaAuthResult result) {

                }
            });
        }

        mListener.onResult(result, userId, email);
    }

    @Override
    protected void onFailAccessToken(final int responseCode, final String receivedData, final Exception e) {
        // The base class calls this when a token refresh fails; the listener gets the HTTP result
        // with null user id and email.
        if (mListener != null) {
            mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, receivedData, e), null, null);
        }
    }
}
