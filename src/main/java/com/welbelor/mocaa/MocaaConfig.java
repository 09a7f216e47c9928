/*
 * Keeps two kinds of settings: a copy of the client-supplied Bundle, checked at construction for
 * five required keys, and a private SharedPreferences file for values saved between runs. The
 * constructor caches the app version name, copies the bundle, validates it, then opens the
 * preference file. Getters for static settings read the copied bundle. Saved tokens, expiry, last
 * login type, Play Games choice and session time are written through setters that commit each
 * change, and read back with "" or 0 defaults when absent.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;

import java.util.ArrayList;

/**
 * @brief Mocaa Client config.
 */
public class MocaaConfig {
	/**
	 * Filled by parseClientConfig with the caller's top-level entries in a fresh Bundle, so keys
	 * the caller later adds or removes do not change it.
	 */
	private Bundle mClientConfig;
	private SharedPreferences mSavedConfig;
    private static final String SAVED_CONFIG_NAME = "WZConfig";
	/**
	 * Static, so every instance shares it and the latest construction overwrites it; getAppVersion
	 * returns that value.
	 */
	private static String sCachedAppVersion;
    
    private void parseClientConfig (Bundle clientConfig) {
    	this.mClientConfig = new Bundle();
    	this.mClientConfig.putAll(clientConfig);
    }
    
    /**
     * Throws on the first required key that is missing, which aborts construction. Keys outside
     * getDefualtKeyNames, such as PUSH_SENDER_ID or MOCAA_REGION, are optional and read back as
     * null or 0.
     */
    private void checkClientConfig() {
    	if (this.mClientConfig == null)
    		throw new RuntimeException("ClientConfig is null!");
    	
    	ArrayList<String> keyNames = getDefualtKeyNames();
    	for (String keyName : keyNames) {
    		if (this.mClientConfig.containsKey(keyName) == false)
    			throw new RuntimeException("해당설정을 찾을 수 없습니다:" + keyName);
    	}
    }
    
    /**
     * Adding a name here makes that key mandatory for every client config, because
     * checkClientConfig rejects bundles without it.
     */
    ArrayList<String> getDefualtKeyNames() {
    	ArrayList<String> keyNames = new ArrayList<String>();
		keyNames.add("CLIENT_ID");
		keyNames.add("CLIENT_SECRET");
		keyNames.add("SERVICE_CODE");
		keyNames.add("SERVER_MODE");
		keyNames.add("STORE_TYPE");
		
		return keyNames;
    }
    
	private void loadSavedConfig(Activity activity) {
		this.mSavedConfig = activity.getSharedPreferences(SAVED_CONFIG_NAME, Context.MODE_PRIVATE);
	}
	    
