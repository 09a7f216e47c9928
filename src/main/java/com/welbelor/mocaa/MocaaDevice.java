/*
 * Static helpers that gather device details for requests: locale codes, Wi-Fi IPv4 address,
 * timezone, local time, model, OS and app versions, and two identifiers. The UUID is an MD5 hash
 * of ANDROID_ID plus the build serial, computed once and cached in a static field. The advertising
 * ID comes from Google Play services on a background AsyncTask started by initialize, so
 * getAdvertisingId returns "" until that task completes.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @class MocaaDevice
 * @brief 마코용 디바이스 정보 호출.
 */
public class MocaaDevice {
	private static final String TAG = "WZDevice";
	private MocaaDevice() {
	};

	/**
	 * Filled lazily by getUUID and kept for the life of the process.
	 */
	private static String UUID = "";
	/**
	 * "" until onPostExecute runs; afterwards the ID, or null if the lookup failed.
	 */
	private static String AdvertisingId = "";
	
	private static SimpleDateFormat SDF_TIMEZONE = new SimpleDateFormat("Z");
	private static SimpleDateFormat SDF_TIME_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

	/**
	 * requestAdvertisingIdInfo only starts the lookup and returns before the ID is known.
	 */
	static void initialize(Context context){
		String uuid = MocaaDevice.getUUID(context);
		
		requestAdvertisingIdInfo(context);
		
		if(MocaaDevice.UUID.equals(uuid) == false){
			throw new RuntimeException("MocaaDevice can not initialize!");
		}
	}
	private static String convertIpV4Address (int ipAddress) {
		String ip = String.format("%d.%d.%d.%d",
	    (ipAddress & 0xff),
	    (ipAddress >> 8 & 0xff),
	    (ipAddress >> 16 & 0xff),
	    (ipAddress >> 24 & 0xff))
	   ;
		
		return ip;
	}
	
	public static String getCountryCode() {
		// Lowercased, e.g. "KR" becomes "kr"; empty when the default locale has no country.
		return Locale.getDefault().getCountry().toLowerCase();
	}
	
	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage().toLowerCase();
	}
	
	public static String getClientIp (Activity activity) {
		// Stays "" when there is no Wi-Fi manager or no connection info.
		String s = "";
		
		WifiManager wm = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		
		if (wm != null && wm.getConnectionInfo() != null) {
			WifiInfo wi = wm.getConnectionInfo();
			int ipAddressValue = wi.getIpAddress();
			
			s = convertIpV4Address(ipAddressValue);
		}
		
		return s;
	}

	public static final String OSType = "android";

	public static String getOSType() {
		return OSType;
	}
	
	public static String getTimezone() {
		return SDF_TIMEZONE.format(new Date());
	}

	public static String getModelName() {
		return getDeviceName();
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	//로컬스트럭쳐 df값 만들기: yyyy-MM-dd'T'HH:mm:ssZZZZZ
	public static String getLocalTime() {
		String localTime = SDF_TIME_FORMAT_ISO8601.format(new Date());
		return localTime;
	}
	
	/**
	 * UUID 값 생성.
	 * 
	 */
	public static String getUUID(Context context) {
		// Computed only while the cache is empty; every later call reuses it.
		if(TextUtils.isEmpty(UUID)){
			UUID = getUUID4(context);
		}

		return UUID;
	}
	
	public static String getCachedUUID(){
		return UUID;
	}

	private static String getUUID4(Context context) {
		try {
			// The "" + concatenation turns a null ANDROID_ID into the text "null" rather than
			// failing.
			String androidId = ""
					+ android.provider.Settings.Secure.getString(
							context.getContentResolver(),
							android.provider.Settings.Secure.ANDROID_ID);
			
			String osserial = getAndroidBuildSerial();
			
			String inputId = androidId + osserial;

			// change to md5string
			String md5UUID = makeMD5(inputId);

			// MD5 gives 16 bytes, i.e. 32 hex characters, returned uppercase.
			return md5UUID.toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Can't make UUID");
		}
	}
	
	public static String getDeviceToken(){
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		
		return sdk.getConfig().getDeviceToken();
	}
	
	/**
	 * Each byte becomes two lowercase hex digits: (b & 0xff) + 0x100 lies in 256..511, so it
	 * prints as three digits and substring(1) drops the leading 1, keeping any zero pad; e.g. 0x0a
	 * gives "10a", then "0a".
	 */
	private static String makeMD5(String input) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset.
		md.update(input.getBytes());

		byte byteData[] = md.digest();

		// convert the byte to hex format method 1
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			sb.append(Integer
					.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString();
	}
	
	private static String getAndroidBuildSerial(){
		String osserial = "";
		
		try{
			// Any exception is logged and the serial falls back to "".
			osserial =   ""+Build.SERIAL;
		}catch(Exception e){
			Log.e(TAG, e.getLocalizedMessage());
		}
		
		return osserial;
	}

	private static String getDeviceName() {
		String model = Build.MODEL;
		return capitalize(model);
	}

	/**
	 * Only the first character changes: "pixel 5" becomes "Pixel 5"; null or empty gives "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	/**
	 * Reads the package each call and returns "" on failure.
	 */
	public static String getAppVersion(Context context) {
		String version = "";
		try {
		    PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    version = i.versionName;
		} catch(PackageManager.NameNotFoundException e) { }

		return version;
	}
	
	private static void requestAdvertisingIdInfo (Context context) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
		    @Override
		    protected String doInBackground(Void... params) {
		        // A failed lookup leaves idInfo null; the getId call below then throws, is caught,
		        // and advertId stays null.
		        AdvertisingIdClient.Info idInfo = null;
		        try {
		            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
		        } catch (GooglePlayServicesNotAvailableException e) {
		            e.printStackTrace();
		        } catch (GooglePlayServicesRepairableException e) {
		            e.printStackTrace();
		        } catch (Exception e) {

		            e.printStackTrace();
		        }
		        String advertId = null;
		        try{
		            advertId = idInfo.getId();
		        }catch(Exception e){
		            e.printStackTrace();
		        }

		        return advertId;
		    }

		    @Override
		    protected void onPostExecute(String advertId) {
		        // Runs on the main thread after doInBackground finishes, publishing the result to
		        // the static field.
		        AdvertisingId = advertId;
		    }
		};
		task.execute();
	}
	
	public static String getAdvertisingId() {
		return AdvertisingId;
	}
}
