/*
 * Variant of the base list whose entries expire: a URL counts as contained only up to 24 hours
 * (86,400,000 ms) after it was added, and a check after that removes its key. Example: added at
 * time t, a check at t plus 23 hours returns true, while a check at t plus 25 hours returns false
 * and deletes the entry. At exactly 24 hours the entry still counts.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.SharedPreferences;

class MocaaDoNotOpenTodayList extends MocaaDoNotOpenList {
	private final static String kNAME_OF_PREFERENCE = "com.welbelor.mocaa.MocaaDoNotOpenTodayList";
	
	private static MocaaDoNotOpenTodayList sInstance; 

	private static long kDURATION_MILLISECONDS = 24*60*60*1000;
	
	public static MocaaDoNotOpenTodayList getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new MocaaDoNotOpenTodayList(activity);
		}
		return sInstance;
	}
	
	private MocaaDoNotOpenTodayList(Activity activity) {
		super(activity, kNAME_OF_PREFERENCE);
	}
	
	@Override
	public boolean containsURL(String urlAddress) {
		boolean contains = false;
		if (mPreferences.contains(urlAddress)) {
			long firstAccessTime = mPreferences.getLong(urlAddress, 0);
			long curTime = System.currentTimeMillis();
			long validTime = firstAccessTime + kDURATION_MILLISECONDS;
			if (curTime > validTime) {
				SharedPreferences.Editor edit = mPreferences.edit();
				edit.remove(urlAddress);
				edit.commit();
			}
			else {
				contains = true;
			}
		}
		return contains;
	}
}
