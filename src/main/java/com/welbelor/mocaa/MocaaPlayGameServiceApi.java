package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

/**
 * Google Play Game Service 관련 API 모음<br>
 * 구글 플레이게임 서비스 sign-in<br>
 * 구글 플레이게임 서비스 sign-out<br>
 * 
 * @see <pre>{@link
 *      MocaaSDK}</pre>
 * @see <pre>{@link PlayGameSignInRequest}</pre>
 * @see <pre>{@link PlayGameSignOutRequest}</pre>
 */
public class MocaaPlayGameServiceApi {
	/**
	 * Google Play Game Service 접속을 위한 {@link PlayGameSignInRequest} 객체를 생성한다.<br>
	 * Google Play Game Service sign in 후 {@link PlayGameSignInRequest#doApi()} 을 호출하여 요청을 전송한다.<br>
	 * 
	 * @param context {@link Activity}
	 * @param clientId 게임 클라이언트 아이디
	 * @param placeAccount 파트너 사용자 아이디
	 * @param partnerUserToken 파트너 사용자 토큰
	 * @param pid Google Play Game Service 플레이어 아이디
	 * @param authCode 인증 코드
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link PlayGameSignInRequest}
	 * 
	 */
	public static PlayGameSignInRequest makePlayGameSignInRequest(Activity context, String clientId, String placeAccount, String partnerUserToken, String pid, String authCode,
			MocaaListener.ApiListener re)
	{
		// Arguments are passed in declaration order without checks, so null handling is left to
		// PlayGameSignInRequest.
		PlayGameSignInRequest req = new PlayGameSignInRequest(context, clientId, placeAccount, partnerUserToken, pid, authCode, re);
		return req;
	}
	
	/**
	 * Google Play Game Service에서 로그아웃하였을 때을 위한 {@link PlayGameSignOutRequest} 객체를 생성한다.<br>
	 * {@link PlayGameSignOutRequest#doApi()}는 
	 * 게임 클라이언트 아이디와 플레이어 아이디를 전달한다.<br>
	 * 
	 * @param context {@link Activity}
	 * @param clientId 게임 클라이언트 아이디
	 * @param placeAccount 파트너 사용자 아이디
	 * @param pid Google Play Game Service 플레이어 아이디
	 * @param re {@link MocaaListener.ApiListener}
	 * @return {@link PlayGameSignOutRequest}
	 * 
	 */
	public static PlayGameSignOutRequest makePlayGameSignOutRequest(Activity context, String clientId, String placeAccount, String pid, MocaaListener.ApiListener re)
	{
		// Sign-out takes no partner token or auth code, only the client, account and player ids.
		PlayGameSignOutRequest req = new PlayGameSignOutRequest(context, clientId, placeAccount, pid, re);
		return req;
	}
	
	/**
	 * Static factories only; not instantiable.
	 */
	private MocaaPlayGameServiceApi(){};
}
