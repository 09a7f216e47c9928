package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

/**
 * 푸쉬 관련 MOCAA API 모음<br>
 * 기기등록<br>
 * 기기정보 수정<br>
 * 푸쉬 로그 전송<br>
 * 
 * @see <pre>{@link MocaaSDK}</pre>
 */
public class MocaaPushApi {
	/**
	 * Google Cloud Message 서버에서 받은 pinID와 기기 정보를 등록하기 위해 {@link RegistDeviceRequest}객체를 생성 한다.<br>
	 * 
	 * @param context {@link Activity}
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link RegistDeviceRequest}
	 * 
	 */
	public static RegistDeviceRequest makeRegistDeviceRequest(Activity context, MocaaListener.ApiListener re){
		
		// Like every factory here, this only constructs the request, and the caller must call
		// request() to send it.
		RegistDeviceRequest req = new RegistDeviceRequest(context, re);
		return req;
		
	}
	/**
	 * Google Cloud Message 서버에서 받은 pinID와 기기 정보를 업데이트 하기 위해 {@link UpdateDeviceRequest}객체를 생성 한다.<br>
	 * 
	 * @param context {@link Activity}
	 * @param accountNo 인증을 통해 받은 계정 번호
	 * @param pinId Google Cloud Message서버에서 받은 pinID
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link UpdateDeviceRequest}
	 * 
	 */
	public static UpdateDeviceRequest makeUpdateDeviceRequest(Activity context, int accountNo, String pinId, MocaaListener.ApiListener re){
		
		// The accountNo is the one obtained from authentication, and pinId is the GCM registration
		// id.
		UpdateDeviceRequest req = new UpdateDeviceRequest(context, accountNo, pinId, re);
		return req;
		
	}
	
	/**
	 * 푸쉬 오픈 로그 전송을 위해 {@link OpenLogRequest}객체를 생성 한다.<br>
	 * 
	 * @param context {@link Activity}
	 * @param pushNo 푸쉬 번호. mocaa 서버에서 내려온 message data Value값.
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link OpenLogRequest}
	 * 
	 */
	public static OpenLogRequest makeOpenLogRequest(Activity context, int pushNo, MocaaListener.ApiListener re){
		
		// pushNo is taken from the message data that came with the push.
		OpenLogRequest req = new OpenLogRequest(context, pushNo, re);
		return req;
		
	}
	
	/**
	 * 기기정보를 삭제 하기위해 {@link DeleteDeviceRequest}객체를 생성 한다.<br>
	 * 
	 * @param context {@link Activity}
	 * @param tag 삭제할 기기 정보(IdentifyForAdvertisers)
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link DeleteDeviceRequest}
	 * 
	 */
	public static DeleteDeviceRequest makeDeleteDeviceRequest(Activity context, String tag, MocaaListener.ApiListener re){
		// tag names the advertising identifier to delete.
		DeleteDeviceRequest req = new DeleteDeviceRequest(context, tag, re);
		return req;
	}
	
	/**
	 * {@link #makeDeleteDeviceRequest(Activity, String, MocaaListener.ApiListener)} 과 기능 동일 하지만 파라미터 변경이 있습니다.<br>
	 *
	 * @param context {@link Activity}
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link DeleteDeviceRequest2}
	 * 
	 */
	public static DeleteDeviceRequest2 makeDeleteDeviceRequest2(Activity context, MocaaListener.ApiListener re){
		// Does the same deletion but takes no tag argument; the request object decides what to
		// delete.
		DeleteDeviceRequest2 req = new DeleteDeviceRequest2(context,  re);
		return req;
	}
	/**
	 * 태그정보(IdentifyForAdvertisers)를 등록 하기위해 {@link RegistTagRequest}객체를 생성 한다.<br>
	 *
	 * @param context {@link Activity}
	 * @param tags 태그정보(IdentifyForAdvertisers)
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link RegistTagRequest}
	 * 
	 */
	public static RegistTagRequest makeRegistTagRequest(Activity context, String tags, MocaaListener.ApiListener re){
		
		// The tags string is passed as given, so any format or splitting is up to
		// RegistTagRequest.
		RegistTagRequest req = new RegistTagRequest(context, tags, re);
		return req;
		
	}
	
	/**
	 * 태그정보를 삭제 하기위해 {@link DeleteTagRequest}객체를 생성 한다.<br>
	 *
	 * @param context {@link Activity}
	 * @param tags 태그정보
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link DeleteTagRequest}
	 * 
	 */
	public static DeleteTagRequest makeDeleteTagRequest(Activity context, String tags, MocaaListener.ApiListener re){
		
		// Mirrors makeRegistTagRequest, with the same unchecked tags string.
		DeleteTagRequest req = new DeleteTagRequest(context, tags, re);
		return req;
		
	}
	
	/**
	 * 게임 푸쉬, 밤광고, 커스텀 푸쉬에 대한 설정을 변경 하기 위해 {@link SetPushNotificationRequest}객체를 생성 한다.<br>
	 *
	 * @param context {@link Activity}
	 * @param push 푸쉬사용여부. true면 알림을 받고 false면 알림을 받지 않는다.
	 * @param gamepush 게임 푸쉬사용여부. true면 알림을 받고 false면 알림을 받지 않는다.
	 * @param nightpush 밤광고 푸쉬사용여부. true면 알림을 받고 false면 알림을 받지 않는다.
	 * @param custompush 커스텀 푸쉬사용여부. true면 알림을 받고 false면 알림을 받지 않는다.
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link SetPushNotificationRequest}
	 * 
	 */
	public static SetPushNotificationRequest makeSetPushNotificationRequest(Activity context, boolean push, boolean gamepush, boolean nightpush, boolean custompush, MocaaListener.ApiListener re){
		// The four flags keep their argument order of push, game, night and custom when passed on.
		SetPushNotificationRequest req = new SetPushNotificationRequest(context, push, gamepush, nightpush, custompush, re);
		return req;
	}
	
	/**
	 * 푸쉬 설정을 변경 하기 위해 {@link UpdatePushNotificationRequest}객체를 생성 한다.<br>
	 * 서버에서 받은 인증 키를 이용해야 한다.<br>
	 *
	 * @param context {@link Activity}
	 * @param identykey 서버에서 받은 인증 키.
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link UpdatePushNotificationRequest}
	 * 
	 */
	public static UpdatePushNotificationRequest makeUpdatePushNotificationRequest(Activity context, String identykey, MocaaListener.ApiListener re){
		// The update and get variants both take the identykey issued by the server.
		UpdatePushNotificationRequest req = new UpdatePushNotificationRequest(context, identykey, re);
		return req;
	}
	
	/**
	 * 푸쉬 설정값들을 요청하기 위해{@link GetPushNotificationRequest}객체를 생성 한다.<br>
	 * 서버에서 받은 인증 키를 이용해야 한다.<br>
	 *
	 * @param context {@link Activity}
	 * @param identykey 서버에서 받은 인증 키.
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link GetPushNotificationRequest}
	 * 
	 */
	public static GetPushNotificationRequest makeGetPushNotificationRequest(Activity context, String identykey, MocaaListener.ApiListener re){
		// The key is passed through unchecked.
		GetPushNotificationRequest req = new GetPushNotificationRequest(context, identykey, re);
		return req;
	}
	
	
	/**
	 * Static factories only; not instantiable.
	 */
	private MocaaPushApi(){};
}
