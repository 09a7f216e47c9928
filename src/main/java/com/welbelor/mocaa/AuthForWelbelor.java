/*
 * Signs a user in through an OAuth authorization-code flow and keeps the resulting tokens in a
 * private SharedPreferences file. initialize must run first, because it loads the preference
 * store, the server mode and the redirect URL that every later call reads. login tries the stored
 * access token, then the refresh token, then an in-app browser whose result comes back through
 * onActivityResult to be exchanged for tokens. Each successful path ends in requestUserGetInfo,
 * which fills mUserId and mEmail and reports to mLoginListener. logout and disconnect both wipe
 * the stored tokens, the cached user fields, the listener and the domain cookies.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.ui.InAppBrowserActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network callback reports through mLoginListener, so the listener saved by login must still
 * be set when the asynchronous responses arrive.
 */
public class AuthForWelbelor extends MocaaAuthProvider {
    private static final String TAG = "AuthForWelbelor";

    /**
     * The client id and secret from the constructor are sent as form fields in both the code
     * exchange and the refresh request.
     */
    private final String mClientId;
    private final String mClientSecret;
    private final String mClientCallback;

    /**
     * Set to "<package>://mocaa" in initialize; the authorize URL and the code exchange both send
     * it as redirect_uri, so the two values must match.
     */
    private String mRedirectionUrl = "";

    private MocaaListener.LoginResultListener mLoginListener;

    private String mUserId;
    private String mEmail;
    /**
     * Random state of the most recent authorize URL; onActivityResult accepts a returned code only
     * when the returned state equals this value.
     */
    private String mState;
    /**
     * Limits the refresh-after-401 retry to once per login call; login resets it and a successful
     * refresh sets it.
     */
    private boolean mTokenRefreshed;

    /**
     * Each %s is replaced by the environment prefix chosen in getAPIURL; the access-token and
     * refresh formats point at the same endpoint.
     */
    private static final String kURL_FORMAT_WEBZENAPI_AUTHORIZE = "https://%sapis.portal.example/OAuth/Authorize";
    private static final String kURL_FORMAT_WEBZENAPI_ACCESSTOKEN = "https://%sapis.portal.example/OAuth/Token";
    private static final String kURL_FORMAT_WEBZENAPI_REFRESHTOKEN = "https://%sapis.portal.example/OAuth/Token";
    private static final String kURL_FORMAT_WEBZENAPI_GETINFO = "https://%saccount.portal.example/Account/GetInfo";

    private String mServerMode;

    private static final String kPREPERENCE_NAME = "co.kr.welbelor.tokenstore";

    private static final String kPREPERENCE_KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String kPREPERENCE_KEY_REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String kPREPERENCE_KEY_EXPIRE_AT = "EXPIRE_AT";

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognise
     * this provider's browser result.
     */
    private static final int kWELBELOR_AUTH_REQUEST = 8797;

    /**
     * Stays null until initialize runs, and the token getters dereference it without a check.
     */
    private SharedPreferences mPreference;

