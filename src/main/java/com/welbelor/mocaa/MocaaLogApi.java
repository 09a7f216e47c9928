package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

/**
 * 로그 API 모음<br>
 * Game 및 Platform 로그<br>
 * 기기정보 로그 전송<br>
 * 
 * @see <pre>{@link MocaaSDK}</pre>
 * @see <pre>{@link LogWriteRequest}</pre>
 * @see <pre>{@link DeviceLogWriteRequest}</pre>
 */
public class MocaaLogApi {
	/**
	 * 게임 로그를 작성한다.<br>
	 * 게임 로그 작성후 {@link LogWriteRequest#doApi()}을 호출하여 로그를 전송한다.<br>
	 * 게임 로그 작성을 위해서는 인증 과정과 초기화 과정이 선행되어야 한다.<br>
	 * 
	 * @param context {@link Activity}
	 * @param logMemo 로그 메모
	 * @param primaryCode 1차 코드
	 * @param secondaryCode 2차 코드
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link LogWriteRequest}
	 * 
	 */
	public static LogWriteRequest makeGameLogRequest(Activity context, String logMemo, String primaryCode, String secondaryCode, MocaaListener.ApiListener re)
	{
		// Builds the request only; nothing is sent until request() is called on the returned object.
		LogWriteRequest req = new LogWriteRequest(LogWriteRequest.eLOG_TYPE.Game, context, logMemo, primaryCode, secondaryCode, re);
		return req;
	}
	
	/**
	 * MOCAA 전반에 걸친 로그를 작성한다.<br>
	 * 로그 작성후 {@link LogWriteRequest#doApi()}을 호출하여 로그를 전송한다.<br>
	 * 
	 * @param context {@link Activity}
	 * @param logMemo 로그 메모
	 * @param primaryCode 1차 코드
	 * @param secondaryCode 2차 코드
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link LogWriteRequest}
	 * 
	 */
	public static LogWriteRequest makePlatformLogRequest(Activity context, String logMemo, String primaryCode, String secondaryCode, MocaaListener.ApiListener re)
	{
		// Same construction as the game log, differing only in the Platform log type.
		LogWriteRequest req = new LogWriteRequest(LogWriteRequest.eLOG_TYPE.Platform, context, logMemo, primaryCode, secondaryCode, re);
		return req;
	}
	
	/**
	 * JSON 형식의 로그 내용으로 Platform 로그를 생성한다.<br>
	 * @param context {@link Activity}
	 * @param bannerObj 로그 내용(JSON)
	 * @param primaryCode 1차 코드
	 * @param secondaryCode 2차 코드
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link LogWriteRequest}
	 * 
	 */
	public static LogWriteRequest makePlatformLogRequest(Activity context, JSONObject bannerObj, String primaryCode, String secondaryCode, MocaaListener.ApiListener re){
		// This overload takes a JSONObject in place of a memo string and still produces a
		// Platform-type request.
		LogWriteRequest req = new LogWriteRequest(LogWriteRequest.eLOG_TYPE.Platform, context, bannerObj, primaryCode, secondaryCode, re);
		return req;
	}
	/**
	 * 단말기의 정보를 수집/전송할 수 있도록 {@link DeviceLogWriteRequest} 객체를 생성한다.
	 * 
	 * @param context {@link Activity}
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link DeviceLogWriteRequest}
	 * 
	 */
	public static DeviceLogWriteRequest makeDeviceLogRequest(Activity context, MocaaListener.ApiListener re)
	{
		// The factory passes only the context and listener; the device details are gathered by the
		// request itself.
		DeviceLogWriteRequest req = new DeviceLogWriteRequest(context, re);
		return req;
	}
	
	/**
	 * 세션 모니터링 요청 생성
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link SessionMonitoringRequest}
	 */
	public static SessionMonitoringRequest makeSessionMonitorRequest(MocaaListener.ApiListener re){
		// Unlike the other factories, this one takes no Activity.
		SessionMonitoringRequest req = new SessionMonitoringRequest(re);
		return req;
	}
	
	/**
	 * Static factories only; not instantiable.
	 */
	private MocaaLogApi(){};
}
