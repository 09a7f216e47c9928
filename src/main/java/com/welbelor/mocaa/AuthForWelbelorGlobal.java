/*
 * Runs an OAuth authorization-code login and keeps its tokens. login picks a path from what is
 * stored: a still-valid access token goes straight to the account lookup, a stored refresh token
 * is refreshed, and otherwise the in-app browser is opened at the authorize URL. The browser's
 * result comes back through onActivityResult, which checks the returned state and then trades the
 * code for tokens. Both the token exchange and the refresh store the tokens, call the account
 * lookup, and report to the listener that login saved. initialize must run first, because it opens
 * the preference file and sets the redirect URI and server mode that every request uses.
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
 * Login provider for the global Welbelor OAuth server: authorization-code login through an in-app
 * browser, then a token exchange, then an account lookup. Tokens and expiry live in a private
 * preference file, so a saved token lets login skip the browser on later runs.
 */
public class AuthForWelbelorGlobal extends MocaaAuthProvider {

	@SuppressWarnings("unused")
	private static final String TAG = "AuthForWelbelorGlobal";

	// PREFERENCE
	private static final String kPREPERENCE_NAME = "com.welbelor.tokenstore.global";
	/**
	 * These three keys hold the token pair and the absolute expiry time; a missing expiry reads as
	 * 0.
	 */
	private static final String kPREPERENCE_KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
	private static final String kPREPERENCE_KEY_REFRESH_TOKEN = "REFRESH_TOKEN";
	private static final String kPREPERENCE_KEY_EXPIRE_AT = "EXPIRE_AT";

	// REQUEST
	private static final int kWELBELOR_AUTH_REQUEST = 8797;

	/**
	 * The %s is filled with the server-mode prefix by getAPIURL. The exchange and the refresh post
	 * to the same Token endpoint and differ only in their grant_type.
	 */
	private static final String kURL_FORMAT_WEBZENAPI_AUTHORIZE = "https://%sapis.welbelor.com/OAuth/Authorize";
	private static final String kURL_FORMAT_WEBZENAPI_ACCESSTOKEN = "https://%sapis.welbelor.com/OAuth/Token";
	private static final String kURL_FORMAT_WEBZENAPI_REFRESHTOKEN = "https://%sapis.welbelor.com/OAuth/Token";
	private static final String kURL_FORMAT_WEBZENAPI_GETINFO = "https://%sapis.welbelor.com/Account/GetInfo";

	/**
	 * Stays empty until initialize sets it. The same value goes into the authorize URL and the
	 * code exchange, and OAuth requires the two to match.
	 */
	private String mRedirectionUrl = "";

	private final String mClientId;
	private final String mClientSecret;
	private final String mClientCallback;

	private String mUserId;
	private String mEmail;
	/**
	 * Overwritten each time an authorize URL is built. onActivityResult accepts a code only when
	 * the returned state equals this value.
	 */
	private String mState;
	/**
	 * login clears this flag and a successful refresh sets it. Once it is set, a 401 from the
	 * account lookup is reported to the listener instead of starting another refresh.
	 */
	private boolean mTokenRefreshed;

	/**
	 * Read once in initialize. A later change to the config is not seen until initialize runs
	 * again.
	 */
	private String mServerMode;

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
	 * Saved by login and used by every asynchronous result below; removeOAuthInfo sets it to null.
	 */
	private MocaaListener.LoginResultListener mLoginListener;

	/**
	 * Every token getter and update dereferences this without a check, so all of them need
	 * initialize to have run.
	 */
	private SharedPreferences mPreference;

	/**
	 * Returns "" both when no token is stored and when the stored expiry has passed, so callers
	 * treat an expired token the same as a missing one. The stored value itself is left in place.
	 */
	private String getAccessToken() {
		String accessToken = mPreference.getString(kPREPERENCE_KEY_ACCESS_TOKEN, "");

		if (TextUtils.isEmpty(accessToken)) {
			accessToken = "";
		}
		else {
			long expireAt = getExpireAt();

			if (MocaaOAuthUtils.isExpired(expireAt)) {
				accessToken = "";
			}
		}

		return accessToken;
	}

	/**
	 * No expiry check is made here; if the server refuses the token, refreshAccessToken falls back
	 * to the browser login.
	 */
	private String getRefreshToken() {
		String refreshToken = mPreference.getString(kPREPERENCE_KEY_REFRESH_TOKEN, "");
		return refreshToken;
	}

	private long getExpireAt() {
		long expireAt = mPreference.getLong(kPREPERENCE_KEY_EXPIRE_AT, 0);
		return expireAt;
	}

