// Stand-in for the Naver login SDK (sign-in service, not served here): login, token store and logout.
// The host plays Naver's login screen: setSignInAccount(encId, email) names the account the user
// signs in with (encId null: the user cancels). Each login issues a fresh access and refresh token,
// kept in the app's SharedPreferences "naver_stand_in"; accountForToken(accessToken) lets the profile
// server look up {encId, email} for a token this stand-in issued and has not deleted.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Login shows no screen and checks nothing against Naver: the client id, secret and name given to
 * init are only stored and never read, and setMarketLinkWorking's flag is likewise never read.
 */
public class OAuthLogin {
    private static final String PREFS = "naver_stand_in";
    private static final String KEY_ACCESS = "access_token";
    private static final String KEY_REFRESH = "refresh_token";
    private static final String KEY_ERROR_CODE = "last_error_code";
    private static final String KEY_ERROR_DESC = "last_error_desc";

    private static final OAuthLogin sInstance = new OAuthLogin();
    private static final Map<String, String[]> sIssued = new ConcurrentHashMap<String, String[]>();
    private static volatile String[] sSignInAccount;

    private boolean mMarketLinkWorking = true;
    private String mClientId;
    private String mClientSecret;
    private String mClientName;

    public static OAuthLogin getInstance() {
        return sInstance;
    }

    public static void setSignInAccount(String encId, String email) {
        sSignInAccount = encId == null ? null : new String[] {encId, email};
    }

    public static String[] accountForToken(String accessToken) {
        return accessToken == null ? null : sIssued.get(accessToken);
    }

    public void setMarketLinkWorking(boolean working) {
        mMarketLinkWorking = working;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mClientName = clientName;
    }

    public void startOauthLoginActivity(final Activity activity, final OAuthLoginHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String[] account = sSignInAccount;
                SharedPreferences.Editor editor = prefs(activity).edit();
                if (account == null) {
                    editor.putString(KEY_ERROR_CODE, OAuthErrorCode.CLIENT_USER_CANCEL.name())
                            .putString(KEY_ERROR_DESC, "user_cancel").commit();
                    handler.run(false);
                    return;
                }
                String accessToken = "naver-" + UUID.randomUUID();
                String refreshToken = "naver-" + UUID.randomUUID();
                sIssued.put(accessToken, account.clone());
                editor.putString(KEY_ACCESS, accessToken).putString(KEY_REFRESH, refreshToken)
                        .putString(KEY_ERROR_CODE, OAuthErrorCode.NONE.name())
                        .putString(KEY_ERROR_DESC, "").commit();
                handler.run(true);
            }
        });
    }

    public String getAccessToken(Context context) {
        return prefs(context).getString(KEY_ACCESS, null);
    }

    public String getRefreshToken(Context context) {
        return prefs(context).getString(KEY_REFRESH, null);
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return OAuthErrorCode.valueOf(prefs(context).getString(KEY_ERROR_CODE, OAuthErrorCode.NONE.name()));
    }

    public String getLastErrorDesc(Context context) {
        return prefs(context).getString(KEY_ERROR_DESC, "");
    }

    public void logout(Context context) {
        prefs(context).edit().remove(KEY_ACCESS).remove(KEY_REFRESH).commit();
    }

    /**
     * Always answers true and only drops the token from this process's table, whereas the SDK asks
     * Naver's server to delete it and reports whether that worked.
     */
    public boolean logoutAndDeleteToken(Context context) {
        String accessToken = getAccessToken(context);
        if (accessToken != null) {
            sIssued.remove(accessToken);
        }
        logout(context);
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
