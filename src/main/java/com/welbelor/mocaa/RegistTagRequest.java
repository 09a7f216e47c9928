/*
 * Sends a tag registration for this device to the REGIST_TAG endpoint and reports the outcome to
 * an ApiListener. The base MocaaApiRequest drives the steps. onRequestApiCall builds a JSON body
 * from the service code, device UUID, client IP and tag, then posts it with the session access
 * token. The HTTP callback handles the answer in one of two ways: on a 401 it expires the token
 * and sets STATUS_NEED_ACCESSTOKEN; otherwise it stores the response and sets STATUS_CALLBACK, and
 * onCallCallback turns the stored values into a MocaaApiResult.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class RegistTagRequest extends MocaaApiRequest {
    private Activity mActivity;
    /**
     * Sent through toSafeString, so a null tag is registered as "" rather than failing.
     */
    private final String mTag;

    private int mResponseCode;
    private String mReceivedData;
    private Exception mException;
    private MocaaListener.ApiListener mListener;

    public RegistTagRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
        super();

        mActivity = activity;
        mListener = listener;

        mTag = tag;
    }

    @Override
    protected void onRequestApiCall() {
        try {
            String apiURL = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.REGIST_TAG);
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
                            // A 401 is not delivered to the listener. The session token is marked
                            // expired and the request goes back to STATUS_NEED_ACCESSTOKEN, and
                            // the result fields stay unchanged.
                            if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                                getSession().expiredAccessToken();
                                setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                            } else {
                                // Every other code, including error codes and any exception passed
                                // in, is stored before the status change, since onCallCallback
                                // reads only these fields.
                                mResponseCode = responseCode;
                                mReceivedData = receivedData;
                                mException = exception;

                                setCurrentStatus(RequestStatus.STATUS_CALLBACK);
                            }
                        }
                    });

        } catch (Exception e) {
            // Failures while building the URL, body or connection end here as
            // SDK_INTERNAL_EXCEPTION with the caught exception, and no status is set.
            if (null != mListener) {
                mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    private String createBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig config = sdk.getConfig();
        String serviceCode = config.getServiceCode();
        String uuid = MocaaDevice.getUUID(mActivity);
        String clientIp = MocaaDevice.getClientIp(mActivity);

        JSONObject root = new JSONObject();
        // service_code and client_ip go in without toSafeString. JSONObject.put with a null value
        // removes the key, so a null IP is left out of the body instead of being sent as "".
        root.put("service_code", serviceCode);
        root.put("uuid", WZParamUtils.toSafeString(uuid));
        root.put("pns_type", "gcm");
        root.put("tag", WZParamUtils.toSafeString(mTag));
        root.put("client_ip", clientIp);

        return root.toString();
    }

    @Override
    protected void onCallCallback() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
        if (null != mListener) {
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
