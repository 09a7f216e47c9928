/*
 * Signs a user in to the account service with an OAuth authorization-code flow and keeps the
 * tokens in a private SharedPreferences file. login either refreshes a stored refresh token or
 * opens InAppBrowserActivity on the authorize URL; the browser's result comes back through
 * onActivityResult, and its code is exchanged for tokens by requestAccessToken. Both token paths
 * store the new tokens and then call requestUserGetInfo, which records the account number and
 * email and reports success to the listener saved by login. Failures go to that same listener,
 * except that a 400 or 401 from the refresh call falls back to browser login. initialize must run
 * first, since it opens the preferences and reads the server mode.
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

public class AuthForWelbelorCBT extends MocaaAuthProvider {
    private static final String TAG = "AuthForWelbelorCBT";

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick out
     * this provider's browser result.
     */
    private static final int kWELBELOR_AUTH_REQUEST                = 8797;

    /**
     * Each URL format has one %s that getAPIURL fills with the server-mode prefix.
     */
    private static final String kURL_FORMAT_WEBZENAPI_ACCESSTOKEN          = "https://%sapis.sdkvendor.example/OAuth/Application";
    private static final String kURL_FORMAT_WEBZENAPI_REFRESHTOKEN         = "https://%sapis.sdkvendor.example/OAuth/Application";
    
    private static final String kURL_FORMAT_WEBZENAPI_AUTHORIZE            = "https://%sapis.sdkvendor.example/Mobile/AuthorizeTester";
    private static final String kURL_FORMAT_WEBZENAPI_GETINFO              = "https://%saccount.sdkvendor.example/Application/GetInfo";
    
    /**
     * Private preferences file holding the access token, the refresh token and the absolute expiry
     * time under the three keys below.
     */
    private static final String kPREPERENCE_NAME                = "co.kr.welbelor.tokenstore.cbt";
    private static final String kPREPERENCE_KEY_ACCESS_TOKEN    = "ACCESS_TOKEN";
    private static final String kPREPERENCE_KEY_REFRESH_TOKEN   = "REFRESH_TOKEN";
    private static final String kPREPERENCE_KEY_EXPIRE_AT       = "EXPIRE_AT";
    
    private final String        mClientId;
    private final String        mClientSecret;
    private final String        mClientCallback;
    /**
     * Read in initialize; while it is null, getAPIURL uses no prefix, the same as live.
     */
    private String              mServerMode;
    
    /**
     * Stays null until initialize runs, so the token getters and updateOAuthInfo depend on
     * initialize having been called.
     */
    private SharedPreferences   mPreference;
    private String              mUserId;
    private String              mEmail;
    /**
     * State value put into the most recent authorize URL; onActivityResult accepts a code only
     * when the returned state equals it.
     */
    private String              mState;
    
    /**
     * Saved by login and used by every callback of the token and user-info requests;
     * removeOAuthInfo sets it back to null.
     */
    private MocaaListener.LoginResultListener mLoginListener;
    
    private String getClientId() { return mClientId; }
    private String getClientSecret() { return mClientSecret; }
    private String getClientCallBackUrl() { return mClientCallback; }

    /**
     * Returns an empty string rather than null when no token is stored or the stored expiry has
     * passed, so callers test with TextUtils.isEmpty.
     */
    private String getAccessToken() {
        String accessToken = mPreference.getString(kPREPERENCE_KEY_ACCESS_TOKEN, "");
        if (TextUtils.isEmpty(accessToken)) { accessToken = ""; }
        else {
            long expireAt = getExpireAt();
            // A missing expiry reads as 0 from getExpireAt, and MocaaOAuthUtils.isExpired decides
            // what that means.
            if (MocaaOAuthUtils.isExpired(expireAt)) { accessToken = ""; }
        }
        return accessToken;
    }
    
    private String getRefreshToken() {
        String refreshToken = mPreference.getString(kPREPERENCE_KEY_REFRESH_TOKEN, "");
        return refreshToken;
    }
    
    private long getExpireAt() {
        long expireAt = mPreference.getLong(kPREPERENCE_KEY_EXPIRE_AT, 0);
        return expireAt;
    }

    /**
     * Package-private constructor; the preferences and server mode are filled in later by
     * initialize.
     */
    AuthForWelbelorCBT(String clientId, String clientSecret, String clientCallback) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mClientCallback = clientCallback;
    }
    
    @Override
    public void initialize(Activity activity) {
        // MODE_PRIVATE keeps the token file readable only by this app's uid.
        mPreference = activity.getSharedPreferences(kPREPERENCE_NAME, Context.MODE_PRIVATE);
        if (null == mPreference) {
            throw new RuntimeException("Can't load Preferences Name:" + kPREPERENCE_NAME);
        }
        
        setAuthType(LoginProviderType.WELBELOR_CBT);
        // The mode string chooses the URL prefix in getAPIURL.
        mServerMode = MocaaSDK.getSdk().getConfig().getServerMode();
    }
    
    private String generateState() {
        SecureRandom random = new SecureRandom();
        // A 130-bit random number in base 32 has at most 26 digits (130 / 5), drawn only from 0-9
        // and a-v.
        String state = new BigInteger(130, random).toString(32);
        // Those digits contain no characters that URLEncoder changes, so the encoded state equals
        // the raw one and the comparison in onActivityResult still matches.
        try { state = URLEncoder.encode(state, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        return state;
    }
    
    private void updateOAuthInfo(String accessToken, String refreshToken, long expireTime) {
        // expireTime is the relative lifetime from expires_in; calcExpireAtTime turns it into the
        // absolute time that getAccessToken later checks.
        long expireAt = MocaaOAuthUtils.calcExpireAtTime(expireTime);
        
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(kPREPERENCE_KEY_ACCESS_TOKEN, accessToken);
        editor.putString(kPREPERENCE_KEY_REFRESH_TOKEN, refreshToken);
        editor.putLong(kPREPERENCE_KEY_EXPIRE_AT, expireAt);
        // commit writes synchronously, so requestUserGetInfo, called right after, reads the new
        // token through getAccessToken.
        editor.commit();
    }
    
    /**
     * Refresh-path variant: the server returns no new refresh token here, so the stored one is
     * left as it is.
     */
    private void updateOAuthInfo(String accessToken, long expireTime) {
        long expireAt = MocaaOAuthUtils.calcExpireAtTime(expireTime);
        
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(kPREPERENCE_KEY_ACCESS_TOKEN, accessToken);
        editor.putLong(kPREPERENCE_KEY_EXPIRE_AT, expireAt);
        editor.commit();
    }
    
    private void removeOAuthInfo() {
        if (mPreference != null) {
            SharedPreferences.Editor editor = mPreference.edit();
            // clear drops every key in this file, which makes the next login go through the
            // browser because getRefreshToken then returns empty.
            editor.clear();
            editor.commit();
        }
        
        mUserId = null;
        mEmail = null;
        mLoginListener = null;
    }
    
    private void removeCookies(Context context) {
        // Cookies are cleared for the bare domain, the dot-prefixed domain and both https forms.
        MocaaUtils.clearCookieWithDomain(context, "sdkvendor.example");
        MocaaUtils.clearCookieWithDomain(context, ".sdkvendor.example");
        MocaaUtils.clearCookieWithDomain(context, "https://sdkvendor.example");
        MocaaUtils.clearCookieWithDomain(context, "https://.sdkvendor.example");
    }
    
    private void updateUserInfo(String userId, String email) {
        mUserId = userId;
        mEmail = email;
    }

    /**
     * Exchanges the authorization code from the browser for tokens; on success it stores them and
     * chains into requestUserGetInfo.
     */
    private void requestAccessToken(String code) {
        String clientId = getClientId();
        String clientSecret = getClientSecret();
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("redirect_uri", getAPIURL(kURL_FORMAT_WEBZENAPI_ACCESSTOKEN));
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        // Form-encodes the parameters as the request body.
        String contentText = MocaaHttpUtils.createUrlEncodeFormData(params);
        
        try {
            HttpURLConnection connection = MocaaHttpUtils.createConnectionForOAuth(getAPIURL(kURL_FORMAT_WEBZENAPI_ACCESSTOKEN));
            MocaaHttpRequest request = new MocaaHttpRequest();
            request.setIgoreBodyCrypto(true);
            request.request(connection, contentText, new MocaaHttpRequest.RequestListener() {
                @Override
                public void onRequestResult(int responseCode, String receivedText, Exception e) {
                    // The else below belongs to this if: any status other than 200 is reported as
                    // a network error carrying the status code.
                    if (HttpURLConnection.HTTP_OK == responseCode) try {
                        JSONObject json = new JSONObject(receivedText);
                        String error = json.optString("error");
                        String accessToken = json.optString("access_token");
                        String refreshToken = json.optString("refresh_token");
                        // optString and optLong return empty and 0 for missing fields, so a reply
                        // without expires_in stores an expiry computed from 0.
                        long expireTime = json.optLong("expires_in");
                        
                        // A non-empty error field means failure even with HTTP 200; the stored
                        // tokens are then left untouched.
                        if (!TextUtils.isEmpty(error)) {
                            mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null);
                        } else {
                            updateOAuthInfo(accessToken, refreshToken, expireTime);
                            requestUserGetInfo();
                        }
                    } catch (JSONException jsonException) {
                        mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, jsonException), null, null);
                    }
                    else { mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(responseCode)), null, null); }
                }
            });
        } catch (Exception e) { mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e), null, null); }
    }
    
    /**
     * Trades the stored refresh token for a new access token; the activity is kept so a rejected
     * refresh can open the browser login instead.
     */
    private void refreshAccessToken(final Activity activity) {
        String clientId = getClientId();
        String clientSecret = getClientSecret();
        String refreshToken = getRefreshToken();
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");
        String contentText = MocaaHttpUtils.createUrlEncodeFormData(params);
        
        try {
            HttpURLConnection connection = MocaaHttpUtils.createConnectionForOAuth(getAPIURL(kURL_FORMAT_WEBZENAPI_REFRESHTOKEN));
            MocaaHttpRequest request = new MocaaHttpRequest();
            request.setIgoreBodyCrypto(true);
            request.request(connection, contentText, new MocaaHttpRequest.RequestListener() {
                @Override
                public void onRequestResult(int responseCode, String receivedText, Exception e) {
                    if (HttpURLConnection.HTTP_OK == responseCode) try {
                        JSONObject json = new JSONObject(receivedText);
                        String error = json.optString("error");
                        String accessToken = json.optString("access_token");
                        long expiresIn = json.optLong("expires_in");
                        
                        if (!TextUtils.isEmpty(error)) {
                            mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null);
                        } else {
                            updateOAuthInfo(accessToken, expiresIn);
                            requestUserGetInfo();
                        }
                    } catch (JSONException jsonException) {
                        mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, jsonException), null, null);
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode || HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
                        startLoginActivity(activity);
                    } else { mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(responseCode)), null, null); }
                }
            });
        } catch (Exception e) { mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e), null, null); }
    }
    
    /**
     * Fetches the account number and email with the current access token; this is the last step of
     * both login paths and the only one that reports success.
     */
    private void requestUserGetInfo() {
        // Passes an empty string when the token is missing or expired.
        String accessToken = getAccessToken();
        try {
            HttpURLConnection connection = MocaaHttpUtils.createConnectionForOAuthApi(getAPIURL(kURL_FORMAT_WEBZENAPI_GETINFO), accessToken);
            MocaaHttpRequest request = new MocaaHttpRequest();
            request.setIgoreBodyCrypto(true);
            // The request has an empty body; the token goes to createConnectionForOAuthApi
            // instead.
            request.request(connection, "", new MocaaHttpRequest.RequestListener() {
                @Override
                public void onRequestResult(int responseCode, String receivedText, Exception e) {
                    if (HttpURLConnection.HTTP_OK == responseCode) try {
                        JSONObject json = new JSONObject(receivedText);
                        String accountNo = json.optString("account_no");
                        String email = json.optString("email");
                        String error = json.optString("error");
                        if (!TextUtils.isEmpty(error)) {
                            mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null);
                        } else {
                            // Cached here so getUserId and getEmail return the values until logout
                            // or disconnect.
                            updateUserInfo(accountNo, email);
                            mLoginListener.onResult(MocaaAuthResult.resultFromSuccess(), accountNo, email);
                        }
                    } catch (JSONException jsonException) {
                        mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, jsonException), null, null);
                    }
                    else { mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(responseCode)), null, null); }
                }
            });
        } catch (Exception e) { mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e), null, null); }
    }

    /**
     * Each call makes a fresh state and replaces mState, so only the result of the latest browser
     * launch can pass the check in onActivityResult.
     */
    private String makeAuthorizeUrl() {
        String clientId = getClientId();
        String state = generateState();
        mState = state;

        Map<String, String> paramArray = new HashMap<String, String>();
        paramArray.put("client_id", clientId);
        paramArray.put("state", state);
        paramArray.put("scope", "email");
        paramArray.put("redirect_uri", getAPIURL(kURL_FORMAT_WEBZENAPI_AUTHORIZE));
        paramArray.put("response_type", "code");
        
        // The query string is appended after a "?" to the authorize endpoint for the current
        // server mode.
        return String.format("%s?%s", getAPIURL(kURL_FORMAT_WEBZENAPI_AUTHORIZE), MocaaOAuthUtils.getQueryParameter(paramArray));
    }

    private void startLoginActivity(Activity activity) {
        String authorizeUrl = makeAuthorizeUrl();

        Intent it = new Intent(activity, InAppBrowserActivity.class);
        it.putExtra("kKEY_ACTIVITY_TYPE", 1);
        it.putExtra("kKEY_URL", authorizeUrl);
        it.putExtra("kKEY_USE_TOP_FRAME", true);
        it.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        it.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        it.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        it.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        it.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        // The outcome comes back through onActivityResult with kWELBELOR_AUTH_REQUEST as its
        // request code.
        activity.startActivityForResult(it, kWELBELOR_AUTH_REQUEST);
    }
    
    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // Saved before any request starts, since every asynchronous callback reports through this
        // field.
        mLoginListener = listener;
        String refreshToken = getRefreshToken();
        // No stored refresh token means a first login or a cleared store, so only the browser flow
        // can get a code.
        if (TextUtils.isEmpty(refreshToken)) { startLoginActivity(activity); }
        else { refreshAccessToken(activity); }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Logout and disconnect do the same local work: clear the stored tokens, user info and
        // listener, clear the cookies, then report success; neither one contacts the server.
        removeOAuthInfo();
        removeCookies(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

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
        // Fixed partner code returned for this provider.
        return "PTN000";
    }

    @Override
    public String getUserId() {
        // Null until requestUserGetInfo succeeds, and null again after logout or disconnect.
        return mUserId;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, leaving them to other providers. A cancel,
        // or an OK result with no code or with a state this login did not send, reports 100202.
        if (requestCode == kWELBELOR_AUTH_REQUEST) {
            if (Activity.RESULT_OK == resultCode) {
                // The browser result carries the authorization code and the state under the extras
                // "code" and "state".
                String code = data.getStringExtra("code");
                if (!TextUtils.isEmpty(code) && mState != null && mState.equals(data.getStringExtra("state"))) {
                    // Returns early so the cancel result below is not sent as well; the listener
                    // hears later from the token exchange.
                    requestAccessToken(code);
                    return;
                }
            }
            
            mLoginListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL), null, null);
        }
    }

    @Override
    public String getToken(Context context) {
        throw new RuntimeException("Not implement!");
    }

    /**
     * Get API URL with server mode.
     */
    private String getAPIURL(String apiURLFormat){
		// Starts empty, so the live mode and any unrecognised or null mode fill the %s with
		// nothing.
		String prefixURL = "";

		if("SERVER_LIVE".equals(mServerMode)){
		    // live server uses no prefix
		} else if("SERVER_ALPHA".equals(mServerMode)) {
			prefixURL = "alpha-";
		} else if("SERVER_DEV".equals(mServerMode)) {
			prefixURL = "dev-";
		}

		// For example, SERVER_DEV puts "dev-" in front of the host name in the format; SERVER_LIVE
		// leaves the format's host unchanged.
		String apiURL = String.format(apiURLFormat, prefixURL);
		return apiURL;
    }
}
