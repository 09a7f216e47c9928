/*
 * Holds string constants shared across the SDK: package-private preference keys that MocaaConfig
 * reads and writes, public login provider names with matching partner codes, and keys or type
 * codes for push notifications, banners and payment data. The private constructor stops
 * instantiation, so the class only serves as a namespace.
 */
package com.welbelor.mocaa;

/**
 * @brief Mocaa constant value.
 */
public class MocaaConst {
	private MocaaConst(){}
	
	/**
	 * Keys for entries in the saved SharedPreferences file; changing a value makes previously
	 * stored data unreachable under the new key.
	 */
	static final String kUSE_PLAY_GAME_SERVICE = "USE_PLAY_GAME_SERVICE";
	
	static final String kGET_PLAY_GAME_SERVICE = "GET_PLAY_GAME_SERVICE";
	
	static final String kDEVICE_TOKEN = "DEVICE_TOKEN";
	static final String kACCESS_TOKEN = "ACCESS_TOKEN";
	static final String kREFRESH_TOKEN = "REFRESH_TOKEN";
	static final String kEXPIRE_TIME = "EXPIRE_TIME";
	static final String kLAST_LOGIN_AUTH = "LAST_LOGIN_AUTH";
	static final String kPUSH_REGIST = "PUSH_REGIST";
	
	/**
	 * Login provider names, one per supported sign-in method.
	 */
	public static final String kLOGIN_WELBELOR_CBT = "WELBELOR_CBT";
	public static final String kLOGIN_WELBELOR = "WELBELOR";
	public static final String kLOGIN_WELBELOR_GLOBAL = "WELBELOR_GLOBAL";
	public static final String kLOGIN_FACEBOOK = "FACEBOOK";
	public static final String kLOGIN_NAVER = "NAVER";
	public static final String kLOGIN_GOOGLE = "GOOGLE";
	public static final String kLOGIN_TWITTER = "TWITTER";
	public static final String kLOGIN_KAKAO = "KAKAO";
	public static final String kLOGIN_WELBELOR_GUEST = "GUEST";

	/**
	 * Partner codes, one per login provider name above; the link is by naming only, since no
	 * mapping is shown here.
	 */
	public static final String kPARTNER_CODE_WELBELOR_CBT = "PTN000";
	public static final String kPARTNER_CODE_WELBELOR = "PTN001";
	public static final String kPARTNER_CODE_FACEBOOK = "PTN002";
	public static final String kPARTNER_CODE_NAVER = "PTN003";
	public static final String kPARTNER_CODE_GOOGLE = "PTN004";
	public static final String kPARTNER_CODE_TWITTER = "PTN005";
	public static final String kPARTNER_CODE_KAKAOTALK = "PTN006";
	public static final String kPARTNER_CODE_WELBELOR_GUEST = "PTN007";
	public static final String kPARTNER_CODE_WELBELOR_GLOBAL = "PTN008";
	
	/**
	 * Key for the extra bundle carried with a push notification.
	 */
	public static final String kPUSH_NOTIFICATION_EXTRA_BUNDLE = "WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE";
	
	//푸시 알림 서비스 타입
	public static final String kPNS_TYPE_ANDROID = "gcm";
	
	//배너 타입
	public static final String kBANNER_TYPE_IMAGE = "BNT001";
	public static final String kBANNER_TYPE_HTML = "BNT002";
	
	//배너 이벤트 타입
	public static final String kBANNER_EVENT_TYPE_VIEW = "view";
	public static final String kBANNER_EVENT_TYPE_CLOSE = "close";
	public static final String kBANNER_EVENT_TYPE_LINK = "link";
	
	//결제 정보 가격 값 키.
	public static final String kKEY_PRICE = "PRICE";
	//통화 코드 키.
	public static final String kCURRENCY_CODE = "CURRENCY_CODE";
	
	/**
	 * Preference key for the last sent session time; unlike the other values, the stored key text
	 * keeps the k prefix.
	 */
	public static final String kLASTSENT_SESSION_TIME = "kLASTSENT_SESSION_TIME";
}
