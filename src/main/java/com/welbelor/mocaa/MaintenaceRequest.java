/*
 * Asks the backend API for maintenance information and passes the result to an ApiListener. There
 * is no onPrevApiCall override, so the request starts at the base class's token step.
 * onRequestApiCall then posts the service code, store type, an empty params string and the client
 * ip. onCallCallback wraps the stored HTTP reply into a MocaaApiResult.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class MaintenaceRequest extends MocaaApiRequest {
    private Activity mActivity;
    private MocaaListener.ApiListener mListener;

    public MaintenaceRequest(Activity activity, MocaaListener.ApiListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    @Override
    protected void onRequestApiCall() {
        try {
            String address = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.MAINTENANCE);
            String data = createBody();

            HttpURLConnection connection = MocaaHttpUtils.createConnectionForMAPIApi(address, getSession().getAccessToken());
            MocaaHttpRequest httpRequest = new MocaaHttpRequest();
            httpRequest.request(connection, data, new MocaaHttpRequest.RequestListener() {
                @Override
                public void onRequestResult(int responseCode, String receivedData, Exception e) {
                    // A 401 expires the token and returns to the token step, so a refreshed token
                    // leads back here.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) { // access token expired: fetch a new one
                        MaintenaceRequest.this.getSession().expiredAccessToken();
                        MaintenaceRequest.this.setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // onCallCallback reads these, and setCurrentStatus runs it right after
                        // they are set.
                        mResponseCode = responseCode;
                        mReceivedData = receivedData;
                        mException = e;
                        MaintenaceRequest.this.setCurrentStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });

        } catch (Exception e) {
            // The status stays at APICALL after this report.
            mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));

        }
    }

    private String createBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();

        final MocaaConfig config = sdk.getConfig();

        String serviceCode = config.getServiceCode();
        String client_ip = MocaaDevice.getClientIp(mActivity);
        String storeType = config.getStoreTypeName();

        JSONObject bodyJson = new JSONObject();

        bodyJson.put(MocaaApiParam.service_code, WZParamUtils.toSafeString(serviceCode));
        bodyJson.put(MocaaApiParam.store_type, WZParamUtils.toSafeString(storeType)); // Store별 분기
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
        // No reply fields are checked here; the listener gets the whole result.
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
        mListener.onResult(result);
    }

    @Override
    protected void onFailAccessToken(final int responseCode, final String receivedData, final Exception e) {
        // Called by the base class when a token refresh fails.
        if (mListener != null) {
            mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, receivedData, e));
        }
    }
}