    /**
     * parseClientConfig must run before checkClientConfig, which reads mClientConfig. The
     * preference file is opened last, so a failed check throws before it is touched; every
     * saved-value accessor needs mSavedConfig set.
     */
    MocaaConfig(Activity activity, Bundle clientConfig) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			sCachedAppVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Stored instead of null so getAppVersion still returns text when the package lookup
			// fails.
			sCachedAppVersion = "invalid app version";
		}
				
		this.parseClientConfig(clientConfig);
		this.checkClientConfig();
		this.loadSavedConfig(activity);
    }
    
    //ClientConfig값을 읽기위한 인터페이스.
    public String getServerMode(){
		return this.mClientConfig.getString("SERVER_MODE");
    }

    public String getClientId(){
		return this.mClientConfig.getString("CLIENT_ID");
    }
        
    public String getClientSecret(){
		return this.mClientConfig.getString("CLIENT_SECRET");
    }
        
    public String getServiceCode(){
		return this.mClientConfig.getString("SERVICE_CODE");
    }   
    
    public String getAppVersion () {
    	return sCachedAppVersion;
    }
    
    //저장되는 값들을 읽기 위해서 제공하는 인터페이스.

    public String getDeviceToken(){
    	// Returns "" when no token has been stored yet.
    	return  this.mSavedConfig.getString(MocaaConst.kDEVICE_TOKEN, "");
    }
    
    public String getSenderId(){
		// Not a required key, so this is null when the client bundle omits it.
		return this.mClientConfig.getString("PUSH_SENDER_ID");
    }
    
    //값들을 저장하기 위해서 제공하는 인터페이스.
    public void setDeviceToken(String deviceToken){
    	SharedPreferences.Editor editor = this.mSavedConfig.edit();

    	editor.putString(MocaaConst.kDEVICE_TOKEN, deviceToken);
    	
    	// commit writes synchronously and returns only after the value is persisted, so a
    	// following getter sees the new token.
    	editor.commit();
    }


    public String getAccessToken(){
    	return this.mSavedConfig.getString(MocaaConst.kACCESS_TOKEN, "");
    }
    
    public void setAccessToken(String accessToken){
    	SharedPreferences.Editor editor = this.mSavedConfig.edit();

    	editor.putString(MocaaConst.kACCESS_TOKEN, accessToken);
    	
    	editor.commit();
    }

    public String getRefreshToken(){
    	return this.mSavedConfig.getString(MocaaConst.kREFRESH_TOKEN, "");
    }
    
    public void setRefreshToken(String refreshToken){
    	SharedPreferences.Editor editor = this.mSavedConfig.edit();

    	editor.putString(MocaaConst.kREFRESH_TOKEN, refreshToken);
    	
    	editor.commit();
    }

    public long getExpireAt(){
    	// 0 means no expiry has been saved.
    	return this.mSavedConfig.getLong(MocaaConst.kEXPIRE_TIME, 0);
    }
    
    public void setExpireAt(long expireTime){
    	SharedPreferences.Editor editor = this.mSavedConfig.edit();

    	editor.putLong(MocaaConst.kEXPIRE_TIME, expireTime);
    	
    	editor.commit();
    }
    
    public LoginProviderType getLastLoginAuthType(){
    	// The stored text comes from toString in setLastLoginAuthType and is turned back into the
    	// type by LoginProviderType.parse; "" is passed when nothing has been saved.
    	String lastLoginAuthType = this.mSavedConfig.getString(MocaaConst.kLAST_LOGIN_AUTH, "");
    	return LoginProviderType.parse(lastLoginAuthType);
    }
    
    public void setLastLoginAuthType(LoginProviderType lastLoginAuthType){
    	SharedPreferences.Editor editor = this.mSavedConfig.edit();

    	editor.putString(MocaaConst.kLAST_LOGIN_AUTH, lastLoginAuthType.toString());
    	
    	editor.commit();
    }
        
    //인증관련 정보 읽기 관닌 인터페이스.
    public String get3rdPartyAuthData(LoginProviderType authType, String keyName) {
    	// Per-provider settings live in a nested bundle keyed by the provider's toString name.
    	Bundle authinfo = mClientConfig.getBundle(authType.toString());
    	return authinfo.getString(keyName);
    }
    
    //스토어관련 정보 읽기 관님 인터페이스.
    public Bundle getStoreInfo(String storeName) {
    	Bundle bundle = this.mClientConfig.getBundle(storeName);
    	// Returns a new Bundle built from the entry, so callers editing it leave the config
    	// unchanged; null when the store has no entry.
    	return (bundle != null) ? new Bundle(bundle) : null;
    }

    public Bundle get3rdPartyAuthInfo(LoginProviderType authType) {
    	Bundle bundle = this.mClientConfig.getBundle(authType.toString());
    	return (bundle != null) ? new Bundle(bundle) : null;
    }
    
    //푸시 수신관련 설정값 읽기.
    public int getPushNotificationWakeUpDurationTime(){
    	// getInt yields 0 when the key is absent.
    	return this.mClientConfig.getInt("PUSH_WAKE_UP_DURATION_TIME");
    }

    //사용하는 스토어 정보를 읽음.
    public String getStoreTypeName() {
    	return mClientConfig.getString("STORE_TYPE");
    }
    
    // MAPI 주소 지역명 
    public String getMapiLocation() {
    	String mapiLocation = mClientConfig.getString("MOCAA_REGION");
    	return mapiLocation;
    }
    
    //ClientConfig전체를 반환.
    Bundle getClientConfig(){
    	// Returns the internal bundle itself, so changes made by the caller alter this config.
    	return this.mClientConfig;
    }
    
  //PlayGameService
    @Deprecated
    void setUsePlayGameService(boolean usePlayGameService){
    	SharedPreferences.Editor editor = this.mSavedConfig.edit();

    	editor.putBoolean(MocaaConst.kUSE_PLAY_GAME_SERVICE, usePlayGameService);
    	
    	editor.commit();
    }
    
    @Deprecated
    boolean usePlayGameService(){
    	// false when the flag was never saved.
    	boolean usePlayGameService = this.mSavedConfig.getBoolean(MocaaConst.kUSE_PLAY_GAME_SERVICE, false);
    	
    	return usePlayGameService;
    }
    
    void setGetPlayGameService(GetPlayGameServiceType resultType){
    	SharedPreferences.Editor editor = this.mSavedConfig.edit();
    	// Stored as the enum's int value; getGetPlayGameService converts it back with parse and
    	// falls back to GetPlayGameServiceType.Null's value when nothing is stored.
    	editor.putInt(MocaaConst.kGET_PLAY_GAME_SERVICE, resultType.toValue());
    	editor.commit();
    }
    
    GetPlayGameServiceType getGetPlayGameService(){
    	int resultValue = this.mSavedConfig.getInt(MocaaConst.kGET_PLAY_GAME_SERVICE, GetPlayGameServiceType.Null.toValue());
    	GetPlayGameServiceType resultType = GetPlayGameServiceType.parse(resultValue);
    	
    	return resultType;
    }
    
	public long getLastSentSessionTime() {
		// 0L means no session time has been recorded.
		return mSavedConfig.getLong(MocaaConst.kLASTSENT_SESSION_TIME, 0L);
	}
	
	public void setLastSentSessionTime(long lastSentSessionTime){
    	SharedPreferences.Editor editor = this.mSavedConfig.edit();

    	editor.putLong(MocaaConst.kLASTSENT_SESSION_TIME, lastSentSessionTime);
    	
    	editor.commit();
    }
}
