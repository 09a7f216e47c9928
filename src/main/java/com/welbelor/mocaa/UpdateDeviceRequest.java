/*
 * Sends this device's details, with a game account number and pin id, to the UPDATE_DEVICE
 * endpoint and reports the outcome to an ApiListener. onRequestApiCall builds the body and posts
 * it with the session access token. A 401 expires the token and sets STATUS_NEED_ACCESSTOKEN. Any
 * other response is stored in fields before STATUS_CALLBACK is set, and onCallCallback converts
 * those fields into a MocaaApiResult.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateDeviceRequest extends MocaaApiRequest {
    private Activity mActivity;
    private String mPinId;
    /**
     * Account number and pin id passed by the caller; they are sent together in the nested params
     * object.
     */
    private int mGameAccountNo;

    private int mResponseCode;
    private String mReceivedData;
    private Exception mException;
    private MocaaListener.ApiListener mListener;

    public UpdateDeviceRequest(Activity activity, int gameAccountNo, String pinId, MocaaListener.ApiListener listener) {
        super();

        mActivity = activity;
        mListener = listener;

        mGameAccountNo = gameAccountNo;
        mPinId = pinId;
    }

    @Override
    protected void onRequestApiCall() {
        try {
            String apiURL = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.UPDATE_DEVICE);
            String body = createBody();

            HttpURLConnection connection = MocaaHttpUtils.createConnectionForMAPIApi(apiURL, getSession().getAccessToken());

            MocaaHttpRequest httpRequest = new MocaaHttpRequest();
            httpRequest.request(
                    connection,
                    body,
                    new MocaaHttpRequest.RequestListener() {
                        @Override
                        public void onRequestResult(
                                int responseCode,
                                String receivedData,
                                Exception exception) {
                            // Only a 401 bypasses the listener. The token is expired and the
                            // request is put back to STATUS_NEED_ACCESSTOKEN.
                            if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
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
            // Any exception before or while issuing the request, including a JSONException from
            // createBody, is reported as SDK_INTERNAL_EXCEPTION.
            if (null != mListener) {
                mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    private String createBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig config = sdk.getConfig();
        MocaaPush push = sdk.getPush();

        String serviceCode = config.getServiceCode();
        String uuid = MocaaDevice.getUUID(mActivity);
        String osType = MocaaDevice.getOSType();
        // The device token is MocaaPush's current registration id. No registration is attempted
        // here, so a null id is sent as "".
        String deviceToken = push.getRegistrationId();
        String clientIp = MocaaDevice.getClientIp(mActivity);

        JSONObject paramObj = new JSONObject();
        // game_account_no is a JSON number here, so 1234 is sent as 1234. pin_id is put without
        // toSafeString, so a null pin id removes that key from params.
        paramObj.put("game_account_no", mGameAccountNo);
        paramObj.put("pin_id", mPinId);

        JSONObject root = new JSONObject();
        root.put("service_code", WZParamUtils.toSafeString(serviceCode));
        root.put("uuid", WZParamUtils.toSafeString(uuid));
        // os_type is also put raw. A null value drops the key, while the null-mapped fields send
        // "" instead.
        root.put("os_type", osType);
        root.put("device_token", WZParamUtils.toSafeString(deviceToken));
        root.put("params", paramObj);
        root.put("client_ip", WZParamUtils.toSafeString(clientIp));
        root.put("pns_type", "gcm");

        return root.toString();
    }

    @Override
    protected void onCallCallback() {
        if (null != mListener) {
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
            mListener.onResult(result);
        }
    }

    @Override
    protected void onFailAccessToken(int responseCode, String receiveData, Exception exception) {
        if (mListener != null) {
            mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, receiveData, exception));
        }
    }
}
