/*
 * Keeps a set of URLs as keys in a private SharedPreferences file, each mapped to the time it was
 * added. containsURL checks only whether the key is present. addURL commits the entry, then calls
 * removeOldUrls, a hook that subclasses may override.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class MocaaDoNotOpenList {

	protected SharedPreferences mPreferences;
	
	MocaaDoNotOpenList(Activity activity, String nameOfPreference) {
		mPreferences = activity.getSharedPreferences(nameOfPreference, Context.MODE_PRIVATE);
	}
	
	public boolean containsURL(String urlAddress) {
		return mPreferences.contains(urlAddress);
	}
	
	public void addURL(String urlAddress) {
		SharedPreferences.Editor edit = mPreferences.edit();
		long curTime = System.currentTimeMillis();
		edit.putLong(urlAddress, curTime);
		edit.commit();
		
		removeOldUrls();
	}

	protected void removeOldUrls() {
		
	}
}
