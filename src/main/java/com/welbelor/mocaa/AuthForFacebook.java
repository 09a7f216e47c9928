/*
 * Implements Facebook login for the Mocaa auth providers on top of the Facebook SDK. initialize
 * must run first: it creates the CallbackManager, sets the auth type and derives the status from
 * the current token. login either reuses an unexpired token or opens the SDK login, whose outcome
 * arrives only once the activity forwards its results through onActivityResult. A successful login
 * chains two asynchronous Graph calls: requestProfile fetches the id and email, then
 * mappingBusinessMultiAppInfo fetches the business-scoped ids. Only the second call reports
 * success, with mUserId widened to a comma-separated id list.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthForFacebook extends MocaaAuthProvider {
    private static String TAG = "WZAuthForFacebook";

    /**
     * Null until initialize runs; login registers its handlers on it, and onActivityResult feeds
     * it the login activity's result.
     */
    private CallbackManager callbackManager = null;

    /**
     * After a completed login, holds the profile id followed by each other business-scoped id,
     * comma-separated.
     */
    private String mUserId;
    private String mEmailAddress;
    /**
     * Every id returned by ids_for_business, including one equal to the profile id; rebuilt on
     * each login and cleared by release.
     */
    private ArrayList<String> mBusinessIdArray;

    AuthForFacebook() {
        super();
    }

    @Override
    public String getToken(Context context) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            return accessToken.getToken();
        }

        // With no current token this returns an empty string rather than null.
        return "";
    }

    @Override
    public void setupParams(JSONObject params) {
    }

    @Override
    public void initialize(final Activity activity) {
        super.initialize(activity);

        setAuthType(LoginProviderType.FACEBOOK);

        // login and onActivityResult both use this instance, so initialize must run before them.
        callbackManager = CallbackManager.Factory.create();
        updateStatus(activity);
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        // Registers handlers for this call's listener, so that listener receives the outcome of
        // the SDK login dialog.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Success does not report yet; it moves on to the profile request with the new
                // token.
                requestProfile(activity, loginResult.getAccessToken(), listener);
            }

            @Override
            public void onCancel() {
                // A user cancel maps to SDK_3RDPARTY_AUTH_CANCEL with no id or email.
                listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL), null, null);
            }

            @Override
            public void onError(FacebookException error) {
                MocaaLog.logException(TAG, error.getLocalizedMessage());

                // An SDK error that is itself a cancellation is reported as a cancel rather than a
                // failure, with the error attached.
                if (error instanceof FacebookOperationCanceledException) {
                    listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_CANCEL, error), null, null);
                } else {
                    listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null);
                }
            }
        });

        // An existing unexpired token skips the login dialog and goes straight to the profile request.
        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at != null && !at.isExpired()) {
            requestProfile(activity, at, listener);
            return;
        }

        MocaaLog.logDebug(TAG, "Session is null.");
        // Asks for the email and public_profile read permissions; the result comes back through
        // onActivityResult into the handlers registered above.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Any existing token, expired or not, counts as an open session.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
            // After logOut the current token is null, so the status drops to Initialized.
            updateStatus(activity);

            listener.onResult(MocaaAuthResult.resultFromSuccess());
            return;
        }

        // With no token the call fails with a fixed message and changes nothing.
        listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED,"Session Already closed"));
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        // Behaves exactly like logout: same check, same calls and same results.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
            updateStatus(activity);

            listener.onResult(MocaaAuthResult.resultFromSuccess());
            return;
        }

        listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED,"Session Already closed"));
    }

    @Override
    public boolean canDisconnect() {
        return true;
    }

    @Override
    public void updateStatus(Activity activity) {
        AccessToken curToken = AccessToken.getCurrentAccessToken();

        // No token maps to Initialized, an expired token to Expired, and any other to
        // Authenticated.
        if (curToken == null) {
            setStatus(Status.Initialized);
        } else if (curToken.isExpired() == true) {
            setStatus(Status.Expired);
        } else {
            setStatus(Status.Authenticated);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Ignored until initialize has created the manager.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getUserId() {
        // Null before login; afterwards it may hold several comma-separated ids.
        return mUserId;
    }

    @Override
    public String getEmail() {
        return mEmailAddress;
    }

    @Override
    public String getPartnerCode() {
        return "PTN002";
    }

    @Override
    public void release() {
        // Drops the cached user data before the base release runs.
        mUserId = null;
        mEmailAddress = null;
        mBusinessIdArray = null;

        super.release();
    }

    private void mappingBusinessMultiAppInfo(final Activity activity, AccessToken token, final MocaaListener.LoginResultListener listener) {
        // Runs after requestProfile has filled mUserId, which the merge below depends on.
        GraphRequest req = GraphRequest.newGraphPathRequest(token, "/me/ids_for_business", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();

                if(error == null) {
                    try {
                        // The raw response text is parsed again; a missing data array throws
                        // JSONException and is reported as a failure.
                        JSONObject jObj = new JSONObject(response.getRawResponse());
                        JSONArray jArray = jObj.getJSONArray("data");

                        mBusinessIdArray = new ArrayList<String>();

                        StringBuilder unionIds = new StringBuilder();
                        // The profile id always comes first.
                        unionIds.append(mUserId);

                        int len = jArray.length();
                        for(int idx=0;idx<len;idx++) {
                            JSONObject obj = jArray.getJSONObject(idx);

                            String userIdOfApp = obj.getString("id");
                            mBusinessIdArray.add(userIdOfApp);

                            // Ids equal to the profile id are skipped so it is not listed twice.
                            // For example, mUserId 100 with data ids 100, 200 and 300 gives
                            // 100,200,300, while mBusinessIdArray keeps all three.
                            if(!mUserId.equals(userIdOfApp)) {
                                unionIds.append(",");
                                unionIds.append(userIdOfApp);
                            }
                        }

                        mUserId = unionIds.toString();

                        // The status is refreshed before the listener hears of success.
                        updateStatus(activity);

                        listener.onResult(MocaaAuthResult.resultFromSuccess(), mUserId, mEmailAddress);
                    } catch (JSONException e) {
                        listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e), null, null);
                    }
                } else {
                    // A Graph error fails the login with the SDK error attached and leaves mUserId
                    // as the plain profile id.
                    listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null);
                }
            }
        });

        req.setHttpMethod(HttpMethod.GET);
        // Asynchronous: the listener is called from the callback above, not from here.
        req.executeAsync();
    }

    private void requestProfile(final Activity activity, final AccessToken token, final MocaaListener.LoginResultListener listener) {
        GraphRequest req = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                if (user != null) {
                    // optString yields an empty string for a missing field, for example when no
                    // email is shared.
                    mUserId = user.optString("id");
                    mEmailAddress = user.optString("email");

                    // The listener hears nothing yet; the business-id request reports the final
                    // result.
                    mappingBusinessMultiAppInfo(activity, token, listener);
                } else {
                    // With no user object the login is reported as failed, with no id or email.
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), null, null);
                }
            }
        });

        Bundle parameters = new Bundle();
        // Only the id and email fields are requested.
        parameters.putString("fields", "id,email");

        req.setParameters(parameters);
        req.executeAsync();
    }
}
