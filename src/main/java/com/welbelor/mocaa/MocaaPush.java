/*
 * Registers the device with Google Cloud Messaging and reports the registration id through a
 * PushRegistListener. The constructor creates the GCM client only when Google Play services report
 * SUCCESS. registDevice creates the client lazily otherwise, calls register on a background thread
 * and delivers the outcome on the main thread. getRegistrationId returns the device token stored
 * in the SDK config, not a fresh id from GCM.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.io.IOException;

public class MocaaPush {
	private static final String TAG = "MocaaPush";
	GoogleCloudMessaging gcm;
	
	
	MocaaPush(Activity activity){
		try{
			//구글플레이체크에 체크 오류나면 푸시 사용하지 않기
			if(checkPlayServices(activity)){
				gcm = GoogleCloudMessaging.getInstance(activity);
			}
		}catch(Exception ex){
			MocaaLog.logException(TAG, ex.getLocalizedMessage());
		}
		
	}
	
	public void registDevice(final Activity activity, final MocaaListener.PushRegistListener listener){
		
		
		MocaaSDKImp mocaa = MocaaSDK.getSdk();
		MocaaConfig cfg = mocaa.getConfig();
		
		// Appending "" converts whatever getSenderId returns into the string passed to register.
		final String sender_id = cfg.getSenderId()+"";
		
		new AsyncTask<Void, Void, String>(){
			Exception exception;
			@Override
			protected String doInBackground(Void... params) {
				String regid = "";
				try{
					if(gcm == null){
						gcm = GoogleCloudMessaging.getInstance(activity);
					}
					
					regid = gcm.register(sender_id);
					// An empty id triggers exactly one more register call; a second empty result
					// falls through to onPostExecute.
					if(TextUtils.isEmpty(regid)){
						regid = gcm.register(sender_id);
					}
				}catch(IOException ex){
					this.exception = ex;
				}
				return regid;
			}

			@Override
			protected void onPostExecute(String regid) {
				if(!TextUtils.isEmpty(regid)){
					listener.onResult(MocaaResult.Success, regid);
				}else{
					// Only IOException is caught, so an empty id with no exception means both
					// calls returned empty; that case throws UnknownError on the main thread and
					// the listener is not called.
					if(exception == null){
						throw new UnknownError("Push Registeration Error");
					}
					listener.onResult(MocaaResult.resultFromException(exception), null);
				}
			}
			
		}.execute();
	}
	
	private boolean checkPlayServices(Activity activity){
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if(resultCode == ConnectionResult.SUCCESS){
			return true;
		}
		return false;
	}
	
	public String getRegistrationId(){
		MocaaSDKImp mocaa = MocaaSDK.getSdk();
		MocaaConfig cfg = mocaa.getConfig();
		
		final String registrationId = cfg.getDeviceToken();
		return registrationId;
	}
}
