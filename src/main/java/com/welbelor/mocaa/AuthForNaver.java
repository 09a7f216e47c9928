/*
 * Signs in through the Naver OAuth login library, then reads the user's id and email from a
 * profile XML endpoint. The shared OAuthLogin instance is set up in initialize, which has to run
 * before login. login opens the library's login activity only when no access token is stored, and
 * in either case continues to requestNaverUserInformation. Only when the reply holds both enc_id
 * and email are they cached and status set to Authenticated. Otherwise status follows the tokens
 * the library holds, and disconnect deletes them on a background thread.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AuthForNaver extends MocaaAuthProvider {

    private static final String TAG = "WZAuthForNaver";

    /**
     * Element names that parseProfileXml matches case-insensitively; enc_id supplies the user id.
     */
    private static final String EMAIL_TAG = "email";
    private static final String USERID_TAG = "enc_id";

    private final String mClientId;
    private final String mClientSecret;
    private final String mClientName;
    private final String mClientCallback;
    private OAuthLogin mNaverOAuthLogin;

    private String mUserId = null;
    private String mEmail = null;

    private static final String URL_USER_PROFILE = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";

    /**
     * The config is only stored here; its emptiness is checked later in initialize.
     */
    public AuthForNaver(String clientId, String clientSecret, String clientName, String clientCallback) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mClientName = clientName;
        mClientCallback = clientCallback;

        mNaverOAuthLogin = OAuthLogin.getInstance();
        mNaverOAuthLogin.setMarketLinkWorking(false);
    }

    private void clearUserInfo() {
        mUserId = null;
        mEmail = null;
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        setAuthType(LoginProviderType.NAVER);
        // All four values must be non-empty, and any empty one makes initialize throw before the
        // library is set up.
        if(    TextUtils.isEmpty(mClientId)
                || TextUtils.isEmpty(mClientSecret)
                || TextUtils.isEmpty(mClientName)
                || TextUtils.isEmpty(mClientCallback)
                ){
            throw new RuntimeException("Naver Auth Config is empty");
        }
        mNaverOAuthLogin.init(activity, mClientId, mClientSecret, mClientName);
        updateStatus(activity);
    }

    @Override
    public void release() {
        super.release();
        clearUserInfo();
        mNaverOAuthLogin = null;
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {

        // A null or an empty token both lead to the interactive login.
        String currentAccessToken = mNaverOAuthLogin.getAccessToken(activity);
        if(TextUtils.isEmpty(currentAccessToken)) {
            // 로그인 토큰을 우선 요청하고, 성공 시 추가로 사용자 정보를 요청한다.
            mNaverOAuthLogin.startOauthLoginActivity(activity, new OAuthLoginHandler() {
                @Override
                public void run(boolean isSuccess) {
                    if (isSuccess) {
                        // On success the new token is stored in the library, and
                        // requestNaverUserInformation reads it back from there.
                        requestNaverUserInformation(activity, listener);
                    } else {
                        OAuthErrorCode errCode = mNaverOAuthLogin.getLastErrorCode(activity);
                        // A user cancel gets its own error code; any other failure carries the
                        // library's last error description.
                        if(OAuthErrorCode.CLIENT_USER_CANCEL == errCode) {
                            // User cancel
                            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL), null, null);
                        } else {
                            String errDesc = mNaverOAuthLogin.getLastErrorDesc(activity);
                            listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, errDesc), null, null);
                        }
                    }
                }
            });
        } else {
            // A stored token skips the login screen. If the profile reply then lacks an id or
            // email, the listener gets SDK_3RDPARTY_AUTH_INVALID_USERINFO.
            requestNaverUserInformation(activity, listener);
        }
    }

    private void requestNaverUserInformation(final Activity activity, final MocaaListener.LoginResultListener listener) {
        final String currentAccessToken = mNaverOAuthLogin.getAccessToken(activity);

        try {
            // Exceptions thrown while building or sending the request land in the catch below and
            // report SDK_3RDPARTY_AUTH_FAILED.
            HttpURLConnection conn = MocaaHttpUtils.createConnectionForOAuthApi(URL_USER_PROFILE, currentAccessToken);
            MocaaHttpRequest httpRequest = new MocaaHttpRequest();
            httpRequest.setIgoreBodyCrypto(true);
            httpRequest.request(conn, "", new MocaaHttpRequest.RequestListener() {
                @Override
                public void onRequestResult(int resultStatusCode, String resultData, Exception e) {

                    // The status code and exception are not consulted; only a successful parse
                    // counts. A null body makes StringReader throw inside parseProfileXml, which
                    // catches it and returns false.
                    if(parseProfileXml(resultData)){
                        // Status is set only after both fields are cached, so getUserId and
                        // getEmail return non-empty values when success is reported.
                        setStatus(Status.Authenticated);
                        listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail());
                    } else {
                        listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_INVALID_USERINFO), null, null);
                    }
                }
            });
        } catch (Exception e){
            listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e), null, null);
        }
    }

    /**
     * Walks the XML with a pull parser, remembering the name of the latest start tag and taking
     * the text under email or enc_id. A body with both elements holding text sets both fields and
     * returns true. A body lacking either one leaves the cached fields untouched and returns
     * false.
     */
    private boolean parseProfileXml(String xmlText){
        boolean hasUserInfo = false;
        String fetchedUserId = null;
        String fetchedEmail = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(new StringReader(xmlText));
            int eventType = parser.getEventType();
            String currentTagName = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
                    ;
                } else if (eventType == XmlPullParser.START_TAG) {
                    currentTagName = parser.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Clearing the name on END_TAG keeps whitespace text between elements from
                    // being taken as a field value.
                    currentTagName = "";
                } else if (eventType == XmlPullParser.TEXT) {
                    String text = parser.getText();
                    if (!TextUtils.isEmpty(currentTagName)) {
                        if(currentTagName.equalsIgnoreCase(EMAIL_TAG)) {
                            // If an element repeats, its last occurrence wins.
                            fetchedEmail = text;
                        } else if(currentTagName.equalsIgnoreCase(USERID_TAG)) {
                            fetchedUserId = text;
                        }
                    }
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            MocaaLog.logException(TAG, e.getLocalizedMessage());
        } catch (IOException e) {
            MocaaLog.logException(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            // Parse failures are only logged, and fields read before the failure still count
            // below.
            MocaaLog.logException(TAG, e.getLocalizedMessage());
        }

        // Both values must be non-empty for the cache to change, so a partial result leaves
        // earlier values in place.
        if (!TextUtils.isEmpty(fetchedUserId)
                && !TextUtils.isEmpty(fetchedEmail)
                ) {
            mUserId = fetchedUserId;
            mEmail = fetchedEmail;
            hasUserInfo = true;
        }

        return hasUserInfo;
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Status is then recomputed from whatever tokens the library still holds.
        mNaverOAuthLogin.logout(activity);
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
        try {
            // Token deletion runs in doInBackground, and the listener is called from onPostExecute
            // on the main thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    mNaverOAuthLogin.logoutAndDeleteToken(activity);
                    return null;
                }

                @Override
                protected void onPostExecute(Void param) {
                    updateStatus(activity);
                    clearUserInfo();
                    listener.onResult(MocaaAuthResult.resultFromSuccess());
                }

            }.execute();
        } catch (Exception e) {
            // Only exceptions thrown while starting the task reach this catch.
            listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e));
        }
    }

    @Override
    public void updateStatus(Activity activity) {

        // Checked in order: a stored access token means Authenticated, otherwise a stored refresh
        // token means Expired, otherwise Initialized.
        if(mNaverOAuthLogin.getAccessToken(activity) != null) {
            setStatus(Status.Authenticated);
        } else if (mNaverOAuthLogin.getRefreshToken(activity) != null) {
            setStatus(Status.Expired); // refresh도 만료됐을 수 있겠지만 그건 다시 Auth 요청을 하면 알 수 있다.
        } else {
            setStatus(Status.Initialized);
        }

    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String getPartnerCode() {
        return "PTN003";
    }

    @Override
    public String getToken(Context context) {
        String token = mNaverOAuthLogin.getAccessToken(context);
        // A missing token is returned as an empty string, not null.
        token = (token == null) ? "" : token;
        return token;
    }

}
