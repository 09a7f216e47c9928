/*
 * Static factories that each build a request object bound to the given Activity and listener; the
 * private constructor keeps the class from being instantiated.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class MocaaContentApi {
	private MocaaContentApi (){
	}
	
	public static NoticeRequest makeNoticeRequest(Activity activity, MocaaListener.ApiListener apiListener) {
		return new NoticeRequest(activity, apiListener);
	}
	
	public static BannerRequest makeBannerRequest(Activity activity, MocaaListener.ApiListener apiListener) {
		return new BannerRequest(activity, apiListener);
	}
	
	public static MaintenaceRequest makeMaintenanceRequest(Activity activity, MocaaListener.ApiListener apiListener) {
		return new MaintenaceRequest(activity, apiListener);
	}
}
