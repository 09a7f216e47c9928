/*
 * Exposes a static facade over one shared MocaaSDKImp instance: initialize creates it, the
 * Activity lifecycle hooks forward to it, and onDestroy stops its session monitoring and discards
 * it. Most public calls fetch that instance through getSdk and delegate to it, some after checking
 * parameters locally and answering the listener with a parameter error without reaching the
 * instance. Only the lifecycle hooks, onNewIntent and the log writers check for a missing
 * instance; the other calls rely on initialize having run first. The class also builds the web
 * view header map and a banner log body from config and device values.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener.ApiListener;
import com.welbelor.mocaa.result.MocaaListener.CouponListener;
import com.welbelor.mocaa.result.MocaaListener.ForceConsumeAllProductsListener;
import com.welbelor.mocaa.result.MocaaListener.InitializeListener;
import com.welbelor.mocaa.result.MocaaListener.LoginApiListener;
import com.welbelor.mocaa.result.MocaaListener.PopupListener;
import com.welbelor.mocaa.result.MocaaListener.PurchaseListener;
import com.welbelor.mocaa.result.MocaaListener.SetBillingStoreListener;
import com.welbelor.mocaa.result.MocaaListener.UnconsumedListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaSDK {
	/**
	 * Header names used only as keys of the map that getWebViewHeader returns.
	 */
	private static final String kHEADER_KEY_UUID = "X-WELBELOR-UUID";
	private static final String kHEADER_KEY_PIN_ID = "X-WELBELOR-PinId";
	private static final String kHEADER_KEY_SERVICE_CODE = "X-WELBELOR-ServiceCode";
	private static final String kHEADER_KEY_AUTHORIZATION = "X-WELBELOR-Authorization";
	private static final String kHEADER_KEY_GAME_ACCOUNT_NO = "X-WELBELOR-GameAccountNo";
	private static final String kHEADER_KEY_STORE_TYPE = "X-WELBELOR-StoreType";
	
    public static final String SDK_VERSION = "3.1.2";

    /**
     * Passed to MocaaSDKImp.showPopup to pick which popup each show method below opens.
     */
    enum POPUP_TYPE { NOTICE, EVENT, CS, FAQ, COUPON, BANNER, POSTBOX }

    /**
     * The single instance used by every delegating method; initialize replaces it and removeSdk
     * clears it.
     */
    private static MocaaSDKImp sSdkInstance;
    static MocaaSDKImp getSdk() { return sSdkInstance; }
    /**
     * Stops session monitoring before dropping the reference, and expects an instance to exist,
     * which is why initialize and onDestroy check getSdk first.
     */
    static void removeSdk() { sSdkInstance.stopSessionMonitoring(); sSdkInstance = null; }
    
    /* init */
    public static void initialize(Activity activity, Bundle clientConfig, InitializeListener listener) {
        // Re-initializing tears down the previous instance first, so a replaced instance does not
        // keep monitoring its session alongside the new one.
        if(MocaaSDK.getSdk() != null) MocaaSDK.removeSdk();
        sSdkInstance = new MocaaSDKImp();
        sSdkInstance.initialize(activity, clientConfig, listener);
    }
    
    /**
     * These forwarders do nothing before initialize or after onDestroy, so they can be called from
     * every Activity callback unconditionally.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    	MocaaSDKImp imp = MocaaSDK.getSdk();
    	if (imp != null)
    	{
    		imp.onActivityResult(activity, requestCode, resultCode, data);
    	}
    }

    public static void onStart(Activity activity) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        if (imp != null) imp.onStart(activity);
    }

    public static void onStop(Activity activity) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        if (imp != null) imp.onStop(activity);
    }

    public static void onDestroy(Activity activity) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        if (imp != null) {
            // The instance is removed after its own onDestroy runs, so any further SDK call needs
            // a fresh initialize.
            imp.onDestroy(activity);
            MocaaSDK.removeSdk();
        }
    }

    /* register */
    public static void registDevice(Activity activity, ApiListener listener) {
        // Requires initialize first: the instance is used without a null check here, as in most
        // delegating methods below.
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.registerDevice(activity, listener);
    }

    static void updatePushDevice(Activity activity, int gameAccountNo, String pinId, ApiListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.updatePushDevice(activity, gameAccountNo, pinId, listener);
    }

    /**
     * Once initialized, reporting of the push open is left to the instance. Before that, the push
     * number is cached in this activity's private preferences under "push_no" and the listener is
     * not called.
     */
    public static void onNewIntent(Activity activity, Intent intent, ApiListener listener) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();

        if(sdk != null) {
            sdk.reportPushOpenLog(activity, intent, listener);
        } else {
            /* no SDK yet: cache push_no in the activity preferences */
            Bundle bundleExtra = intent.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE");
            // getInt returns 0 for an absent key, so a missing push_no and an explicit 0 are both
            // treated as no push info and reported as SDK_PUSH_NO_PUSHINFO.
            if(bundleExtra == null || bundleExtra.getInt("push_no") == 0) {
                if(listener != null) listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NO_PUSHINFO));
            } else {
                int pushNo = bundleExtra.getInt("push_no");
                SharedPreferences sharedPreferences = activity.getPreferences(Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("push_no", pushNo);
                // commit writes synchronously, so the cached value is persisted before onNewIntent
                // returns.
                editor.commit();
            }
        }
    }

    public static void deleteDevice(Activity activity, ApiListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.deleteDevice(activity, listener);
    }

    /* push */
    public static void registTag(Activity activity, String tag, ApiListener listener) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.registTag(activity, tag, listener);
    }

    public static void deleteTag(Activity activity, String tag, ApiListener listener) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.deleteTag(activity, tag, listener);
    }

    public static void setPushNotification(Activity activity, boolean pushAllow, boolean gamePushAllow, boolean nightPushAllow, boolean customPushAllow, ApiListener listener){
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.setPushNotification(activity, pushAllow, gamePushAllow, nightPushAllow, customPushAllow, listener);
    }

    public static void updatePushNotification(Activity activity, String pushKey, ApiListener listener){
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.updatePushNotification(activity, pushKey, listener);
    }

    public static void getPushNotification(Activity activity, String pushKey, ApiListener listener){
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.getPushNotification(activity, pushKey, listener);
    }

    /* login */
    @SuppressWarnings("deprecation")
    public static LoginProviderType getLastLoginProvider () {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        // Reads the provider stored in the instance's config rather than asking any login service.
        LoginProviderType type = imp.getConfig().getLastLoginAuthType();
        return type;
    }

    @SuppressWarnings("deprecation")
    public static void persistLogin (Activity activity, LoginApiListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.persistLogin(activity, listener);
    }

    public static void login(Activity activity, LoginProviderType providerType, LoginApiListener listener) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.login(activity, providerType, listener);
    }

    public static void getAccountInfo(Activity activity, int gameAccountNo , ApiListener listener) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.requestUserInfo(activity, gameAccountNo, listener);
    }

    public static void logout(Activity activity, int gameAccountNo, ApiListener listener) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.logout(activity, gameAccountNo, listener);
    }

    public static void dissconnect(Activity activity, int gameAccountNo, ApiListener listener) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.disconnect(activity, gameAccountNo, listener);
    }

    public static void changePartner(Activity activity, LoginProviderType changeProviderType , LoginApiListener listener) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.changePartner(activity, changeProviderType, listener);
    }

    /* store */
    public static void setBillingStore(Activity activity, String storeType) {
    	
        // This overload sets the store type straight on the billing manager, with no empty check
        // and no callback; the overload below validates and reports through its listener.
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.getBillingManager().setStoreType(activity, storeType);
    }
    
    public static void setBillingStore(Activity activity, String storeType, SetBillingStoreListener listener) {
    	
    	// A null or empty store type is answered at once with SDK_PARAMETER_ERROR; the listener
    	// must be non-null here.
    	if(TextUtils.isEmpty(storeType)){
        	listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_PARAMETER_ERROR));
        	return;
        }
    	
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.setBillingStore(activity, storeType, listener);
    }

    public static void getBillingProducts(Activity activity, ApiListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.queryBillingProducts(activity, listener);
    }

    public static void purchaseProduct(Activity activity,
                                       String productId,
                                       String transactionId,
                                       String developerPayload,
                                       PurchaseListener listener) {
        // The checks run in order and report only the first failure: with both productId and
        // transactionId empty, the listener gets only the productId message. developerPayload is
        // not checked and may be empty.
        if (TextUtils.isEmpty(productId)) {
            listener.onResult(MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, MocaaError.SDK_PARAMETER_ERROR, "ProductId can not be null or empty."));
        } else if (TextUtils.isEmpty(transactionId)) {
            listener.onResult(MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, MocaaError.SDK_PARAMETER_ERROR, "TransactionId can not be null or empty."));
        } else {
            MocaaSDKImp imp = MocaaSDK.getSdk();
            imp.purchaseProduct(activity, productId, transactionId, developerPayload, listener);
        }
    }

    public static void unconsumedProducts(Activity activity, UnconsumedListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.unconsumedProducts(activity, listener);
    }

    public static void consumedProduct(Activity activity,
									MocaaBillingResult result, PurchaseListener listener) {
    	
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.consumedProduct(activity, result, listener);
        
    }
    
    public static void forceConsumeAllProducts(Activity activity, ForceConsumeAllProductsListener listener){
    	
    	MocaaSDKImp imp = MocaaSDK.getSdk();
      	imp.forceConsumeAllProducts(activity, listener);
      	
    }
    
    public static void showNotice(Activity activity , PopupListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.showPopup(MocaaSDK.POPUP_TYPE.NOTICE,activity, listener);
    }

    public static void showEvent(Activity activity , PopupListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.showPopup(MocaaSDK.POPUP_TYPE.EVENT,activity, listener);
    }

    public static void showEventWithOpenOptions(Activity activity , boolean showAlwaysCheckBox, boolean showTodayCheckBox, PopupListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.showPopupWithOpenOptions(MocaaSDK.POPUP_TYPE.EVENT, activity, showAlwaysCheckBox, showTodayCheckBox, listener);
    }

    public static void showCS(Activity activity , PopupListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.showPopup(MocaaSDK.POPUP_TYPE.CS,activity, listener);
    }

    public static void showFAQ(Activity activity , PopupListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.showPopup(MocaaSDK.POPUP_TYPE.FAQ,activity, listener);
    }

    public static void showBanner(Activity activity , PopupListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.showPopup(MocaaSDK.POPUP_TYPE.BANNER,activity, listener);
    }

    public static void showCoupon(Activity activity , int nonce, CouponListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        // The nonce is passed through unchanged; coupons use their own popup call rather than
        // showPopup.
        imp.showCouponPopup(activity, nonce, listener);
    }

    public static void checkMaintenance(Activity activity, ApiListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.checkMaintenance(activity,listener);
    }

    public static void showPostBox(Activity activity , PopupListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        imp.showPopup(MocaaSDK.POPUP_TYPE.POSTBOX,activity, listener);
    }

    public static void writeGameLog(Activity activity, String content, String primaryCode, String secondaryCode, ApiListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        // Before initialize this call does nothing and the listener is never invoked.
        if(imp != null) imp.writeGameLog(activity, content, primaryCode, secondaryCode, listener);
    }

    static void writePlatformLog(Activity activity, String content, String primaryCode, String secondaryCode, ApiListener listener) {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        if(imp != null) imp.writePlatformLog(activity, content, primaryCode, secondaryCode, listener);
    }

    @SuppressWarnings("deprecation")
    public static void writePlatFormLogByBannerInfo(Activity activity, int bannerId, String bannerCode, String eventType, ApiListener listener){
        // Builds a JSON log body from the config, device and current user, passing each text value
        // through WZParamUtils.toSafeString. Without an instance or a config, nothing is sent and
        // the listener is not called.
        try{
            MocaaSDKImp sdk = MocaaSDK.getSdk();
            if(sdk != null){
                MocaaConfig config = sdk.getConfig();
                if(config != null){
                    JSONObject body = new JSONObject();
                    body.put("store_type", WZParamUtils.toSafeString(config.getStoreTypeName()));
                    body.put("banner_id", bannerId);
                    body.put("banner_code", WZParamUtils.toSafeString(bannerCode));
                    body.put("event_type", WZParamUtils.toSafeString(eventType));
                    body.put("country", WZParamUtils.toSafeString(MocaaDevice.getCountryCode()));
                    body.put("language", WZParamUtils.toSafeString(MocaaDevice.getLanguageCode()));
                    body.put("os_type", WZParamUtils.toSafeString(MocaaDevice.getOSType()));
                    body.put("device_model", WZParamUtils.toSafeString(MocaaDevice.getModelName()));
                    body.put("local_time", WZParamUtils.toSafeString(MocaaDevice.getLocalTime()));
                    body.put("time_zone", WZParamUtils.toSafeString(MocaaDevice.getTimezone()));
                    body.put("os_version", WZParamUtils.toSafeString(MocaaDevice.getOSVersion()));
                    body.put("app_version", WZParamUtils.toSafeString(MocaaDevice.getAppVersion(activity)));
                    body.put("sdk_version", WZParamUtils.toSafeString(MocaaSDK.SDK_VERSION));
                    body.put("uuid", WZParamUtils.toSafeString(MocaaDevice.getCachedUUID()));
                    body.put("pin_id", WZParamUtils.toSafeString(sdk.getCurrentUserPinId()));
                    // Stored as a number, unlike the text fields above.
                    body.put("game_account_no", sdk.getGameAccountNo());

                    // Uses the instance's JSONObject overload of writePlatformLog, with both codes
                    // set to "1001", rather than the String-content method above.
                    sdk.writePlatformLog(activity, body, "1001", "1001", listener);
                }
            }
        } catch(JSONException e) {
        } catch(Exception e) {
        }
    }

    /**
     * Passes the base64 text through unchanged; any decoding or validation is left to the
     * instance.
     */
    public static void uploadBinary(Activity activity, String fileSource, String base64Data, ApiListener listener){
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.uploadBinary(activity, fileSource, base64Data, listener);
    }

    public static void setPushNotificationWakeUpDurationTime(int wakeUpDurationTime) {
        // Goes straight to GcmIntentService, so it works whether or not initialize has run.
        GcmIntentService.setPushWakeUpDurationTime(wakeUpDurationTime);
    }
    
    /**
     * Builds a fresh map on each call. A NullPointerException while filling it is logged and the
     * headers added so far are returned; with no instance, the first put throws and the map comes
     * back empty.
     */
    public static Map<String, String> getWebViewHeader() {
    	MocaaSDKImp sdk =  MocaaSDK.getSdk();
    	Map<String, String> httpHeaderMap = new HashMap<String, String>();
    	
    	try {    		
    		httpHeaderMap.put(kHEADER_KEY_SERVICE_CODE, sdk.getConfig().getServiceCode());
    		httpHeaderMap.put(kHEADER_KEY_PIN_ID, sdk.getCurrentUserPinId() + "");
    		httpHeaderMap.put(kHEADER_KEY_UUID, MocaaDevice.getCachedUUID());
    		
    		// The access token is sent in Bearer form, read from the config at call time, so a
    		// refreshed token shows up on the next call.
    		String authorizationValue = "Bearer " + sdk.getConfig().getAccessToken();
    		httpHeaderMap.put(kHEADER_KEY_AUTHORIZATION, authorizationValue);
    		
    		// An account number of 0 means none and becomes an empty string; either way the value
    		// is encrypted with MapiEncrypt and then URL-encoded, so 1234 goes out as the encoded
    		// ciphertext of "1234".
    		String gameAccountNoStr = (sdk.getGameAccountNo() != 0) ? Integer.toString(sdk.getGameAccountNo()) : "";
    		String encodedGameAccountNoStr = MocaaSecHelper.encodeURL(MocaaSecHelper.MapiEncrypt(gameAccountNoStr));
    		httpHeaderMap.put(kHEADER_KEY_GAME_ACCOUNT_NO, encodedGameAccountNoStr);
    		
    		httpHeaderMap.put(kHEADER_KEY_STORE_TYPE, sdk.getConfig().getStoreTypeName() + "");
    		
    	} catch(NullPointerException e) {
            MocaaLog.logError("Mocaa", e.getLocalizedMessage());
        }
    	
    	return httpHeaderMap;
    }

    static boolean isServerAlphaMode(){
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig config = sdk.getConfig();

        // Requires an initialized instance whose server mode is non-null; the match against
        // "SERVER_ALPHA" is exact and case-sensitive.
        return (config.getServerMode().equals("SERVER_ALPHA"));
    }
    
	/* Play Game Service */
	public static void connectPlayGameService(Activity activity, ApiListener listener) {
		
		MocaaSDKImp sdk = MocaaSDK.getSdk();
        // The Play Games methods from here on only delegate to the instance and need initialize
        // first.
        sdk.connectPlayGameService(activity, listener);
        
	}
	
	public static void disconnectPlayGameService(Activity activity, ApiListener listener) {
		
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		sdk.disconnectPlayGameService(activity, listener);
        
	}
	
	public static boolean isConnectedPlayGameService() {
		
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		return sdk.isConnectedPlayGameService();
	}

	@Deprecated
	public static boolean usePlayGameService(Activity activity) {
		
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		// Reads the flag from the instance's config.
		boolean usePlayGameService = sdk.getConfig().usePlayGameService();

		return usePlayGameService;
	}
	
	public static GoogleApiClient getGoogleApiClient() {
		
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		// Returns the client held by the instance, which exists only as far as the instance has
		// set it up.
		return sdk.getPGSGoogleApiClient();
		
	}

	public static GetPlayGameServiceType getPlayGameService(Activity activity) {

		MocaaSDKImp sdk = MocaaSDK.getSdk();
		return sdk.getConfig().getGetPlayGameService();
	}

	/* get Mocaa Platform Constants */
	public static JSONObject getPolicyUrl(String languageCode) {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		// The policy URLs come back as a JSONObject keyed inside the instance; the language code
		// is passed through unchanged.
		return sdk.getPolicyUrl(languageCode);
	}

	/* Mocaa Device Function */
	public static String getADID() {
		// The device helpers call MocaaDevice statics directly and do not touch the instance, so
		// they can be used before initialize.
		return MocaaDevice.getAdvertisingId();
	}

	public static String getUUID() {
		return MocaaDevice.getCachedUUID();
	}

	public static String getLanguageCode() {
		return MocaaDevice.getLanguageCode();
	}

	public static String getCountryCode() {
		return MocaaDevice.getCountryCode();
	}

	/* Google Play Game Service */
	public static void displayAchievements(Activity activity) {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		// Opening achievements needs the Activity; unlock and increment below take only the
		// achievement id.
		sdk.displayAchievements(activity);
	}

	public static void unlockAchievement(String achievementId) {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		sdk.unlockAchievement(achievementId);
	}

	public static void incrementAchievement(String achievementId, int unlockSteps) {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		sdk.incrementAchievement(achievementId, unlockSteps);
	}

	public static void displayLeaderboard(Activity activity, String leaderboardId) {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		sdk.displayLeaderboard(activity, leaderboardId);
	}

	public static void submitLeaderboardScore(String leaderboardId, long score) {
		// The score is a long and the leaderboard id is passed unchanged to the instance.
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		sdk.submitLeaderboardScore(leaderboardId, score);
	}
}
