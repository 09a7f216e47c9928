/*
 * Fetches the backend's record for a game account and passes the result to an ApiListener. It has
 * no pre-step and starts at the base class's token check. It then posts the service code, the
 * account number, an empty params string and the client ip, and hands the stored HTTP reply to the
 * listener. It also overrides onRequestOverAccessToken, so a run of 401 replies still ends with a
 * listener call.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class MeRequest extends MocaaApiRequest {
    private Activity mActivity;
    private MocaaListener.ApiListener mListener;
    private int mGameAccountNo;

    public MeRequest(Activity activity, int game_account_no, MocaaListener.ApiListener listener) {
        mActivity = activity;
        mListener = listener;
        mGameAccountNo = game_account_no;
    }

    @Override
    protected void onRequestApiCall() {
        try {
            String address = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.ME);
            String data = createBody();

            HttpURLConnection connection = MocaaHttpUtils.createConnectionForMAPIApi(address, getSession().getAccessToken());
            MocaaHttpRequest httpRequest = new MocaaHttpRequest();
            httpRequest.request(connection, data, new MocaaHttpRequest.RequestListener() {
                @Override
                public void onRequestResult(int responseCode, String receivedData, Exception e) {
                    // A 401 expires the session token and returns to the token step for a refresh
                    // and a retry.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) { // access token expired: fetch a new one
                        MeRequest.this.getSession().expiredAccessToken();
                        MeRequest.this.setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // Set before the status change, because onCallCallback runs at once and
                        // reads them.
                        mResponseCode = responseCode;
                        mReceivedData = receivedData;
                        mException = e;
                        MeRequest.this.setCurrentStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });

        } catch (Exception e) {
            // The listener gets SDK_INTERNAL_EXCEPTION, and the status stays at APICALL.
            mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));

        }
    }

    private String createBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();

        final MocaaConfig config = sdk.getConfig();

        String serviceCode = config.getServiceCode();
        int game_account_no = mGameAccountNo;
        String client_ip = MocaaDevice.getClientIp(mActivity);

        JSONObject bodyJson = new JSONObject();

        bodyJson.put(MocaaApiParam.service_code, WZParamUtils.toSafeString(serviceCode));
        // Unlike the logout body, this body carries no store_type.
        bodyJson.put(MocaaApiParam.game_account_no, game_account_no);
        bodyJson.put(MocaaApiParam.params, "");
        bodyJson.put(MocaaApiParam.client_ip, WZParamUtils.toSafeString(client_ip));

        return bodyJson.toString();
    }


    private String mReceivedData;
    private int    mResponseCode;
    private Exception mException;


    @Override
    protected void onCallCallback() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
        mListener.onResult(result);
    }

    @Override
    protected void onFailAccessToken(final int responseCode, final String receivedData, final Exception e) {
        if (mListener != null) {
            mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, receivedData, e));
        }
    }

    /**
     * The base class calls this when the token is invalid and its refresh counter is above 2.
     * Example: the token is valid at the start, every call answers 401, and the session reports
     * the token invalid after each one. Three refreshes raise the counter to 3, so the fourth 401
     * lands here and is reported as 401 with no data.
     */
    @Override
    protected void onRequestOverAccessToken() {
        onFailAccessToken(HttpURLConnection.HTTP_UNAUTHORIZED, null, null);
    }
}
