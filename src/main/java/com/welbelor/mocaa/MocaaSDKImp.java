/*
 * Holds the SDK's runtime state and routes the host app's calls to request builders, auth
 * providers, billing and a Google Play Games connection. initialize builds config, session, push
 * and billing, then sends a start request whose response fills the client config Bundle and the
 * game URLs. Device registration and the caller's listener follow that response. The Activity
 * lifecycle methods forward to every live component, and onStart and onStop start and cancel a
 * background task that sends session monitor requests. Login keeps one current auth provider, and
 * a partner change holds a second provider until it is swapped in or cleaned up. initialize must
 * run first, because most methods read mConfig or mBillingManager, which stay null before it and
 * after onDestroy.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.GoogleApiClient;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.HostActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mocaa SDK
 */
public class MocaaSDKImp {
    private static final String TAG = MocaaSDKImp.class.getName();

    /**
     * Created in initialize and used there to register the device token; onDestroy nulls it.
     */
    private MocaaPush mPush;
    /**
     * Provider for the logged-in partner. login replaces it, and removeCurrentAuthInfo and
     * onDestroy release it; it also gates onActivityResult, so no provider gets results while it
     * is null.
     */
    private MocaaAuthProvider mCurrentAuth;
    /**
     * Exists only during a partner change. While it is non-null it receives activity results in
     * place of mCurrentAuth.
     */
    private MocaaAuthProvider mTempAuthForChangePartner;
    /**
     * Null before initialize and after onDestroy; the session monitoring loop ends when it finds
     * no config.
     */
    private MocaaConfig mConfig;
    /**
     * Starts with ten empty strings, so every popup reports no URL until a start response with a
     * "url" object replaces the whole holder.
     */
    private GameUrlInfos mGameUrlInfos = new GameUrlInfos("", "", "", "", "", "", "", "", "", "");
    private MocaaSession mSession;
    private MocaaBillingManager mBillingManager;
    /**
     * Set by initialize and onStart and cleared by onStop and onDestroy; the start callback checks
     * it before starting session monitoring.
     */
    private boolean mIsActivityStarted = false;
    /**
     * Reset to an empty string by removeCurrentAuthInfo.
     */
    private String mUserPinId = "";
    /**
     * Reset to 0 by removeCurrentAuthInfo and written into the purchase log JSON.
     */
    private int mGameAccountNo = 0;
    /**
     * Null until connectPlayGameService; achievement and leaderboard calls only log while it is
     * null.
     */
    private MocaaGooglePlayGameConnection mPlayGameConnection;

    /**
     * A monitor request is sent when at least this many milliseconds have passed since the
     * config's last sent session time. The loop checks every 5000 ms, so if the last send was 12 s
     * ago the check skips, and the next check, at 17 s, sends.
     */
    private final static long SESSION_MONITORING_DURATION = (1000 * 15); // 15 seconds
    /**
     * The running monitor task, or null. Reads and writes happen under synchronized(this) in start
     * and stop.
     */
    private SessionMonitoringTask mSessionMonitoringTask;

    /**
     * SDK initialize without parameter.
     */
    MocaaSDKImp() {
    }

    /**
     * Get SDK config.
     * @return MocaaConfig
     */
    public MocaaConfig getConfig() {
        return mConfig;
    }

    /**
     * Get SDK session.
     * @return MocaaSession
     */
    MocaaSession getSession() {
        return mSession;
    }

    /**
     * Get SDK push.
     * @return MocaaPush
     */
    MocaaPush getPush() {
        return mPush;
    }

    /**
     * Get Current Auth Provider
     * @return MocaaAuthProvider
     */
    MocaaAuthProvider getCurrentAuth() {
        return mCurrentAuth;
    }

    /**
     * Get Current Billing Manager
     * @return MocaaBillingManager
     */
    MocaaBillingManager getBillingManager() {
        return mBillingManager;
    }

    /**
     * Get Current User's PinId.
     * @return User's PinId
     */
    String getCurrentUserPinId() {
        return mUserPinId;
    }

    /**
     * Set Current user's PinId
     * @param pinId User's Pin Id.
     */
    void setCurrentUserPinId(String pinId) {
        mUserPinId = pinId;
    }

    /**
     * Get Game Account No.
     * @return Game Account Number.
     */
    int getGameAccountNo() {
        return mGameAccountNo;
    }

    /**
     * Set Game Account No.
     * @param gameAccountNo Game Account Number.
     */
    void setGameAccountNo(int gameAccountNo) {
        mGameAccountNo = gameAccountNo;
    }

