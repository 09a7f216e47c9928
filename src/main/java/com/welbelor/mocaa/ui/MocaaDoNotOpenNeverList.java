/*
 * Lazily created single instance of the base list over its own preference file. It keeps the base
 * containsURL, so an added URL stays listed for as long as its key remains.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;

class MocaaDoNotOpenNeverList extends MocaaDoNotOpenList {
	private final static String kNAME_OF_PREFERENCE = "com.welbelor.mocaa.MocaaDoNotOpenNeverList";
	
	private static MocaaDoNotOpenNeverList sInstance; 
	
	public static MocaaDoNotOpenNeverList getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new MocaaDoNotOpenNeverList(activity);
		}
		return sInstance;
	}
	
	private MocaaDoNotOpenNeverList(Activity activity) {
		super(activity, kNAME_OF_PREFERENCE);
	}

}
