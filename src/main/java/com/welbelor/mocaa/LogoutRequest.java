/*
 * Logs the SDK's current auth provider out, then tells the backend API that the given game account
 * has logged out, and reports to an ApiListener. The base status machine drives the steps.
 * onPrevApiCall does the provider logout, the session token is checked or refreshed, and
 * onRequestApiCall posts the body. onCallCallback removes the SDK's current auth info before
 * handing the result over.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class LogoutRequest extends MocaaApiRequest {
    private Activity mActivity;
    private MocaaListener.ApiListener mListener;
    private int mGameAccountNo;

    public LogoutRequest(Activity activity, int game_account_no, MocaaListener.ApiListener listener) {
        mActivity = activity;
        mListener = listener;
        mGameAccountNo = game_account_no;
    }

    @Override
    protected void onPrevApiCall() {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        // The provider is looked up from the SDK each time this runs, not given in the
        // constructor.
        MocaaAuthProvider mAuthProvider = sdk.getCurrentAuth();
        mAuthProvider.logout(mActivity, new MocaaListener.LogoutResultListener() {
            @Override
            public void onResult(MocaaAuthResult authResult) {
                // Code 1 moves on to the token step. Any other code reports the provider error and
                // stops, and the SDK's auth info is left as it was.
                if (authResult.getAuthResultCode() == 1) {
                    LogoutRequest.this.setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                } else {
                    LogoutRequest.this.mListener.onResult(MocaaApiResult.resultFromError(authResult.getAuthResultCode(), authResult.getErrorObject()));
                }
            }
        });
    }

    @Override
    protected void onRequestApiCall() {
        try {
            String address = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.LOGOUT);
            String data = createBody();

            HttpURLConnection connection = MocaaHttpUtils.createConnectionForMAPIApi(address, getSession().getAccessToken());
            MocaaHttpRequest httpRequest = new MocaaHttpRequest();
            httpRequest.request(connection, data, new MocaaHttpRequest.RequestListener() {
                @Override
                public void onRequestResult(int responseCode, String receivedData, Exception e) {
                    // A 401 expires the session token and returns to the token step, which
                    // refreshes the token and runs this call again.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) { // access token expired: fetch a new one
                        LogoutRequest.this.getSession().expiredAccessToken();
                        LogoutRequest.this.setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // Stored before the status change, because setCurrentStatus runs
                        // onCallCallback immediately.
                        mResponseCode = responseCode;
                        mReceivedData = receivedData;
                        mException = e;
                        LogoutRequest.this.setCurrentStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });

        } catch (Exception e) {
            mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));

        }
    }

    private String createBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();

        final MocaaConfig config = sdk.getConfig();

        String serviceCode = config.getServiceCode();
        int game_account_no = mGameAccountNo;
        String client_ip = MocaaDevice.getClientIp(mActivity);
        String storeType = config.getStoreTypeName();

        JSONObject bodyJson = new JSONObject();

        bodyJson.put(MocaaApiParam.service_code, WZParamUtils.toSafeString(serviceCode));
        bodyJson.put(MocaaApiParam.store_type, WZParamUtils.toSafeString(storeType)); // Store별 분기
        // The account number goes in as a JSON number, and params is an empty string here, not an
        // object.
        bodyJson.put(MocaaApiParam.game_account_no, game_account_no);
        bodyJson.put(MocaaApiParam.params, "");
        bodyJson.put(MocaaApiParam.client_ip, WZParamUtils.toSafeString(client_ip));

        return bodyJson.toString();
    }


    private String mReceivedData;
    private int mResponseCode;
    private Exception mException;


    // 7. Callback
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCallCallback() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
        if (result.getResultCode() == 1) {
        }

        // Runs whatever the server answered, so even an error reply removes the current auth info.
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.removeCurrentAuthInfo();
        mListener.onResult(result);
    }

    @Override
    protected void onFailAccessToken(final int responseCode, final String receivedData, final Exception e) {
        // Reached when a token refresh fails; on this path the current auth info is not removed.
        if (mListener != null) {
            mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, receivedData, e));
        }
    }
}
