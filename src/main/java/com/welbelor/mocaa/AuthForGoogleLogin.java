/*
 * Signs a user in through Google Sign-In, then fetches an OAuth access token, and reports one
 * result per login request to the listener given to login. login builds a GoogleApiClient on first
 * use and connects it. onConnected then opens the sign-in screen, and onActivityResult reads the
 * chosen account. requestAccessToken fetches the token on a background thread before
 * notifyLoginListener reports. Connection failures that have a resolution go through a resolution
 * activity and then reconnect. The pending activity and listener are shared by these callbacks,
 * and status follows whether the client is connected.
 */
package com.welbelor.mocaa;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.io.IOException;

/**
 * Registers itself as the client's connection and connection-failure callbacks, so onConnected and
 * onConnectionFailed carry on a login started by login.
 */
public class AuthForGoogleLogin extends MocaaAuthProvider implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = "AuthForGoogleLogin";

    // Request code to use when launching the resolution activity
    private static final int REQUEST_CODE_RESOLVE_ERR = 9620;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Set while a resolution activity started by onConnectionFailed is open, so further connection
     * failures are ignored until onActivityResult receives REQUEST_CODE_RESOLVE_ERR and resets it.
     */
    private boolean mResolvingError;

    /**
     * Activity and listener of the login in progress. Later callbacks use them to launch
     * activities and report, and notifyLoginListener clears both after reporting.
     */
    private Activity mLastAccessActivity;
    private MocaaListener.LoginResultListener mLastLoginRequestListener;

    // User info
    private String mUserId;
    private String mEmail;
    /**
     * Starts empty and getToken returns it as is. After a token fetch that ends in an exception it
     * holds whatever the background task returned, which can be null.
     */
    private String mAccessToken = "";

    // Request code to use when launching the sign-in
    private static final int REQUEST_SIGN_IN = 2920;

    public AuthForGoogleLogin() {
        setAuthType(LoginProviderType.GOOGLE);
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        // When no client exists yet, or the client is not connected, this sets Initialized.
        updateStatus(activity);
    }

    /**
     * Resets the cached identity. The token goes back to an empty string rather than null, so
     * getToken returns empty afterwards.
     */
    private void clearUserInfo() {
        mUserId = null;
        mEmail = null;
        mAccessToken = "";
    }

    private void clearLoginHandlderInfo() {
        mLastAccessActivity = null;
        mLastLoginRequestListener = null;
    }

    @Override
    public void release() {
        super.release();
        // The client is dropped after disconnecting so the next login builds a new one. User info
        // is cleared only when a client existed.
        if (null != mGoogleApiClient) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = null;
            clearUserInfo();
        }
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        // Any earlier pending request is forgotten before the new activity and listener are stored
        // below.
        mLastAccessActivity = null;
        mLastLoginRequestListener = null;

        // The client is built once and reused across logins until release discards it.
        if (null == mGoogleApiClient) {
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

        }

        mLastAccessActivity = activity;
        mLastLoginRequestListener = listener;
        // Connecting completes asynchronously, and onConnected or onConnectionFailed continues the
        // login from there.
        mGoogleApiClient.connect();
    }

    @Override
    public void updateStatus(Activity activity) {
        if(null != mGoogleApiClient){
			/*
			 * 클라이언트는 생성되어 있음.
			 * 매번 클라이언트를 해제하고 다시 생성하지 않으므로
			 * 클라이언트 연결 여부로 OAuth 커넥션을 판정한다.
 			 */
            if(mGoogleApiClient.isConnected()){
                setStatus(Status.Authenticated);
                return;
            }
        }

        // No client, or a client that is not connected (for example after logout or disconnect),
        // maps to Initialized.
        setStatus(Status.Initialized);
        return;
    }

    @Override
    public void logout(final Activity activity, final MocaaListener.LogoutResultListener listener) {
        // Logout is available when session is connected.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            // Sign-out completes asynchronously. The callback disconnects first, so updateStatus
            // sees no connection and sets Initialized before success is reported whatever the
            // Result holds.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<com.google.android.gms.common.api.Result>() {
                        @Override
                        public void onResult(com.google.android.gms.common.api.Result result) {
                            //업데이트 상태
                            mGoogleApiClient.disconnect();
                            clearUserInfo();
                            updateStatus(activity);
                            listener.onResult(MocaaAuthResult.resultFromSuccess());
                        }
                    } );
        }else{
            // Without a connected client there is no session to sign out of, so failure is
            // reported at once.
            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
        }
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Same sequence as logout, but revokes the app's access instead of only signing out.
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                    new ResultCallback<com.google.android.gms.common.api.Result>() {
                        @Override
                        public void onResult(com.google.android.gms.common.api.Result status) {
                            //업데이트 상태
                            mGoogleApiClient.disconnect();
                            clearUserInfo();
                            updateStatus(activity);
                            listener.onResult(MocaaAuthResult.resultFromSuccess());
                        }
                    }
            );
        } else {
            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Handles two request codes: the error resolution started by onConnectionFailed and the
        // sign-in screen started by onConnected. Other codes only reach the base class.
        if (REQUEST_CODE_RESOLVE_ERR == requestCode) {
            // The resolution has finished either way, so a later connection failure may start a
            // new one.
            mResolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                // Reconnecting after a successful resolution lets onConnected start the sign-in
                // screen. The check avoids calling connect while a connection is under way or
                // already up.
                if (!mGoogleApiClient.isConnecting()
                        && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            } else {
                notifyLoginListener(false, MocaaError.SDK_3RDPARTY_AUTH_CANCEL, null);
            }
        } else if (REQUEST_SIGN_IN == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The user has successfully logged in.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    acct.getDisplayName();

                    mEmail = acct.getEmail();
                    mUserId = acct.getId();

                    // The token request reports to the listener when it finishes, so the login
                    // result arrives after this method returns.
                    requestAccessToken(mLastAccessActivity);
                    // The client is still connected here, so status becomes Authenticated before
                    // the token arrives.
                    updateStatus(mLastAccessActivity);
                } else {
                    // Pass error code
                    mGoogleApiClient.disconnect();
                    notifyLoginListener(false, MocaaError.SDK_3RDPARTY_AUTH_FAILED, null);
                }
            } else {
                // User cancel
                mGoogleApiClient.disconnect();
                notifyLoginListener(false, MocaaError.SDK_3RDPARTY_AUTH_CANCEL, null);
            }
        }
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only one resolution runs at a time, and failures reported while one is open are dropped.
        if (!mResolvingError){
            if (result.hasResolution()) {
                try {
                    mResolvingError = true;
                    // The result returns to onActivityResult with REQUEST_CODE_RESOLVE_ERR, which
                    // reconnects on RESULT_OK and reports a cancel otherwise.
                    result.startResolutionForResult(mLastAccessActivity, REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the connection is simply tried
                    // again.
                    mGoogleApiClient.connect();
                }
            } else {
                int err = result.getErrorCode();
                // For example, an error code of 12 becomes the text ErrorCode:12, passed along as
                // the error object.
                String errString = String.format("ErrorCode:%d", err);
                notifyLoginListener(false, MocaaError.SDK_3RDPARTY_AUTH_FAILED, errString);
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The sign-in screen is launched only when status is not already Authenticated.
        if(getStatus() != Status.Authenticated){
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            // Uses the activity stored by login. The result comes back through onActivityResult
            // with REQUEST_SIGN_IN.
            mLastAccessActivity.startActivityForResult(signInIntent, REQUEST_SIGN_IN);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Reports the pending login once. Success passes the cached id and email; failure passes the
     * error code, the optional error object and a null identity. The pending pair is then cleared,
     * so a second report for the same request throws.
     */
    private void notifyLoginListener(boolean isSuccess, int errorCode, Object errorObject) {
        if(null == mLastLoginRequestListener){
            throw new RuntimeException("WZAuthForGooglePlus:Login Handler is null");
        }

        if (isSuccess) {
            mLastLoginRequestListener.onResult(MocaaAuthResult.resultFromSuccess(), mUserId, mEmail);
        } else {
            mLastLoginRequestListener.onResult(MocaaAuthResult.resultFromError(errorCode, errorObject), null, null);
        }

        clearLoginHandlderInfo();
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
        return "PTN004";
    }

    /**
     * Fetches an OAuth token for the signed-in email. GoogleAuthUtil.getToken is a blocking call,
     * so it runs in doInBackground, and the login result is reported from onPostExecute on the
     * main thread.
     */
    private void requestAccessToken(final Activity context) {
        final String scopes = "oauth2:profile";

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            // Holds the exception caught in the background so onPostExecute can choose between
            // success and failure.
            Exception innerRaisedException;

            @Override
            protected String doInBackground(Void... params) {
                String token = null;
                try {
                    // The account is identified by the email read from the sign-in result, with
                    // account type com.google.
                    Account account = new Account(mEmail, "com.google");
                    token = GoogleAuthUtil.getToken(context, account, scopes);
                } catch (IOException transientEx) {
                    // Network or server error, try later
                    Log.e(TAG, transientEx.toString());
                    innerRaisedException = transientEx;

                } catch (UserRecoverableAuthException e) {
                    Log.e(TAG, e.toString());
                    innerRaisedException = e;
                } catch (GoogleAuthException authEx) {
                    // The call is not ever expected to succeed
                    // assuming you have already verified that
                    // Google Play services is installed.
                    Log.e(TAG, authEx.toString());
                    innerRaisedException = authEx;
                } catch (Exception ex) {
                    // Any other exception is also logged and stored, so every exception path ends
                    // in a failure report.
                    Log.e(TAG, ex.getLocalizedMessage());
                    innerRaisedException = ex;
                }
                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                MocaaLog.logDebug(TAG, "Google Sign In Access token retrieved");
                mAccessToken = token;
                // Success depends only on whether an exception was stored; the token was saved
                // above in either case.
                if (innerRaisedException == null) {
                    notifyLoginListener(true, 0, null);
                } else {
                    notifyLoginListener(false, MocaaError.SDK_3RDPARTY_AUTH_FAILED, innerRaisedException);
                }
            }
        };

        task.execute();
    }

    @Override
    public String getToken(Context context) {
        return mAccessToken;
    }
}