    /**
     * SDK initialize with parameters.
     * @param activity   - Activity
     * @param clientConfig - App's confing use for service.
     * @param listener  - initialize callback listener
     */
    public void initialize(final Activity activity, Bundle clientConfig, final MocaaListener.InitializeListener listener) {
        // Only exceptions thrown synchronously during setup reach the catch below; failures inside
        // the later asynchronous callbacks are not caught here.
        try {
            MocaaDevice.initialize(activity);

            /** SDK Config **/
            mConfig = new MocaaConfig(activity, clientConfig);

            /** SDK Session **/
            mSession = new MocaaSession(activity, this);

            /** SDK Push **/
            mPush = new MocaaPush(activity);

            // getIdentifier returns 0 when the app defines no string resource with this name, so
            // the Facebook SDK is initialized only for apps that declare facebook_app_id.
            final int facebookAppResourceId = activity.getResources()
                    .getIdentifier("facebook_app_id", "string", activity.getPackageName());
            if (facebookAppResourceId != 0) {
                FacebookSdk.sdkInitialize(activity.getApplicationContext());
            }

            // The literal is the receiver of equals, so a null server mode gives false. Every mode
            // other than exactly "SERVER_LIVE" turns debug logging on.
            boolean isLiveMode = "SERVER_LIVE".equals(mConfig.getServerMode());

            /** Logger initialize **/
            MocaaLog.initialize(!isLiveMode);

            /** Billing Setting **/
            mBillingManager = new MocaaBillingManager(this);
            // The billing manager was given this instance at construction, so it can reach the
            // SDK's config and log methods.
            mBillingManager.initialize(activity);

            final int wakeUpDurationTime = mConfig.getPushNotificationWakeUpDurationTime();
            // The wake-up duration goes through a static setter, so it applies to the service
            // class as a whole rather than to this instance.
            GcmIntentService.setPushWakeUpDurationTime(wakeUpDurationTime);

            // Reports a push open log when the launch intent carries push extras or a push number
            // was stored; a null listener means a missing number is ignored silently.
            checkIntentForPushnotification(activity);

            // The host initializes the SDK from its running activity; onStop clears this.
            mIsActivityStarted = true;

            // Device registration waits for the start (notice) request to finish. The caller's
            // listener fires only after registration reports back, so it receives the start result
            // even when the push token fails. Session monitoring starts right after the start
            // result, without waiting for registration, unless the activity has stopped meanwhile.
            requestStart(activity, new MocaaListener.InitializeListener() {
                @Override
                public void onResult(final MocaaResult startResult, final boolean isOpenState, final String maintainMessage) {
                    mPush.registDevice(activity, new MocaaListener.PushRegistListener() {
                        @Override
                        public void onResult(MocaaResult result, String token) {
                            // The token is stored only on success with a non-empty token; on
                            // failure the config keeps whatever token it had.
                            if (result.isSuccess() && !TextUtils.isEmpty(token)) {
                                mConfig.setDeviceToken(token);
                            }
                            // Gets the start result, the maintenance flag and the message captured
                            // from the start callback, whatever the registration outcome was.
                            listener.onResult(startResult, isOpenState, maintainMessage);
                            // Sent after the caller's listener has returned, with no listener of
                            // its own.
                            requestDeviceLog(activity);
                        }
                    });

                    //////////////////////////////////////////////////////////////////
                    // Start session Monitoring
                    if (mIsActivityStarted) {
                        // startSessionMonitoring cancels any task already running first, so a task
                        // started earlier by onStart is replaced rather than doubled.
                        startSessionMonitoring();
                    }
                }
            });

        } catch (Exception e) {
            // Reports the exception as the result, with the open state false and no message.
            listener.onResult(MocaaResult.resultFromException(e), false, null);
        }
    }

    /**
     * Uses the intent that launched the activity. A null listener means a missing push number
     * produces no callback.
     */
    void checkIntentForPushnotification(Activity activity) {
        final Intent intent = activity.getIntent();
        reportPushOpenLog(activity, intent, null);
    }

    /**
     * Same as registerDevice; the listener gets the API result.
     */
    void autoRegisitDevice(Activity activity, MocaaListener.ApiListener listener) {
        registerDevice(activity, listener);
    }


    /**
     * Every non-null component receives the same request code and result. The temporary
     * partner-change provider takes precedence over the current one, but only while a current
     * provider exists.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mCurrentAuth != null) {
            if (mTempAuthForChangePartner == null) {
                mCurrentAuth.onActivityResult(activity, requestCode, resultCode, data);
            } else {
                mTempAuthForChangePartner.onActivityResult(activity, requestCode, resultCode, data);
            }
        }

        if (mBillingManager != null) {
            mBillingManager.onActivityResult(activity, requestCode, resultCode, data);
        }

        if (mPlayGameConnection != null) {
            mPlayGameConnection.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Resets the badge count for this activity's class to 0, marks the activity started and
     * restarts monitoring, so each onStart leaves exactly one task running.
     */
    void onStart(Activity activity) {
        if (mCurrentAuth != null) {
            mCurrentAuth.onStart(activity);
        }

        if (mTempAuthForChangePartner != null) {
            mTempAuthForChangePartner.onStart(activity);
        }

        if (mPlayGameConnection != null) {
            mPlayGameConnection.onStart(activity);
        }

        MocaaUtils.updateBadge(activity, activity.getClass().getName(), 0);
        mIsActivityStarted = true;

        startSessionMonitoring();
    }

    /**
     * Forwards onStop to every live component, then clears the started flag and cancels
     * monitoring. Monitoring resumes at the next onStart.
     */
    void onStop(Activity activity) {
        if (mCurrentAuth != null) {
            mCurrentAuth.onStop(activity);
        }

        if (mTempAuthForChangePartner != null) {
            mTempAuthForChangePartner.onStop(activity);
        }

        if (mPlayGameConnection != null) {
            mPlayGameConnection.onStop(activity);
        }

        // no check this activity is top activity
        mIsActivityStarted = false;

        stopSessionMonitoring();
    }

    /**
     * After this, methods that read the config, push or billing manager need a new initialize.
     * Game URLs, the PIN and the account number are kept, as noted below.
     */
    void onDestroy(Activity activity) {
        if (mCurrentAuth != null) {
            mCurrentAuth.release();
        }
        if (mTempAuthForChangePartner != null) {
            mTempAuthForChangePartner.release();
        }
        if (mBillingManager != null) {
            mBillingManager.onDestroy(activity);
        }
        if (mPlayGameConnection != null) {
            mPlayGameConnection.release();
        }

        // mGameUrlInfos, the user PIN and the account number are not cleared here. The release
        // calls run before the nulling, and each component is released at most once per call.
        mCurrentAuth = null;
        mTempAuthForChangePartner = null;
        mSession = null;
        mConfig = null;
        mPush = null;
        mBillingManager = null;
        // A running monitor task is not cancelled here. Its loop returns when MocaaSDK.getSdk()
        // gives null or an SDK whose config is null.
        mIsActivityStarted = false;
        mPlayGameConnection = null;
    }

    void registerDevice(Activity activity, MocaaListener.ApiListener listener) {
        // Builds the request and sends it at once; the result arrives through the listener.
        MocaaPushApi.makeRegistDeviceRequest(activity, listener).request();
    }

    void updatePushDevice(Activity activity, int gameAccountNo, String pinId, MocaaListener.ApiListener listener) {
        MocaaPushApi.makeUpdateDeviceRequest(activity, gameAccountNo, pinId, listener).request();
    }

