/*
 * Uploads a Base64-encoded file to the UPLOAD_BINARY endpoint and reports the server's answer to
 * an ApiListener. onRequestApiCall builds one JSON body holding the file name, the Base64 text,
 * the service code as container and the client IP. It posts that body with the session access
 * token. A 401 expires the token and sets STATUS_NEED_ACCESSTOKEN; any other response is stored
 * before STATUS_CALLBACK is set, and onCallCallback builds the result from it.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 파일 업로드용 요청 클래스
 */
class UploadRequest extends MocaaApiRequest {
	private Activity mActivity;
	/**
	 * The whole encoded file is held as one string and placed in the JSON body. The body's
	 * toString then produces a second string at least that long, so memory use grows with file
	 * size.
	 */
	private String mBinaryBase64;
	private String mUploadFileName;

	private int mResponseCode;
	private String mReceivedData;
	private Exception mException;
	private MocaaListener.ApiListener mListener;

	/**
	 * 생성자 함수
	 * @param activity 업로드를 요청한 액티비티
	 * @param uploadFileName 업로드 파일 이름
	 * @param binaryBase64 바이너리를 Base64 인코딩한 문자열
	 * @param listener 요청의 결과를 받을 수 있는 핸들러 객체
	 */
	public UploadRequest(Activity activity, String uploadFileName, String binaryBase64, MocaaListener.ApiListener listener) {
		super();

		mActivity = activity;
		mListener = listener;
		
		mBinaryBase64 = binaryBase64;
		mUploadFileName = uploadFileName;
	}
	
	@Override
	protected void onRequestApiCall() {
		try {
			String apiURL = MocaaApiURL.getFullRestApiAddress(MocaaApiURL.ApiType.UPLOAD_BINARY);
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
							if(HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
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
		}
		catch(Exception e) {
			// Exceptions while building the body or connection are reported as
			// SDK_INTERNAL_EXCEPTION, and the status is not changed here.
			mListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}
	
	private String createBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaConfig config = sdk.getConfig();
		String serviceCode = config.getServiceCode();
		String clientIp = MocaaDevice.getClientIp(mActivity);
		
		JSONObject root = new JSONObject();
		// The service code is sent under the key container. A null file name or null data is sent
		// as "" rather than rejected.
		root.put("container",		WZParamUtils.toSafeString(serviceCode));
		root.put("file_name", 		WZParamUtils.toSafeString(mUploadFileName));
		root.put("data", 			WZParamUtils.toSafeString(mBinaryBase64));
		root.put("client_ip", 		WZParamUtils.toSafeString(clientIp));
		return root.toString();

	}
	
	@Override
	protected void onCallCallback() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(mResponseCode, mReceivedData, mException);
		mListener.onResult(result);
	}

	@Override
	protected void onFailAccessToken(int responseCode, String receiveData, Exception exception) {
		if (mListener != null) {
			mListener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, receiveData, exception));
		}
	}
}
