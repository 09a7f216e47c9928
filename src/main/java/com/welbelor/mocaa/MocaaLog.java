/*
 * Writes debug and error messages to the Android log only after initialize(true), since the flag
 * starts false. Exception messages go to the Android log in debug mode and otherwise to
 * MocaaSDK.writePlatformLog with the EXCEPTION code and the tag as secondary code. The
 * writePlatformLog overloads forward to MocaaSDK, with enum codes passed as their constant names.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.util.Log;

/*package*/ class MocaaLog {
	private static boolean	sUseDebug;
	
	public static void initialize(boolean isUseDebug){
		sUseDebug = isUseDebug;
	}
	
	enum PrimaryCodeType{
		INFO,
		WARNING,
		ERROR,
		EXCEPTION
	}
	
	enum SecondaryCodeType{
		INITIALIZE,
		AUTH,
		BILLING,
		COUPON,
		CONTENT,
		MAINTENANCE,
		UPLOAD
	}
	
	public static void logDebug(String tag, String msg){
		if(sUseDebug){
			Log.d(tag, msg);
		}
		
	}
	
	public static void logError(String tag, String msg){
		if(sUseDebug){
			Log.e(tag, msg);
		}
		
	}
	
	public static void logException(String tag, String msg){
		String param = "";
		// Concatenating onto "" turns a null msg into the text "null" instead of passing null on.
		param+= msg;
		if(sUseDebug){
			Log.e(tag, param);
		} else{
			MocaaSDK.writePlatformLog(null,param,PrimaryCodeType.EXCEPTION.toString(),tag,null);
		}
	}
	
	public static void writeGameLog(String content){
	}
	
	public static void writeGameLog(String content, String primaryCode, String secondaryCode){
	}
	
	public static void writePlatformLog(String content, String primaryCode, String secondaryCode){
		MocaaSDK.writePlatformLog(null,content,primaryCode,secondaryCode,null);
	}
	
	public static void writePlatformLog(String content, PrimaryCodeType primaryCode, SecondaryCodeType secondaryCode){
		MocaaSDK.writePlatformLog(null,content,primaryCode.toString(),secondaryCode.toString(),null);
	}
	
	public static void writePlatformLogWhenTest(String content, PrimaryCodeType primaryCode, SecondaryCodeType secondaryCode){
		MocaaSDKImp mocaa = MocaaSDK.getSdk();
		if(mocaa == null) {
		    return ;
		}
		MocaaConfig cfg = mocaa.getConfig();
		
		// Sends only when the configured server mode is not SERVER_LIVE, compared ignoring case,
		// so "server_live" is skipped as well.
		if(!cfg.getServerMode().equalsIgnoreCase("SERVER_LIVE")) {
			MocaaSDK.writePlatformLog(null,content,primaryCode.toString(),secondaryCode.toString(),null);
		}
	}
	
	public static void writePlatformLogWithBannerInfo(Activity activity,	int bannerGroupCd, String bannerCd, String appTp){
		MocaaSDK.writePlatFormLogByBannerInfo(activity,bannerGroupCd, bannerCd,appTp,null);
	}
}