    AuthForWelbelor(String clientId, String clientSecret, String clientCallback) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mClientCallback = clientCallback;
    }

    private String getClientId() {
        return mClientId;
    }

    private String getClientSecret() {
        return mClientSecret;
    }

    private String getClientCallBackUrl() {
        return mClientCallback;
    }

    /**
     * Returns "" both when no token is stored and when MocaaOAuthUtils.isExpired reports the
     * stored expiry as passed; the expired token stays in storage, so the refresh token is still
     * there for login to use.
     */
    private String getAccessToken() {
        String accessToken = mPreference.getString(kPREPERENCE_KEY_ACCESS_TOKEN, "");
        if (TextUtils.isEmpty(accessToken)) {
            accessToken = "";
        } else {
            long expireAt = getExpireAt();
            if (MocaaOAuthUtils.isExpired(expireAt)) {
                accessToken = "";
            }
        }
        return accessToken;
    }

    private String getRefreshToken() {
        String refreshToken = mPreference.getString(kPREPERENCE_KEY_REFRESH_TOKEN, "");
        return refreshToken;
    }

    /**
     * Returns 0 when no expiry has ever been written.
     */
    private long getExpireAt() {
        long expireAt = mPreference.getLong(kPREPERENCE_KEY_EXPIRE_AT, 0);
        return expireAt;
    }

    @Override
    public void initialize(Activity activity) {
        mPreference = activity.getSharedPreferences(kPREPERENCE_NAME, Context.MODE_PRIVATE);
        if (null == mPreference) {
            throw new RuntimeException("Can't load Preferences Name:" + kPREPERENCE_NAME);
        }

        setAuthType(LoginProviderType.WELBELOR);

        mServerMode = MocaaSDK.getSdk().getConfig().getServerMode();

        mRedirectionUrl = activity.getPackageName() + "://mocaa";
    }

    /**
     * 130 random bits printed in base 32 take at most 26 digits from 0-9 and a-v, so URL encoding
     * leaves the value unchanged; if encoding fails, the unencoded value is kept.
     */
    private String generateState() {
        SecureRandom random = new SecureRandom();
        String state = new BigInteger(130, random).toString(32);
        try {
            state = URLEncoder.encode(state, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return state;
    }

    private void updateOAuthInfo(String accessToken, String refreshToken, long expireTime) {
        // The server returns a lifetime, and calcExpireAtTime turns it into the absolute time that
        // getAccessToken later checks.
        final long expireAt = MocaaOAuthUtils.calcExpireAtTime(expireTime);

        final SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(kPREPERENCE_KEY_ACCESS_TOKEN, accessToken);
        editor.putString(kPREPERENCE_KEY_REFRESH_TOKEN, refreshToken);
        editor.putLong(kPREPERENCE_KEY_EXPIRE_AT, expireAt);
        // commit writes synchronously, so requestUserGetInfo, called right after this, reads the
        // new token from preferences.
        editor.commit();
    }

    /**
     * Leaves the stored refresh token untouched; it is used when a refresh response carries no new
     * refresh token.
     */
    private void updateOAuthInfo(String accessToken, long expireTime) {
        final long expireAt = MocaaOAuthUtils.calcExpireAtTime(expireTime);

        final SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(kPREPERENCE_KEY_ACCESS_TOKEN, accessToken);
        editor.putLong(kPREPERENCE_KEY_EXPIRE_AT, expireAt);
        editor.commit();
    }

    /**
     * Clears the whole preference file rather than the three token keys. The null check lets
     * logout run before initialize, but the user fields and the listener are reset either way.
     */
    private void removeOAuthInfo() {
        if (null != mPreference) {
            SharedPreferences.Editor editor = mPreference.edit();
            editor.clear();
            editor.commit();
        }

        mUserId = null;
        mEmail = null;
        mLoginListener = null;
    }

    /**
     * Calls the cookie helper with four spellings of the same domain: bare and dot-prefixed, each
     * with and without the https scheme.
     */
    private void removeCookies(Context context) {
        MocaaUtils.clearCookieWithDomain(context, "portal.example");
        MocaaUtils.clearCookieWithDomain(context, ".portal.example");
        MocaaUtils.clearCookieWithDomain(context, "https://portal.example");
        MocaaUtils.clearCookieWithDomain(context, "https://.portal.example");
    }

    private void updateUserInfo(String userId, String email) {
        mUserId = userId;
        mEmail = email;
    }

    /**
     * Exchanges the authorization code from the browser for tokens. On success it stores them and
     * chains into requestUserGetInfo. Failures map to distinct errors: a non-empty "error" field
     * gives SDK_3RDPARTY_AUTH_FAILED, an unparsable body gives SDK_PARSE_ERROR, a non-200 status
     * gives SDK_NETWORK_ERROR, and an exception while building or sending the request gives
     * SDK_INTERNAL_EXCEPTION.
     */
    private void requestAccessToken(final Activity activity, String code) {
        final String clientId = getClientId();
        final String clientSecret = getClientSecret();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("redirect_uri", mRedirectionUrl);
        params.put("code", code);
        params.put("grant_type", "authorization_code");

        String contentText = MocaaHttpUtils.createUrlEncodeFormData(params);

        try {
            final HttpURLConnection connection = MocaaHttpUtils.createConnectionForOAuth(getAPIURL(kURL_FORMAT_WEBZENAPI_ACCESSTOKEN));
            final MocaaHttpRequest request = new MocaaHttpRequest();

            request.setIgoreBodyCrypto(true);

            request.request(connection, contentText, new MocaaHttpRequest.RequestListener() {
                @Override
                public void onRequestResult(int responseCode, String receivedText, Exception exception) {
                    // access_token	발급된 액세스 토큰
                    // expires_in	토큰 유효 기간
                    // refresh_token	리프레시 토큰

                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject json = new JSONObject(receivedText);

                            // optString yields "" and optLong yields 0 for missing keys, so only a
                            // non-empty error field sends the response down the failure branch.
                            String error = json.optString("error");
                            String accessToken = json.optString("access_token");
                            String refreshToken = json.optString("refresh_token");
                            long expireTime = json.optLong("expires_in");

                            if (!TextUtils.isEmpty(error)) {
                                    mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null);
                            } else {
                                updateOAuthInfo(accessToken, refreshToken, expireTime);
                                requestUserGetInfo(activity);
                            }

                        } catch (JSONException e) {
                            mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, e), null, null);
                        }
                    } else {
                        mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(responseCode)), null, null);
                    }
                }
            });
        } catch (Exception e) {
            mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e), null, null);
        }
    }

    /**
     * Trades the stored refresh token for a new access token. A 400 or 401 response sends the user
     * back to the interactive browser login. Success sets mTokenRefreshed, so a second 401 from
     * the user-info call is reported as an error instead of starting another refresh.
     */
    private void refreshAccessToken(final Activity activity) {

        final String clientId = getClientId();
        final String clientSecret = getClientSecret();
        final String refreshToken = getRefreshToken();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");

        String contentText = MocaaHttpUtils.createUrlEncodeFormData(params);

        try {
            final HttpURLConnection connection = MocaaHttpUtils.createConnectionForOAuth(getAPIURL(kURL_FORMAT_WEBZENAPI_REFRESHTOKEN));
            final MocaaHttpRequest request = new MocaaHttpRequest();

            request.setIgoreBodyCrypto(true);

            request.request(connection, contentText, new MocaaHttpRequest.RequestListener() {
                @Override
                public void onRequestResult(int responseCode, String receivedText, Exception exception) {
                    // access_token	발급된 액세스 토큰
                    // expires_in	토큰 유효 기간

                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject json = new JSONObject(receivedText);

                            String error = json.optString("error");
                            String accessToken = json.optString("access_token");
                            String newRefreshToken = json.optString("refresh_token");
                            long expiresIn = json.optLong("expires_in");

                            if (!TextUtils.isEmpty(error)) {
                                mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null);
                            } else {
                                // When the response has no refresh_token, the two-argument
                                // overload keeps the previously stored refresh token.
                                if (TextUtils.isEmpty(newRefreshToken)) {
                                    updateOAuthInfo(accessToken, expiresIn);
                                } else {
                                    updateOAuthInfo(accessToken, newRefreshToken, expiresIn);
                                }
                                mTokenRefreshed = true;

                                requestUserGetInfo(activity);
                            }
                        } catch (JSONException e) {
                            mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, e), null, null);
                        }
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode || HttpURLConnection.HTTP_BAD_REQUEST == responseCode){
                        startLoginActivity(activity);
                    } else {
                        mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(responseCode)), null, null);
                    }
                }
            });
        } catch (Exception e) {
            mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e), null, null);
        }
    }

    /**
     * Reads the access token from preferences at call time, so it picks up whatever the token
     * exchange or refresh has just committed.
     */
    private void requestUserGetInfo(final Activity activity) {
        final String accessToken = getAccessToken();

        try {
            final HttpURLConnection connection = MocaaHttpUtils.createConnectionForOAuthApi(getAPIURL(kURL_FORMAT_WEBZENAPI_GETINFO), accessToken);
            final MocaaHttpRequest request = new MocaaHttpRequest();

            request.setIgoreBodyCrypto(true);

            request.request(connection, "", new MocaaHttpRequest.RequestListener() {
                @Override
                public void onRequestResult(int responseCode, String receivedText, Exception exception) {
                    // error	에러 코드
                    // account_no	계정 넘버
                    // email	이메일 주소
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject json = new JSONObject(receivedText);

                            // account_no becomes the user id that getUserId returns and that is
                            // passed to the listener.
                            String accountNo = json.optString("account_no");
                            String email = json.optString("email");

                            String error = json.optString("error");

                            if (!TextUtils.isEmpty(error)) {
                                mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null);
                            } else {
                                updateUserInfo(accountNo, email);

                                mLoginListener.onResult(MocaaAuthResult.resultFromSuccess(), accountNo, email);
                            }

                        } catch (JSONException e) {
                            mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, e), null, null);
                        }
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode && !mTokenRefreshed){
                        refreshAccessToken(activity);
                    } else {
                        mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(responseCode)), null, null);
                    }
                }
            });
        } catch (Exception e) {
            mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e), null, null);
        }
    }

    /**
     * Builds the authorize URL. The state is stored in mState before the URL is returned, so the
     * browser result can be checked against it.
     */
    private String makeAuthorizeUrl() {

        final String clientId = getClientId();
        String state = generateState();
        mState = state;

        //state 생성
        //client_id : string 연동키
        //scope : email : string 이메일 요청
        //redirect_uri : : string 리다이렉션 처리
        //response_type : code : string

        Map<String, String> paramArray = new HashMap<String, String>();

        paramArray.put("client_id", clientId);
        paramArray.put("state", state);
        paramArray.put("scope", "email");
        paramArray.put("redirect_uri", mRedirectionUrl);
        paramArray.put("response_type", "code");

        // Produces "<authorize endpoint>?<query>" with client_id, state, scope=email, redirect_uri
        // and response_type=code; the parameters come from a HashMap, so their order in the query
        // is not fixed.
        return String.format("%s?%s", getAPIURL(kURL_FORMAT_WEBZENAPI_AUTHORIZE), MocaaOAuthUtils.getQueryParameter(paramArray));
    }

    /**
     * Opens the authorize URL in InAppBrowserActivity with only the top frame enabled; the outcome
     * returns through onActivityResult under kWELBELOR_AUTH_REQUEST.
     */
    private void startLoginActivity(Activity activity) {
        final String url = makeAuthorizeUrl();
        final Intent it = new Intent(activity, InAppBrowserActivity.class);
        it.putExtra("kKEY_ACTIVITY_TYPE", 1);
        it.putExtra("kKEY_URL", url);
        it.putExtra("kKEY_USE_TOP_FRAME", true);
        it.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        it.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        it.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        it.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        it.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        activity.startActivityForResult(it, kWELBELOR_AUTH_REQUEST);
    }

    /**
     * Picks the cheapest path: an unexpired stored token goes straight to user info, a stored
     * refresh token goes to refresh, and with neither the browser login starts.
     */
    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        mLoginListener = listener;
        mTokenRefreshed = false;

        String accessToken = getAccessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            requestUserGetInfo(activity);
        } else {
            String refreshToken = getRefreshToken();
            if (TextUtils.isEmpty(refreshToken)) {
                startLoginActivity(activity);
            } else {
                refreshAccessToken(activity);
            }
        }
    }

    /**
     * Only local state is cleared: stored tokens, cached user fields, the listener and cookies. No
     * network call is made, and success is reported at once.
     */
    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        removeOAuthInfo();
        removeCookies(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    /**
     * Does exactly the same local cleanup as logout.
     */
    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        removeOAuthInfo();
        removeCookies(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void updateStatus(Activity activity) {

    }

    @Override
    public String getPartnerCode() {
        return "PTN001";
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    /**
     * Results with other request codes are ignored. A non-OK result, a missing code, or a state
     * that does not match mState all end in SDK_3RDPARTY_AUTH_CANCEL.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == kWELBELOR_AUTH_REQUEST) {
            if (Activity.RESULT_OK == resultCode) {
                String code = data.getStringExtra("code");
                // mState.equals fails for a null or missing state extra, so a result without state
                // is treated as a cancel.
                if (!TextUtils.isEmpty(code) && null != mState && mState.equals(data.getStringExtra("state"))) {
                    requestAccessToken(activity, code);
                    return;
                }
            }
            mLoginListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL), null, null);
        }
    }

    private String getAPIURL(String apiURLFormat) {
        String prefixURL = "";

        if ("SERVER_LIVE".equals(mServerMode)) {
            prefixURL = "";
        } else if ("SERVER_ALPHA".equals(mServerMode)) {
            prefixURL = "alpha-";
        } else if ("SERVER_DEV".equals(mServerMode)) {
            prefixURL = "dev-";
        }

        final String apiURL = String.format(apiURLFormat, prefixURL);

        return apiURL;
    }

    /**
     * Returns the stored access token, or "" when it is absent or expired; this call never starts
     * a refresh.
     */
    @Override
    public String getToken(Context context) {
        return getAccessToken();
    }
}