    /**
     * Takes the push number from the intent's push bundle if it is non-zero. Otherwise it takes
     * the number stored in this activity's private preferences. When both are zero it reports
     * SDK_PUSH_NO_PUSHINFO and returns without sending a request or resetting the badge.
     */
    void reportPushOpenLog(Activity activity, Intent intent, MocaaListener.ApiListener listener) {
        final Bundle bundle = intent.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE");
        final int pushNo;
        // Bundle.getInt returns 0 for a missing key, so 0 means "no push". For example, a bundle
        // without push_no falls through to the stored value.
        if (bundle != null && bundle.getInt("push_no") != 0) {
            pushNo = bundle.getInt("push_no");
        } else {
            // Activity.getPreferences uses a file named after this activity's class, so only
            // values saved under that class are seen.
            final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            pushNo = prefs.getInt("push_no", 0);
            if (pushNo == 0) {
                if (listener != null) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NO_PUSHINFO));
                }
                return;
            } else {
                // The stored number is set back to 0 with a synchronous commit before the request
                // goes out. Each stored number is reported at most once, even if the request then
                // fails.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("push_no", 0);
                editor.commit();
            }
        }
        // The listener may be null here, as when called from checkIntentForPushnotification.
        MocaaPushApi.makeOpenLogRequest(activity, pushNo, listener).request();

        // remove badge count
        MocaaUtils.updateBadge(activity, activity.getClass().getName(), 0);
    }

    void deleteDevice(Activity activity, MocaaListener.ApiListener listener) {
        MocaaPushApi.makeDeleteDeviceRequest2(activity, listener).request();
    }

    void registTag(Activity activity, String tag, MocaaListener.ApiListener listener) {
        MocaaPushApi.makeRegistTagRequest(activity, tag, listener).request();
    }

    void deleteTag(Activity activity, String tag, MocaaListener.ApiListener listener) {
        MocaaPushApi.makeDeleteTagRequest(activity, tag, listener).request();
    }

    /**
     * Create Push Notification Setting
     *
     * @param pushAllow                 Push permit flag
     * @param gamePushAllow             Game push permit flag
     * @param nightPushAllow            Night push permit flag
     * @param customPushAllow           Custom push permit flag
     * @param listener                  MocaaApiListener
     */
    void setPushNotification(Activity activity, boolean pushAllow, boolean gamePushAllow, boolean nightPushAllow, boolean customPushAllow, MocaaListener.ApiListener listener) {
        MocaaPushApi.makeSetPushNotificationRequest(activity, pushAllow, gamePushAllow, nightPushAllow, customPushAllow, listener).request();
    }

    /**
     * Update Push Notification Setting
     *
     * @param identityKey               Identity Key for PartnerCode
     * @param listener                  MocaaApiListener
     */
    void updatePushNotification(Activity activity, String identityKey, MocaaListener.ApiListener listener) {
        MocaaPushApi.makeUpdatePushNotificationRequest(activity, identityKey, listener).request();
    }

    /**
     * Get Push Notification Setting
     *
     * @param identityKey               Identity Key for PartnerCode
     * @param listener                  MocaaApiListener
     */
    void getPushNotification(Activity activity, String identityKey, MocaaListener.ApiListener listener) {
        MocaaPushApi.makeGetPushNotificationRequest(activity, identityKey, listener).request();
    }

    /**
     * Logs in again with the provider type last saved in the config. NULL means there was no
     * earlier login or removeCurrentAuthInfo(true) cleared it, and the listener then gets
     * SDK_3RDPARTY_AUTH_NO_AUTOLOGIN with null identifiers.
     */
    void persistLogin(Activity activity, MocaaListener.LoginApiListener listener) {
        final MocaaConfig config = getConfig();
        final LoginProviderType currentAuthType = config.getLastLoginAuthType();

        if (LoginProviderType.NULL == currentAuthType) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN), null, null);
        } else {
            login(activity, currentAuthType, listener);
        }
    }

    /**
     * Always starts from a fresh provider. The current one is released and nulled, any pending
     * partner-change provider is released, and the factory creates one for authType.
     */
    void login(Activity activity, LoginProviderType authType, MocaaListener.LoginApiListener listener) {
        if (mCurrentAuth != null) {
            mCurrentAuth.release();
            mCurrentAuth = null;
        }

        cleanupTempAuthProvider();

        if (mCurrentAuth == null) {
            mCurrentAuth = MocaaAuthFactory.createAuth(activity, authType);
        }

        // The login request receives the new provider and reports the outcome through the
        // listener.
        MocaaUserApi.makeLoginRequest(activity, mCurrentAuth, listener).request();
    }

    void logout(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        MocaaUserApi.makeLogoutRequest(activity, gameAccountNo, listener).request();
    }

    void requestUserInfo(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        MocaaUserApi.makeMeRequest(activity, gameAccountNo, listener).request();
    }

    void disconnect(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        MocaaUserApi.makeDisconnectRequest(activity, gameAccountNo, listener).request();
    }

    void removeCurrentAuthInfo() {
        // Also clears the saved login type, so a later persistLogin fails with the no-autologin
        // error.
        removeCurrentAuthInfo(true);
    }

    /**
     * Releases the current provider and resets the PIN to an empty string and the account number
     * to 0. With false, the saved login type survives, so persistLogin can log in again with the
     * same provider type.
     */
    void removeCurrentAuthInfo(boolean clearLastLoginInfo) {
        if (clearLastLoginInfo) {
            mConfig.setLastLoginAuthType(LoginProviderType.NULL);
        }

        if (mCurrentAuth != null) {
            mCurrentAuth.release();
            mCurrentAuth = null;
        }

        setCurrentUserPinId("");
        setGameAccountNo(0);
    }

    /**
     * Needs an existing provider and a different target type. Both failure cases report
     * SDK_3RDPARTY_AUTH_FAILED with empty strings and create no provider.
     */
    void changePartner(Activity activity, LoginProviderType authType, MocaaListener.LoginApiListener listener) {
        if (mCurrentAuth == null) {
            // Current auth data does not exsit request Me() first.
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), "", "");
        } else if (mCurrentAuth.getAuthType() == authType) {
            // Same partner can not change. ErrorCode return.
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), "", "");
        } else {
            // Releases any earlier partner-change provider, so at most one exists at a time.
            cleanupTempAuthProvider();
            mTempAuthForChangePartner = MocaaAuthFactory.createAuth(activity, authType);
            // Both providers go to the request. The new one stays separate from mCurrentAuth until
            // swapAuthProviderWithTempAuth or cleanupTempAuthProvider runs.
            MocaaUserApi.makeChangePartnerRequest(activity, mCurrentAuth, mTempAuthForChangePartner, listener).request();
        }
    }

    /**
     * The swap happens only when both providers exist. The old current provider is released.
     */
    void swapAuthProviderWithTempAuth() {
        // If only the temporary provider exists, it stays where it is, and onActivityResult
        // delivers nothing because it checks mCurrentAuth first.
        if (mCurrentAuth != null && mTempAuthForChangePartner != null) {
            mCurrentAuth.release();
            mCurrentAuth = mTempAuthForChangePartner;
            mTempAuthForChangePartner = null;
        }
    }

    /**
     * Releases before nulling, so the released provider is no longer reachable from this instance.
     */
    void cleanupTempAuthProvider() {
        if (mTempAuthForChangePartner != null) {
            mTempAuthForChangePartner.release();
            mTempAuthForChangePartner = null;
        }
    }

    void setBillingStore(final Activity activity, final String storeType, final MocaaListener.SetBillingStoreListener listener) {
        // Requires initialize to have run; the billing manager is null before it and after
        // onDestroy.
        getBillingManager().setStoreType(activity, storeType, listener);
    }

    void queryBillingProducts(Activity activity, MocaaListener.ApiListener listener) {
        MocaaBillingApi.makeProductQueryRequest(activity, listener).request();
    }

    void purchaseProduct(Activity activity, String productId, String transactionId, String developerPayload, MocaaListener.PurchaseListener listener) {
        // All four billing calls forward to the billing manager and share initialize as a
        // precondition.
        mBillingManager.purchaseItem(activity, productId, transactionId, developerPayload, listener);
    }

    void unconsumedProducts(Activity activity, MocaaListener.UnconsumedListener listener) {
        mBillingManager.unconsumedItems(activity, listener);
    }

    void consumedProduct(Activity activity, MocaaBillingResult billingResult, MocaaListener.PurchaseListener listener) {
        mBillingManager.consumedItem(activity, billingResult, listener);
    }

    void forceConsumeAllProducts(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener) {
        mBillingManager.forceConsumeAllItems(activity, listener);
    }

    void writeGameLog(Activity activity, String content, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
        // Game log and platform log requests are sent at once and report through the listener,
        // which may be null.
        MocaaLogApi.makeGameLogRequest(activity, content, primaryCode, secondaryCode, listener).request();
    }

    void writePlatformLog(Activity activity, String content, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
        MocaaLogApi.makePlatformLogRequest(activity, content, primaryCode, secondaryCode, listener).request();
    }

    void writePlatformLog(Activity activity, JSONObject contentJson, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
        // JSON overload, used by the purchase and force-consume logs below.
        MocaaLogApi.makePlatformLogRequest(activity, contentJson, primaryCode, secondaryCode, listener).request();
    }

    /**
     * Result code 1 means the request itself succeeded. Only a return_code of 1 in the body leads
     * to parsing config, URLs and maintenance. With any other return_code the listener still gets
     * Success, with maintenance closed and a null message, and nothing is updated.
     */
    void requestStart(final Activity activity, final MocaaListener.InitializeListener initListener) {
        MocaaContentApi.makeNoticeRequest(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                if (result.getResultCode() == 1) {
                    boolean isMaintenanceOpen = false;
                    String maintenanceMessage = null;

                    // optInt returns 0 when return_code is missing, so a body without it counts as
                    // not accepted.
                    final int returnCode = result.getResponse().optInt("return_code");
                    if (returnCode == 1) {
                        final JSONObject response = result.getResponse();

                        // The exception comes back as a value instead of being thrown. Parsers
                        // that ran before the failing one have already written into the client
                        // config.
                        final JSONException jsonException = parseConfigAndSave(response);
                        if (jsonException != null) {
                            // On a parse error the URLs and maintenance state are left as they
                            // were and no success is reported.
                            initListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_PARSE_ERROR), false, null);
                            return;
                        } else {
                            // Without a "url" object mGameUrlInfos keeps its empty URLs, or its
                            // value from an earlier start.
                            final JSONObject urls = response.optJSONObject("url");
                            if (urls != null) {
                                // optString returns an empty string for a missing key, and every
                                // popup treats an empty URL as unavailable.
                                final String noticeUrl = urls.optString("notice_url");
                                final String eventUrl = urls.optString("event_url");
                                final String csUrl = urls.optString("cs_url");
                                final String faqUrl = urls.optString("faq_url");
                                final String couponUrl = urls.optString("coupon_url");
                                final String postUrl = urls.optString("post_url");

                                // Policy URLs are nested by language under "ko" and "en". Each one
                                // defaults to an empty string when its object is absent.
                                final JSONObject servicePolicyUrlJson = urls.optJSONObject("service_policy_url");
                                String servicePolicyUrl_Ko = "";
                                String servicePolicyUrl_En = "";
                                if(servicePolicyUrlJson != null) {
                                    servicePolicyUrl_Ko = servicePolicyUrlJson.optString("ko");
                                    servicePolicyUrl_En = servicePolicyUrlJson.optString("en");
                                }

                                final JSONObject privacyPolicyUrlJson = urls.optJSONObject("privacy_policy_url");
                                String privacyPolicyUrl_Ko = "";
                                String privacyPolicyUrl_En = "";
                                if(privacyPolicyUrlJson != null) {
                                    privacyPolicyUrl_Ko = privacyPolicyUrlJson.optString("ko");
                                    privacyPolicyUrl_En = privacyPolicyUrlJson.optString("en");
                                }

                                // The holder is replaced as a whole, so URLs from an earlier
                                // response never mix with new ones.
                                mGameUrlInfos = new GameUrlInfos(noticeUrl, eventUrl, csUrl, faqUrl, couponUrl, postUrl,
                                        servicePolicyUrl_Ko, privacyPolicyUrl_Ko, servicePolicyUrl_En, privacyPolicyUrl_En);
                            }

                            // Without a maintenance object the open flag stays false and the
                            // message null. optBoolean also gives false for a missing is_open.
                            final JSONObject maintenance = response.optJSONObject("maintenance");
                            if (maintenance != null) {
                                isMaintenanceOpen = maintenance.optBoolean("is_open");
                                maintenanceMessage = maintenance.optString("message");
                            }
                        }
                    }

                    // Reached for every successful request, including bodies whose return_code was
                    // not 1.
                    initListener.onResult(MocaaResult.Success, isMaintenanceOpen, maintenanceMessage);

                } else {
                    // Builds the error from the request's result code and description; the open
                    // state is false and the message null.
                    initListener.onResult(MocaaResult.resultFromError(result.getResultCode(), result.getErrorDescription()), false, null);
                }
            }
        }).request();
    }

    void requestBanner(final Activity activity, final MocaaListener.PopupListener listener) {
        MocaaContentApi.makeBannerRequest(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                if (result.getResultCode() == 1) {
                    final JSONObject response = result.getResponse();
                    // total_count only decides whether to parse. The number of entries read comes
                    // from the items array length.
                    final int total_count = response.optInt("total_count");

                    if (total_count > 0) {
                        JSONArray items = response.optJSONArray("items");

                        final ArrayList<MocaaBannerInfo> bannerInfoList = new ArrayList<MocaaBannerInfo>();
                        for (int i = 0; i < items.length(); i++) {
                            final JSONObject bannerInfo = items.optJSONObject(i);
                            // Array entries that are not JSON objects are skipped; missing fields
                            // fall back to 0, false or empty strings.
                            if (bannerInfo != null) {
                                final int bannerId = bannerInfo.optInt("banner_id");
                                final String bannerCode = bannerInfo.optString("banner_code");
                                final String bannerType = bannerInfo.optString("banner_type");
                                final String bannerName = bannerInfo.optString("banner_name");
                                final String content = bannerInfo.optString("content");
                                final String link = bannerInfo.optString("link");
                                final boolean isCloseCheckbox = bannerInfo.optBoolean("is_close_checkbox");
                                final int priority = bannerInfo.optInt("priority");

                                // Start and end dates are both set to the time of parsing; no date
                                // field is read from the item.
                                final Date sDate = new Date();
                                final Date eDate = new Date();

                                final MocaaBannerInfo bi = new MocaaBannerInfo(bannerId, bannerCode, bannerType, bannerName, content,
                                        link, sDate, eDate, isCloseCheckbox, priority);

                                bannerInfoList.add(bi);
                            }
                        }

                        // Orders banners by priority from high to low; equal priorities keep the
                        // server's order.
                        Collections.sort(bannerInfoList, new Comparator<MocaaBannerInfo>() {
                            @Override
                            public int compare(MocaaBannerInfo o1, MocaaBannerInfo o2) {
                                // Returning 1 when o1 has the lower priority puts higher
                                // priorities first. For example, priorities [1, 3, 2] sort to [3,
                                // 2, 1].
                                if (o1.getPriority() < o2.getPriority()) {
                                    return 1;
                                } else if (o1.getPriority() == o2.getPriority()) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            }
                        });

                        // Opens the banner view even when every entry was skipped and the list is
                        // empty.
                        showBannerPopup(activity, bannerInfoList, listener);
                    } else {
                        // no banner message.
                        listener.onClosed();
                    }
                } else {
                    // failed request banner
                    listener.onClosed();
                }
            }
        }).request();
    }

    /**
     * Opens HostActivity in popup mode. The listener goes through HostActivity's static setter,
     * and the intent carries only the view type, URL and frame and open flags.
     */
    private void showSimplePopup(Activity activity, MocaaListener.PopupListener listener,
                                 String url, boolean topFrame, boolean bottomFrame,
                                 boolean doNotOpenAgain, boolean doNotOpenToday, boolean useOpenTop) {
        if (!TextUtils.isEmpty(url)) {
            HostActivity.setPopupListener(listener);
            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_POPUP);
            intent.putExtra("kKEY_URL", url);
            intent.putExtra("kKEY_USE_TOP_FRAME", topFrame);
            intent.putExtra("kKEY_USE_BOTTOM_FRAME", bottomFrame);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", doNotOpenAgain);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", doNotOpenToday);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useOpenTop);

            activity.startActivity(intent);
        } else {
            // An empty or null URL shows nothing and calls onClosed at once; a null listener is
            // tolerated on this path.
            if (listener != null) {
                listener.onClosed();
            }
        }
    }

    /**
     * Uses the coupon URL from the last start response. An empty URL gives the listener
     * SDK_NOT_AVAILABLE_URL, so the listener must not be null here.
     */
    void showCouponPopup(final Activity activity, int couponNonce, MocaaListener.CouponListener listener) {
        if (!TextUtils.isEmpty(mGameUrlInfos.CouponUrl)) {
            HostActivity.setCouponListener(listener);

            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_COUPON);
            intent.putExtra("kKEY_URL", mGameUrlInfos.CouponUrl);
            intent.putExtra("kKEY_COUPON_NONCE", couponNonce);

            activity.startActivity(intent);
        } else {
            listener.onResult(MocaaCouponResult.resultFromErrorCode(MocaaError.SDK_NOT_AVAILABLE_URL));
        }
    }

    /**
     * Each banner's Bundle is put under its banner name as the extra key, and the names array
     * lists those keys in sorted order. Two banners with the same name leave only the later
     * Bundle, while the name appears twice in the array.
     */
    private void showBannerPopup(Activity activity, List<MocaaBannerInfo> bannerInfoList, MocaaListener.PopupListener listener) {
        HostActivity.setPopupListener(listener);

        Intent intent = new Intent(activity, HostActivity.class);
        intent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_BANNER);

        final ArrayList<String> bannerNameList = new ArrayList<String>();
        for (MocaaBannerInfo item : bannerInfoList) {
            final Bundle b = item.toBundle();
            bannerNameList.add(item.getBannerName());
            intent.putExtra(item.getBannerName(), b);
        }
        // toArray keeps the list order, so the names array follows the priority order from the
        // sort.
        final String[] names = bannerNameList.toArray(new String[bannerNameList.size()]);
        intent.putExtra("kKEY_BANNERNAMES", names);

        activity.startActivity(intent);
    }

    void showPopup(MocaaSDK.POPUP_TYPE popupType, Activity activity, MocaaListener.PopupListener listener) {
        // Both open options are false.
        showPopupWithOpenOptions(popupType, activity, false, false, listener);
    }

    /**
     * Chooses the URL and frame flags for each type. NOTICE, CS, FAQ and POSTBOX use the top frame
     * with scroll-to-top; EVENT uses only the bottom frame. BANNER fetches from the server and
     * ignores the open options.
     */
    void showPopupWithOpenOptions(MocaaSDK.POPUP_TYPE popupType, Activity activity, boolean useOpenAlways, boolean useOpenToday, MocaaListener.PopupListener listener) {
        switch (popupType) {
            case NOTICE:
                showSimplePopup(activity, listener, mGameUrlInfos.NoticeUrl, true, false, useOpenAlways, useOpenToday, true);
                break;
            case EVENT:
                showSimplePopup(activity, listener, mGameUrlInfos.EventUrl, false, true, useOpenAlways, useOpenToday, false);
                break;
            case CS:
                showSimplePopup(activity, listener, mGameUrlInfos.CSUrl, true, false, useOpenAlways, useOpenToday, true);
                break;
            case FAQ:
                showSimplePopup(activity, listener, mGameUrlInfos.FAQUrl, true, false, useOpenAlways, useOpenToday, true);
                break;
            case BANNER:
                requestBanner(activity, listener);
                break;
            case POSTBOX:
                showSimplePopup(activity, listener, mGameUrlInfos.PostUrl, true, false, useOpenAlways, useOpenToday, true);
                break;
            case COUPON:
                // Coupons go through showCouponPopup, which needs a nonce, so this path rejects
                // them.
                throw new IllegalArgumentException();
        }
    }

    void checkMaintenance(Activity activity, MocaaListener.ApiListener listener) {
        MocaaContentApi.makeMaintenanceRequest(activity, listener).request();
    }

    void uploadBinary(Activity activity, String fileName, String binaryFormat, MocaaListener.ApiListener listener) {
        MocaaFileApi.makeUploadBinaryRequest(activity, fileName, binaryFormat, listener).request();
    }

    boolean isMainActivityStated() {
        // Same flag that gates session monitoring after initialize.
        return mIsActivityStarted;
    }
    ///////////////////////////////////////////////////////////
    // Private Internal Methods
    ///////////////////////////////////////////////////////////
    private JSONException parseConfigAndSave(JSONObject jsonResponse) {
        // Stays null when all six parsers finish.
        JSONException jsonException = null;
        try {
            parsePlayGameServiceFromResponse(jsonResponse);
            parseGcmConfigFromResponse(jsonResponse);
            parseWelbelorGlobalConfigFromResponse(jsonResponse);
            parseNaverAuthConfigFromResponse(jsonResponse);
            parseWelbelorConfigFromResponse(jsonResponse);
            parseOneStoreConfigFromResponse(jsonResponse);

        } catch (JSONException e) {
            jsonException = e;
        }
        return jsonException;
    }

    /**
     * Needs client_id, client_secret and client_callback_url. If any is missing, getString throws
     * JSONException, which also skips the parsers after this one.
     */
    private void parseWelbelorConfigFromResponse(JSONObject jsonResponse) throws JSONException {
        final JSONObject welbelorAuth = jsonResponse.optJSONObject("welbelor_kr_auth");
        if (welbelorAuth != null) {
            final String clientId = welbelorAuth.getString("client_id");
            final String client_secret = welbelorAuth.getString("client_secret");
            final String client_callback_url = welbelorAuth.getString("client_callback_url");

            final Bundle bundle = new Bundle();

            bundle.putString("WELBELOR_CLIENT_ID", clientId);
            bundle.putString("WELBELOR_CLIENT_SECRET", client_secret);
            bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", client_callback_url);

            final Bundle bundleOfAuth = getConfig().getClientConfig();
            // Nested under the provider type's toString name, so each provider's settings sit
            // under their own key.
            bundleOfAuth.putBundle(LoginProviderType.WELBELOR.toString(), bundle);
        }
    }

    /**
     * Same three required keys as the welbelor_kr_auth parser, stored under the WELBELOR_GLOBAL
     * key, so both objects can be present side by side.
     */
    private void parseWelbelorGlobalConfigFromResponse(JSONObject jsonResponse) throws JSONException {
        final JSONObject welbelorAuth = jsonResponse.optJSONObject("welbelor_global_auth");
        if (welbelorAuth != null) {
            final String clientId = welbelorAuth.getString("client_id");
            final String client_secret = welbelorAuth.getString("client_secret");
            final String client_callback_url = welbelorAuth.getString("client_callback_url");

            final Bundle bundle = new Bundle();

            bundle.putString("WELBELOR_CLIENT_ID", clientId);
            bundle.putString("WELBELOR_CLIENT_SECRET", client_secret);
            bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", client_callback_url);

            final Bundle bundleOfAuth = getConfig().getClientConfig();
            bundleOfAuth.putBundle(LoginProviderType.WELBELOR_GLOBAL.toString(), bundle);
        }
    }

    /**
     * Needs four keys, client_name among them; any missing key throws and ends parsing.
     */
    private void parseNaverAuthConfigFromResponse(JSONObject jsonResponse) throws JSONException {
        final JSONObject naverAuth = jsonResponse.optJSONObject("naver_auth");
        if (naverAuth != null) {
            final String client_id = naverAuth.getString("client_id");
            final String client_secret = naverAuth.getString("client_secret");
            final String client_callback_url = naverAuth.getString("client_callback_url");
            final String client_name = naverAuth.getString("client_name");

            final Bundle bundle = new Bundle();

            bundle.putString("NAVER_CLIENT_ID", client_id);
            bundle.putString("NAVER_CLIENT_SECRET", client_secret);
            bundle.putString("NAVER_CLIENT_NAME", client_name);
            bundle.putString("NAVER_CLIENT_CALLBACK_URL", client_callback_url);

            final Bundle bundleOfAuth = getConfig().getClientConfig();
            bundleOfAuth.putBundle(LoginProviderType.NAVER.toString(), bundle);
        }
    }

    private void parseGcmConfigFromResponse(JSONObject jsonResponse) throws JSONException {
        final JSONObject gcmConfig = jsonResponse.optJSONObject("push_notification");
        if (gcmConfig != null) {
            // The "gcm" value is stored directly in the client config as PUSH_SENDER_ID, not in a
            // nested bundle.
            final String senderId = gcmConfig.getString("gcm");
            getConfig().getClientConfig().putString("PUSH_SENDER_ID", senderId);
        }
    }

    private void parsePlayGameServiceFromResponse(JSONObject jsonResponse) throws JSONException {
        final JSONObject pgsConfig = jsonResponse.optJSONObject("google_play_game_service");
        if (pgsConfig != null) {
            final String clientId = pgsConfig.getString("client_id");
            // connectPlayGameService reads this value later as GOOGLE_CLIENT_ID.
            getConfig().getClientConfig().putString("GOOGLE_CLIENT_ID", clientId);
        }
    }

    private void parseOneStoreConfigFromResponse(JSONObject jsonResponse) throws JSONException {
        final JSONObject oneStoreConfig = jsonResponse.optJSONObject("one_store");
        if (oneStoreConfig != null) {
            final String appId = oneStoreConfig.getString("app_id");

            final Bundle OneStoreBundle = new Bundle();
            OneStoreBundle.putString("ONESTORE_APP_ID", appId);
            // Stored as a nested bundle under the "onestore" key.
            getConfig().getClientConfig().putBundle("onestore", OneStoreBundle);
        }
    }

    /**
     * Always builds a fresh connection and releases the old one first. If no client id was ever
     * parsed, Bundle.getString returns null and the connection gets null. initialize must run
     * before signIn.
     */
    void connectPlayGameService(Activity activity, MocaaListener.ApiListener listener) {
        if (mPlayGameConnection != null) {
            mPlayGameConnection.release();
            mPlayGameConnection = null;
        }

        if (mPlayGameConnection == null) {
            final MocaaConfig config = getConfig();
            final String clientId = config.getClientConfig().getString("GOOGLE_CLIENT_ID");
            mPlayGameConnection = new MocaaGooglePlayGameConnection(clientId);
        }

        mPlayGameConnection.initialize(activity);
        mPlayGameConnection.signIn(activity, listener);
    }

    void disconnectPlayGameService(Activity activity, MocaaListener.ApiListener listener) {
        if (mPlayGameConnection != null) {
            // Sign-out reports through the listener. When there is no connection the listener is
            // never called.
            mPlayGameConnection.signOut(activity, listener);
            mPlayGameConnection = null;
        }
    }

    boolean isConnectedPlayGameService() {
        // False when no connection exists.
        return mPlayGameConnection == null ? false : mPlayGameConnection.isConnected();
    }

    GoogleApiClient getPGSGoogleApiClient() {
        return mPlayGameConnection == null ? null : mPlayGameConnection.getGoogleApiClient();
    }

    /**
     * "ko" in any letter case selects the Korean URLs, and any other language selects the English
     * ones. A JSONException is logged, and whatever keys were already put are returned.
     */
    JSONObject getPolicyUrl(String language) {
        String servicePolicyUrl;
        String privacyPolicyUrl;
        if (language.compareToIgnoreCase("ko") == 0) {
            servicePolicyUrl = mGameUrlInfos.ServicePolicyUrl_Ko;
            privacyPolicyUrl = mGameUrlInfos.PrivacyPolicyUrl_Ko;
        } else {
            servicePolicyUrl = mGameUrlInfos.ServicePolicyUrl_En;
            privacyPolicyUrl = mGameUrlInfos.PrivacyPolicyUrl_En;
        }
        final JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("servicePolicy", WZParamUtils.toSafeString(servicePolicyUrl));
            resultJson.put("privacyPolicy", WZParamUtils.toSafeString(privacyPolicyUrl));
        } catch (JSONException e) {
            MocaaLog.writePlatformLog(e.getLocalizedMessage(), MocaaLog.PrimaryCodeType.EXCEPTION, MocaaLog.SecondaryCodeType.CONTENT);
        }
        return resultJson;
    }

    /**
     * Writes every purchase field into one JSON log sent with codes "2001" and "1001" and no
     * listener. A JSONException skips the log without any report.
     */
    void writePlatformLogForPurchase(Activity activity, String transactionId, String productId, String receiptData, String signature, String orderId, String currencyCode, String price, int priceAmountMicros) {
        try {
            final MocaaConfig config = getConfig();

            final JSONObject json = new JSONObject();

            json.put("game_account_no", getGameAccountNo());
            json.put("transaction_id", WZParamUtils.toSafeString(transactionId));
            json.put("store_type", WZParamUtils.toSafeString(config.getStoreTypeName()));
            json.put("language", WZParamUtils.toSafeString(MocaaDevice.getLanguageCode()));
            json.put("country", WZParamUtils.toSafeString(MocaaDevice.getCountryCode()));
            json.put("store_product_id", WZParamUtils.toSafeString(productId));
            json.put("receipt_data", WZParamUtils.toSafeString(receiptData));
            json.put("signature", WZParamUtils.toSafeString(signature));
            json.put("order_id", WZParamUtils.toSafeString(orderId));
            json.put("currency_code", WZParamUtils.toSafeString(currencyCode));
            json.put("price", WZParamUtils.toSafeString(price));
            json.put("price_amount_micros", priceAmountMicros);

            writePlatformLog(activity, json, "2001", "1001", null);
        } catch (JSONException e) {
            // Do nothing.
        }
    }

    /**
     * Sends the device UUID, store type and consumed count with codes "2001" and "1002"; a
     * JSONException skips the log.
     */
    void writePlatformLogForForceConsume(Activity activity, int resultCount) {
        try {
            final MocaaConfig config = getConfig();

            final JSONObject json = new JSONObject();

            json.put("uuid", WZParamUtils.toSafeString(MocaaDevice.getCachedUUID()));
            json.put("store_type", WZParamUtils.toSafeString(config.getStoreTypeName()));
            json.put("consume_count", resultCount);

            writePlatformLog(activity, json, "2001", "1002", null);
        } catch (JSONException e) {
            // Do nothing.
        }
    }

    /**
     * Request device Device log
     * @param activity
     */
    void requestDeviceLog(Activity activity) {
        // Sent with a null listener, so the result is not observed.
        MocaaLogApi.makeDeviceLogRequest(activity, null).request();
    }

    ////////////////////////////////////////////////////
    /**
     * 업적 화면 표시.
     * @param activity
     */
    void displayAchievements(Activity activity) {
        if (mPlayGameConnection != null) {
            mPlayGameConnection.displayAchievements(activity);
        } else {
            Log.d("MocaaSDK", "displayAchievements: mPlayGameConnection is null");
        }
    }

    /**
     *  업적 클리어 설정.
     * @param achievementId
     */
    void unlockAchievement(String achievementId) {
        // With no connection the call is only logged and is not kept for later.
        if (mPlayGameConnection != null) {
            mPlayGameConnection.unlockAchievement(achievementId);
        } else {
            Log.d("MocaaSDK", "unlockAchievement: mPlayGameConnection is null");
        }
    }

    /**
     * 업적 진행 설정
     * @param achievementId
     * @param count
     */
    void incrementAchievement(String achievementId, int count) {
        if (mPlayGameConnection != null) {
            mPlayGameConnection.incrementAchievement(achievementId, count);
        } else {
            Log.d("MocaaSDK", "incrementAchievement: mPlayGameConnection is null");
        }
    }

    /**
     * 랭킹 화면 표시.
     * @param activity
     * @param leaderboardId
     */
    void displayLeaderboard(Activity activity, String leaderboardId) {
        if (mPlayGameConnection != null) {
            mPlayGameConnection.displayLeaderboard(activity, leaderboardId);
        } else {
            Log.d("MocaaSDK", "displayLeaderboard: mPlayGameConnection is null");
        }
    }

    /**
     * 점수 입력.
     * @param leaderboardId
     * @param score
     */
    void submitLeaderboardScore(String leaderboardId, long score) {
        if (mPlayGameConnection != null) {
            // The score is passed through as a long, unchanged.
            mPlayGameConnection.submitLeaderboardScore(leaderboardId, score);
        } else {
            Log.d("MocaaSDK", "submitLeaderboardScore: mPlayGameConnection is null");
        }
    }

    ////////////////////////////////////////////////////
    /*
    Session Monitoring.
     */
    ////////////////////////////////////////////////////

    private void startSessionMonitoring() {
        // Synchronized together with stopSessionMonitoring, so the cancel and the new start form
        // one step and at most one task is ever held. The nested stop call takes the same monitor
        // again, which Java allows.
        synchronized (this) {
            stopSessionMonitoring();

            mSessionMonitoringTask = new SessionMonitoringTask();
            // THREAD_POOL_EXECUTOR is used because plain execute would run this endless loop on
            // AsyncTask's shared serial executor and hold up every other AsyncTask behind it.
            mSessionMonitoringTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void stopSessionMonitoring() {
        synchronized (this) {
            if (mSessionMonitoringTask != null) {
                // cancel(true) interrupts the thread. The sleep's InterruptedException is
                // swallowed by the loop's catch, and the loop ends at the isCancelled check after
                // its next sleep, so the task stops within about 5 seconds.
                mSessionMonitoringTask.cancel(true);
                mSessionMonitoringTask = null;
            }
        }
    }

    /**
     * Static, so it holds no reference to an SDK instance; it looks the SDK up through
     * MocaaSDK.getSdk() on each pass.
     */
    private static class SessionMonitoringTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            Log.d("Mocaa", "Start Session Monitoring");

            // Leaves only by break after cancellation or by returning when the SDK or its config
            // is gone.
            while (true) {
                Log.d("Mocaa", "Session Monitoring Running....");
                try {
                    // Polls every 5000 ms, a third of SESSION_MONITORING_DURATION.
                    Thread.sleep(5000);

                    // Checked after the sleep, so a cancel that arrives during the sleep takes
                    // effect here.
                    if (isCancelled()) {
                        break;
                    }

                    MocaaSDKImp sdk = MocaaSDK.getSdk();
                    if (sdk == null || sdk.getConfig() == null) {
                        return 0;
                    }
                    final long lastSentSessionTime = sdk.getConfig().getLastSentSessionTime();
                    final long nowTime = System.currentTimeMillis();

                    // Skips while less than 15000 ms have passed since the last sent time. For
                    // example, 9000 ms elapsed skips, and 15000 ms or more sends.
                    if ((nowTime - lastSentSessionTime) < SESSION_MONITORING_DURATION) {
                        Log.d("Mocaa", "Skip...");
                        continue;
                    }
                    // The request is built without an activity, and its result is only logged.
                    MocaaLogApi.makeSessionMonitorRequest(new MocaaListener.ApiListener() {
                        @Override
                        public void onResult(MocaaApiResult result) {
                            Log.d("Mocaa", "Sent Monitoring Request");
                        }
                    }).request();
                } catch (Exception e) {
                    // keep monitoring until cancelled
                }
            }

            Log.d("Mocaa", "Stop Session Monitoring");
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Adds nothing beyond the superclass.
            super.onPostExecute(integer);
        }
    }


    /**
     * Immutable holder of the URLs from one start response; requestStart replaces it as a whole.
     */
    private static class GameUrlInfos {
        final String NoticeUrl;
        final String EventUrl;
        final String CSUrl;
        final String FAQUrl;
        final String CouponUrl;
        final String PostUrl;
        final String ServicePolicyUrl_Ko;
        final String PrivacyPolicyUrl_Ko;
        final String ServicePolicyUrl_En;
        final String PrivacyPolicyUrl_En;

        protected GameUrlInfos(String noticeUrl, String eventUrl, String csUrl, String faqUrl, String couponUrl, String postUrl,
                               String servicePolicyUrl_Ko, String privacyPolicyUrl_Ko, String servicePolicyUrl_En, String privacyPolicyUrl_En) {
            NoticeUrl = noticeUrl;
            EventUrl = eventUrl;
            CSUrl = csUrl;
            FAQUrl = faqUrl;
            CouponUrl = couponUrl;
            PostUrl = postUrl;

            ServicePolicyUrl_Ko = servicePolicyUrl_Ko;
            PrivacyPolicyUrl_Ko = privacyPolicyUrl_Ko;
            ServicePolicyUrl_En = servicePolicyUrl_En;
            PrivacyPolicyUrl_En = privacyPolicyUrl_En;
        }
    }
}