	/**
	 * The client credentials and callback are fixed for the life of the provider.
	 */
	AuthForWelbelorGlobal(String clientId, String clientSecret, String clientCallback) {
		mClientId = clientId;
		mClientSecret = clientSecret;
		mClientCallback = clientCallback;
	}

	@Override
	public void initialize(Activity activity) {
		mPreference = activity.getSharedPreferences(kPREPERENCE_NAME, Context.MODE_PRIVATE);

		if (null == mPreference) {
			throw new RuntimeException("Can't load Preferences Name:" + kPREPERENCE_NAME);
		}

		setAuthType(LoginProviderType.WELBELOR_GLOBAL);

		// This selects the host prefix that getAPIURL uses for every endpoint.
		mServerMode = MocaaSDK.getSdk().getConfig().getServerMode();

		mRedirectionUrl = activity.getPackageName() + "://mocaa";
	}

	/**
	 * A 130-bit random number written in base 32 gives a string of at most 26 characters. That is
	 * all digits and lowercase letters, so URL encoding leaves it unchanged. The browser's result
	 * must bring the same value back.
	 */
	private String generateState() {
		SecureRandom random = new SecureRandom();
		// Leading zero bits shorten the result, so the state can be fewer than 26 characters.
		String state = new BigInteger(130, random).toString(32);

		try {
			state = URLEncoder.encode(state, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return state;
	}

	/**
	 * expires_in is a lifetime in seconds, which calcExpireAtTime turns into the absolute time
	 * stored under EXPIRE_AT. This overload replaces both tokens.
	 */
	private void updateOAuthInfo(String accessToken, String refreshToken,
			long expireTime) {

		long expireAt = MocaaOAuthUtils.calcExpireAtTime(expireTime);

		SharedPreferences.Editor editor = mPreference.edit();

		editor.putString(kPREPERENCE_KEY_ACCESS_TOKEN, accessToken);
		editor.putString(kPREPERENCE_KEY_REFRESH_TOKEN, refreshToken);
		editor.putLong(kPREPERENCE_KEY_EXPIRE_AT, expireAt);

		editor.commit();
	}

	/**
	 * Used when a refresh response carries no new refresh token; the stored one is kept as it is.
	 */
	private void updateOAuthInfo(String accessToken, long expireTime) {

		long expireAt = MocaaOAuthUtils.calcExpireAtTime(expireTime);

		SharedPreferences.Editor editor = mPreference.edit();

		editor.putString(kPREPERENCE_KEY_ACCESS_TOKEN, accessToken);
		editor.putLong(kPREPERENCE_KEY_EXPIRE_AT, expireAt);

		editor.commit();
	}

	/**
	 * clear removes every key in this provider's preference file, not only the three token keys.
	 * The null check lets logout run even before initialize.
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
	 * Used together with removeOAuthInfo, so the next login starts with neither stored tokens nor
	 * these cookies.
	 */
	private void removeCookies(Context context) {
		MocaaUtils.clearCookieWithDomain(context, "welbelor.com");
		MocaaUtils.clearCookieWithDomain(context, ".welbelor.com");
		MocaaUtils.clearCookieWithDomain(context, "https://welbelor.com");
		MocaaUtils.clearCookieWithDomain(context, "https://.welbelor.com");
	}

	private void updateUserInfo(String userId, String email) {
		mUserId = userId;
		mEmail = email;
	}

	/**
	 * Posts the code as URL-encoded form data. A 200 response without an error field stores the
	 * tokens and moves on to the account lookup. An error field, a parse failure, any other status
	 * or a thrown exception ends the login with an error result.
	 */
	private void requestAccessToken(final Activity activity, String code) {
		String clientId = getClientId();
		String clientSecret = getClientSecret();

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("redirect_uri", mRedirectionUrl);
		params.put("code", code);
		params.put("grant_type", "authorization_code");

		final String contentText = MocaaHttpUtils.createUrlEncodeFormData(params);

		try {
			HttpURLConnection connection = MocaaHttpUtils.createConnectionForOAuth(getAPIURL(kURL_FORMAT_WEBZENAPI_ACCESSTOKEN));

			MocaaHttpRequest request = new MocaaHttpRequest();
			request.setIgoreBodyCrypto(true);
			request.request(connection, contentText, new MocaaHttpRequest.RequestListener() {

				@Override
				public void onRequestResult(int responseCode, String receivedText,
						Exception exception) {
					if (HttpURLConnection.HTTP_OK == responseCode) {
						try {
							JSONObject node = new JSONObject(receivedText);

							// optString gives "" and optLong gives 0 for absent keys, so only a
							// non-empty error field selects the failure branch.
							String error = node.optString("error");
							String accessToken = node.optString("access_token");
							String refreshToken = node.optString("refresh_token");
							long expireTime = node.optLong("expires_in");

							if (!TextUtils.isEmpty(error)) {
								mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null);
							}
							else {
								// requestUserGetInfo reads the token back through getAccessToken,
								// so the token has to be stored before that call.
								updateOAuthInfo(accessToken, refreshToken, expireTime);

								requestUserGetInfo(activity);
							}
						}
						catch (JSONException jsonException) {
							mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR,
									jsonException), null, null);
						}
					}
					else {
						mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR,
								"Http Response Code = " + Integer.toString(responseCode)), null, null);
					}
				}
			});
		}
		catch (Exception exception) {

			// Reached when building the connection or starting the request throws, before any
			// response arrives.
			mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, exception),
					null,
					null);
		}
	}

	/**
	 * A 401, or the 400 that OAuth answers for a refused grant, means the refresh token is no
	 * longer accepted, and the full browser login is restarted. Any other failure is reported to
	 * the listener.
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

		final String contentText = MocaaHttpUtils.createUrlEncodeFormData(params);

		try {
			HttpURLConnection connection = MocaaHttpUtils.createConnectionForOAuth(getAPIURL(kURL_FORMAT_WEBZENAPI_REFRESHTOKEN));

			MocaaHttpRequest request = new MocaaHttpRequest();
			request.setIgoreBodyCrypto(true);
			request.request(connection, contentText, new MocaaHttpRequest.RequestListener() {

				@Override
				public void onRequestResult(int responseCode, String receivedText,
						Exception exception) {
					if (HttpURLConnection.HTTP_OK == responseCode) {
						try {
							JSONObject node = new JSONObject(receivedText);

							String error = node.optString("error");
							String accessToken = node.optString("access_token");
							String refreshToken = node.optString("refresh_token");
							long expireTime = node.optLong("expires_in");

							if (!TextUtils.isEmpty(error)) {
								mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null);
							}
							else {
								// If the response leaves out refresh_token, the two-argument
								// update keeps the stored one instead of writing "" over it.
								if (TextUtils.isEmpty(refreshToken)) {
									updateOAuthInfo(accessToken, expireTime);
								}
								else {
									updateOAuthInfo(accessToken, refreshToken, expireTime);
								}
								// Set before the lookup, so a 401 on the new token is reported to
								// the listener rather than looping back here.
								mTokenRefreshed = true;

								requestUserGetInfo(activity);
							}
						}
						catch (JSONException jsonException) {
							mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR,
									jsonException), null, null);
						}
					}
					else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode
							|| HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
						// The browser login reuses the listener that login saved, so the caller
						// still gets a single result.
						startLoginActivity(activity);
					}
					else {
						mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR,
								"Http Response Code = " + Integer.toString(responseCode)), null, null);
					}
				}
			});
		}
		catch (Exception exception) {
			mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, exception),
					null,
					null);
		}
	}

	/**
	 * A 401 on the account lookup triggers a refresh, and a successful refresh calls this method
	 * again. If the refreshed token is also refused, that 401 is reported to the listener.
	 */
	private void requestUserGetInfo(final Activity activity) {

		// This is "" when the stored token has expired.
		final String accessToken = getAccessToken();

		try {
			HttpURLConnection connection = MocaaHttpUtils.createConnectionForOAuthApi(getAPIURL(kURL_FORMAT_WEBZENAPI_GETINFO),
					accessToken);

			MocaaHttpRequest request = new MocaaHttpRequest();
			request.setIgoreBodyCrypto(true);
			request.request(connection, "", new MocaaHttpRequest.RequestListener() {

				@Override
				public void onRequestResult(int responseCode, String receivedText,
						Exception exception) {
					if (HttpURLConnection.HTTP_OK == responseCode) {
						try {
							JSONObject node = new JSONObject(receivedText);

							// account_no becomes the user id, and it is cached for getUserId and
							// getEmail only after an error-free response.
							String accountNo = node.optString("account_no");
							String email = node.optString("email");
							String error = node.optString("error");

							if (!TextUtils.isEmpty(error)) {
								mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null);
							}
							else {
								updateUserInfo(accountNo, email);

								mLoginListener.onResult(MocaaAuthResult.resultFromSuccess(), accountNo, email);
							}
						}
						catch (JSONException jsonException) {
							mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR,
									jsonException), null, null);
						}
					}
					else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode && !mTokenRefreshed) {
						refreshAccessToken(activity);
					}
					else {
						mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR,
								"Http Response Code = " + Integer.toString(responseCode)), null, null);
					}
				}
			});
		}
		catch (Exception exception) {

			mLoginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, exception),
					null,
					null);
		}
	}

	/**
	 * Every call makes a new state, so only the result of the browser opened last can pass the
	 * state check.
	 */
	private String makeAuthorizeUrl() {
		String clientId = getClientId();
		String state = generateState();
		mState = state;

		Map<String, String> paramArray = new HashMap<String, String>();

		paramArray.put("client_id", clientId);
		paramArray.put("state", state);
		paramArray.put("scope", "email");
		paramArray.put("redirect_uri", mRedirectionUrl);
		paramArray.put("response_type", "code");

		return String.format("%s?%s", getAPIURL(kURL_FORMAT_WEBZENAPI_AUTHORIZE),
				MocaaOAuthUtils.getQueryParameter(paramArray));
	}

	/**
	 * The result returns to the host activity under kWELBELOR_AUTH_REQUEST. The host has to pass
	 * it on to onActivityResult for the login to go on.
	 */
	private void startLoginActivity(Activity activity) {
		String url = makeAuthorizeUrl();

		Intent it = new Intent(activity, InAppBrowserActivity.class);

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

	@Override
	public void login(Activity activity, MocaaListener.LoginResultListener listener) {
		mLoginListener = listener;
		// Clearing the flag here gives each login call its own chance at a refresh after a 401.
		mTokenRefreshed = false;

		String accessToken = getAccessToken();

		// For example, an expired access token with a stored refresh token reads as "" here and
		// takes the refresh branch. With no refresh token either, the browser opens.
		if (!TextUtils.isEmpty(accessToken)) {
			requestUserGetInfo(activity);
		}
		else {
			String refreshToken = getRefreshToken();

			if (TextUtils.isEmpty(refreshToken)) {
				startLoginActivity(activity);
			}
			else {
				refreshAccessToken(activity);
			}
		}
	}

	@Override
	public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
		// No request goes to the server, and success is reported unconditionally.
		removeOAuthInfo();
		removeCookies(activity);

		listener.onResult(MocaaAuthResult.resultFromSuccess());
	}

	@Override
	public void disconnect(Activity activity,
			MocaaListener.DisconnectResultListener listener) {
		// Same steps as logout: only local tokens, the listener and cookies are cleared.
		removeOAuthInfo();
		removeCookies(activity);

		listener.onResult(MocaaAuthResult.resultFromSuccess());
	}

	@Override
	public void updateStatus(Activity activity) {

	}

	@Override
	public String getPartnerCode() {
		return "PTN008";
	}

	@Override
	public String getUserId() {
		// Null until an account lookup succeeds, and null again after logout or disconnect.
		return mUserId;
	}

	@Override
	public String getEmail() {
		return mEmail;
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored, so results meant for other screens pass through
		// untouched.
		if (requestCode == kWELBELOR_AUTH_REQUEST) {
			if (Activity.RESULT_OK == resultCode) {
				String code = data.getStringExtra("code");

				// A null mState means this instance never built an authorize URL, so no code is
				// accepted.
				if (!TextUtils.isEmpty(code) && null != mState && mState.equals(data.getStringExtra("state"))) {
					requestAccessToken(activity, code);
					return;
				}
			}

			// A cancelled browser, a missing code and a state mismatch all reach this line and are
			// reported as a cancel.
			mLoginListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL), null, null);
		}
	}

	/**
	 * Unknown or null modes fall back to the empty prefix, the same as SERVER_LIVE. For example,
	 * SERVER_DEV turns the host part into dev-apis.
	 */
	private String getAPIURL(String apiURLFormat) {
		String prefixURL = "";

		if ("SERVER_LIVE".equals(mServerMode)) {
			// live server uses no prefix
		}
		else if ("SERVER_ALPHA".equals(mServerMode)) {
			prefixURL = "one-alpha-";
		}
		else if ("SERVER_DEV".equals(mServerMode)) {
			prefixURL = "dev-";
		}

		String apiURL = String.format(apiURLFormat, prefixURL);

		return apiURL;
	}

	@Override
	public String getToken(Context context) {
		// Returns "" for an expired token; no refresh is tried here.
		return getAccessToken();
	}

}
