/*
 * Sends one game or platform log entry to the MAPI server. The two public constructors take either
 * a plain memo string or a JSON object, and both pass it on to a private constructor. The content
 * field therefore holds a String or a JSONObject and is nested as such under content in the body.
 * onRequestApiCall chooses the endpoint from the log type and posts the body with the session
 * token. On HTTP 401 it expires the token instead of storing a result; any other answer is stored
 * for onCallCallback. The listener is optional throughout.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 게임 및 플랫폼 로그 기록 API 호출 클래스
 */
class LogWriteRequest extends MocaaApiRequest {

	enum eLOG_TYPE {
		Game,
		Platform
	}

	private final eLOG_TYPE mLogType;
	/**
	 * Either a String or a JSONObject; JSONObject.put nests the object as an object and the string
	 * as a text value.
	 */
	private final Object mContent;
	private final String mPrimaryCode;
	private final String mSecondaryCode;
	private MocaaListener.ApiListener mListener;

	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;

	/**
	 * The activity and the listener may both be null.
	 */
	public LogWriteRequest(eLOG_TYPE logType, Activity activity, String memo, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
		// The Object cast selects the private constructor; without it the call would resolve to
		// this same String overload and call itself.
		this(logType, activity, (Object) WZParamUtils.toSafeString(memo), primaryCode, secondaryCode, listener);
	}

	public LogWriteRequest(eLOG_TYPE logType, Activity activity, JSONObject content, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
		// The same cast as above, here keeping the call away from this JSONObject overload.
		this(logType, activity, (Object) content, primaryCode, secondaryCode, listener);
	}

	private LogWriteRequest(eLOG_TYPE logType, Activity activity, Object content, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
		mLogType = logType;
		mContent = content;
		mPrimaryCode = primaryCode;
		mSecondaryCode = secondaryCode;
		mListener = listener;
	}

	@Override
	protected void onRequestApiCall() {

		try {
			// Only Game goes to LOG_GAME; Platform, and also a null type, go to LOG_PLATFORM.
			MocaaApiURL.ApiType apiType = (eLOG_TYPE.Game == mLogType) ? MocaaApiURL.ApiType.LOG_GAME : MocaaApiURL.ApiType.LOG_PLATFORM;
			String apiAddress = MocaaApiURL.getFullRestApiAddress(apiType);
			String body = createBody();

			HttpURLConnection connection = MocaaHttpUtils.createConnectionForMAPIApi(apiAddress, getSession().getAccessToken());

			MocaaHttpRequest request = new MocaaHttpRequest();
			request.request(connection, body, new MocaaHttpRequest.RequestListener() {
				@Override
				public void onRequestResult(int responseCode, String receivedData, Exception exception) {

					if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {	// 세션 토큰을 만료를 의미한다.
						getSession().expiredAccessToken();
						setCurrentStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						// Stored for onCallCallback, which reads these once STATUS_CALLBACK is
						// set.
						mResponseCode = responseCode;
						mReceivedData = receivedData;
						mException = exception;
						setCurrentStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			if (mListener != null) {
				mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}
		}
	}

	private String createBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaConfig config = sdk.getConfig();

		JSONObject json = new JSONObject();
		json.put("service_code", WZParamUtils.toSafeString(config.getServiceCode()));
		json.put("primary_code", WZParamUtils.toSafeString(mPrimaryCode));
		json.put("secondary_code", WZParamUtils.toSafeString(mSecondaryCode));
		json.put("content", mContent);
		// Put as a raw number, unlike the string form the push notification request uses.
		json.put("game_account_no", sdk.getGameAccountNo());
		json.put("pin_id", WZParamUtils.toSafeString(sdk.getCurrentUserPinId()));
		// Uses the cached UUID, so no activity is needed to build the body.
		json.put("uuid", WZParamUtils.toSafeString(MocaaDevice.getCachedUUID()));

		return json.toString();
	}

	@Override
	protected void onCallCallback() {
		// Without a listener the log is still sent; only its result goes unreported.
		if (mListener != null) {
			MocaaApiResult mocaaApiResult = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
			mListener.onResult(mocaaApiResult);
		}
	}

	@Override
	protected void onFailAccessToken(int responseCode, String responseData, Exception e) {
		if (mListener != null) {
			mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseData, e));
		}
	}
}
