/*
 * Links a Google Play Games Services client to the SDK's server sign-in and sign-out calls, and
 * passes achievement and leaderboard calls on to the Games API. signIn stores the activity and
 * listener, builds the client once, and connects. onConnected then reads the app and player ids,
 * requestGameAuthCode fetches a server auth code off the UI thread, and requestSignInApi sends all
 * of it through MocaaPlayGameServiceApi. Each flow's result goes to the stored listener through
 * notifyResultListener, which then clears the activity and listener, so a new signIn or signOut
 * must set them again. Sign-in and sign-out outcomes are also written to the SDK config as Using,
 * NotUsing or UserCanceled.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

public class MocaaGooglePlayGameConnection implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = MocaaGooglePlayGameConnection.class.getSimpleName();

    /**
     * Built lazily by createApiClient. release and a sign-out from the Play Games UI set it back
     * to null, which is why every Games call below checks it first.
     */
    private GoogleApiClient mGoogleApiClient;
    private Activity mActivity;
    /**
     * These hold the activity and listener of the flow now running. A null listener tells
     * onConnected and onConnectionFailed that no caller is waiting.
     */
    private MocaaListener.ApiListener mListener;

    /**
     * True while a resolution screen is open. It is reset by onActivityResult, clearReferenceInfo
     * and signIn.
     */
    private boolean mResolvingError;
    private String mAppId;
    private String mPlayerId;
    /**
     * Nothing in this class sets the partner id or token to anything but an empty string.
     */
    private String mPartnerId;
    private String mPartnerToken;
    /**
     * Holds an empty string when the server auth code request did not succeed.
     */
    private String mAuthCode;
    private String mOAuthClientId;
    /**
     * These request codes come back through onActivityResult, so the host activity has to forward
     * its results to this class.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 2141;
    private static final int REQUEST_ACHIEVEMENTS = 2142;
    private static final int REQUEST_LEADERBOARD = 2143;

    /**
     * The OAuth client id is passed to getGamesServerAuthCode when sign-in asks for the server
     * auth code.
     */
    MocaaGooglePlayGameConnection(String oauthClientId) {
        mOAuthClientId = oauthClientId;
    }


    /**
     * Only checks that Play Services are available and shows the platform error dialog when they
     * are not. It does not connect.
     */
    public void initialize(Activity activity){
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if(status != ConnectionResult.SUCCESS) {
            alertGooglePlusService(status, activity);
        };
    }

    /**
     * Disconnects and drops the client, then resets the ids to empty strings and clears the
     * activity, listener and guard. The next signIn builds a new client.
     */
    public void release() {
        if(mGoogleApiClient!=null) {
            if(mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = null;
        }
        clearConnectionInfo();
        clearReferenceInfo();
    }

    public boolean isConnected() {
        if(null!=mGoogleApiClient)
            return mGoogleApiClient.isConnected();

        return false;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (REQUEST_CODE_RESOLVE_ERR == requestCode) {
            mResolvingError = false;

            // Resolution succeeded, so connect to Google Play Services again
            if (resultCode == Activity.RESULT_OK) {
                // Reconnects only when the client is neither connecting nor connected, so a second
                // connect is not started. A successful connect ends in onConnected, which resumes
                // sign-in.
                if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            } else { // fail critical
                if(resultCode==Activity.RESULT_CANCELED) {
                    // Saves the user's cancel to the config as UserCanceled before telling the
                    // listener with code 100601.
                    saveUserCanceledToConfig();
                    notifyResultListener(MocaaError.SDK_GOOGLE_PGS_CONNECTION_CANCEL, "Activity.RESULT_CANCELED");
                }else{
                    notifyResultListener(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL, "PGS Client connect fail");
                }
            }
        } else if(REQUEST_ACHIEVEMENTS==requestCode || REQUEST_LEADERBOARD == requestCode) {
            // the user signed out from the Play Games UI
            if (resultCode == GamesActivityResultCodes.RESULT_SIGN_OUT) {
                // The user signed out inside the Play Games UI, so no caller listener exists. A
                // log-only listener is installed so the server sign-out has a target, and it
                // reuses the ids kept from the last sign-in. The client is nulled first, so the
                // release at the end skips the disconnect.
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
                mListener = new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult mocaaResult) {
                        Log.d("MocaaSDK", mocaaResult.toResultDescription());
                    }
                };
                mActivity = activity;
                requestSignOutApi();
            }
        }
    }

    private void alertGooglePlusService(int status, Activity activity) {
        // Request code 0 and an empty cancel handler mean that dismissing this dialog reports
        // nothing to any listener.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                activity, status, 0,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }
        );
        dialog.show();
    }

    private void clearReferenceInfo() {
        this.mActivity = null;
        this.mListener = null;
        // Resetting the guard here keeps an aborted resolution from blocking the next flow's
        // onConnectionFailed.
        this.mResolvingError = false;
    }

    private void clearConnectionInfo() {
        this.mAppId = "";
        this.mPartnerId = "";
        this.mPartnerToken = "";
        this.mPlayerId = "";
        this.mAuthCode = "";
    }

    private void createApiClient(Context ctx) {
        if(null==this.mGoogleApiClient) {
            // This object serves as both the connection and the failure callback. Because the
            // client is built only when it is null, repeated sign-ins reuse it.
            this.mGoogleApiClient = new GoogleApiClient.Builder(ctx, this, this)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // This guard allows one resolution screen at a time. It is cleared when the resolution
        // result returns or when the references are cleared. A connection lost after a
        // suspension, with no flow waiting, has no one to tell.
        if (mListener != null && !mResolvingError) {
            if (result.hasResolution()) {
                try {
                    // The guard is set before the screen launches, so a second failure while it is
                    // open is ignored.
                    mResolvingError = true;
                    result.startResolutionForResult(this.mActivity, REQUEST_CODE_RESOLVE_ERR );
                } catch (IntentSender.SendIntentException e) {
                    mGoogleApiClient.connect();
                }
            } else {
                int errorCode = result.getErrorCode();
                // Appends the raw code to the message. For example, errorCode 4 gives "Game
                // Service Client can not connect / ErrorCode:4".
                String errorCodeDesc = String.format(" / ErrorCode:%d", errorCode);

                notifyResultListener(MocaaError.SDK_INTERNAL_ERROR, "Game Service Client can not connect" + errorCodeDesc);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A connection restored after a suspension, with no flow waiting, needs no new sign-in.
        if (mListener == null) {
            return;
        }
        try {
            String appId = Games.getAppId(this.mGoogleApiClient);
            String player = Games.Players.getCurrentPlayerId(this.mGoogleApiClient);

            mAppId = appId;
            mPartnerId = "";
            mPartnerToken = "";
            mPlayerId = player;
            // Sign-in continues asynchronously: the auth code task calls requestSignInApi when it
            // finishes.
            requestGameAuthCode();

        } catch(Exception e) {
            // Any exception from reading the ids is reported with the exception object itself as
            // the description.
            notifyResultListener(MocaaError.SDK_INTERNAL_EXCEPTION, e);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // do nothing
    }

    /**
     * The guard is reset here so a stale resolution flag cannot swallow this sign-in's failure
     * callback.
     */
    public void signIn(Activity activity, MocaaListener.ApiListener listener) {
        this.mListener = listener;
        this.mActivity = activity;
        mResolvingError = false;

        createApiClient(activity);
        // An already-connected client will not fire onConnected again, so it is called directly to
        // run the sign-in steps.
        if (this.mGoogleApiClient.isConnected()) {
            onConnected(null);
        } else {
            this.mGoogleApiClient.connect();
        }
    }

    public void signOut(Activity activity, MocaaListener.ApiListener listener) {
        this.mListener = listener;
        this.mActivity = activity;

        if(isConnected()) {
            try {
                Games.signOut(this.mGoogleApiClient);
                this.mGoogleApiClient.disconnect();
            } catch ( SecurityException sex ) { }

            requestSignOutApi();

        } else {
            // Without a connection, no server sign-out is sent, and the listener gets
            // SDK_INTERNAL_ERROR.
            notifyResultListener(MocaaError.SDK_INTERNAL_ERROR, "GoogleApiClient was already disconnected.");
        }
    }

    private void requestGameAuthCode() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // await blocks, so the call runs in doInBackground. onPostExecute then continues
                // on the UI thread.
                Games.GetServerAuthCodeResult result = Games.getGamesServerAuthCode(
                        MocaaGooglePlayGameConnection.this.mGoogleApiClient, mOAuthClientId).await();

                // A failed status yields an empty code, and sign-in is still sent with it.
                return ( result.getStatus().isSuccess() ) ? result.getCode() : "";
            }

            @Override
            protected void onPostExecute(String token) {
                MocaaGooglePlayGameConnection.this.mAuthCode = token;
                requestSignInApi();
            }
        }.execute();
    }

    private void requestSignInApi() {
        MocaaPlayGameServiceApi.makePlayGameSignInRequest(
                this.mActivity, this.mAppId, this.mPartnerId, this.mPartnerToken,
                this.mPlayerId, this.mAuthCode, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult mocaaResult) {
                        notifyResultListener(mocaaResult);

                        // Play Games is marked as in use only when the call succeeded and the
                        // server returned 1, the NO_ERROR value.
                        if(mocaaResult.isSuccess() && mocaaResult.getServerReturnCode()==1)
                            saveLoginToConfig();
                    }}).request();
    }

    private void requestSignOutApi() {
        MocaaPlayGameServiceApi.makePlayGameSignOutRequest(
                this.mActivity, this.mAppId, this.mPartnerId,
                this.mPlayerId, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult mocaaResult) {
                        notifyResultListener(mocaaResult);
                        if(mocaaResult.isSuccess() && mocaaResult.getServerReturnCode()==1)
                            removeLoginToConfig();
                        // Runs whatever the outcome, dropping the client and resetting the ids
                        // after the listener has been told.
                        release();
                    }}).request();
    }

    /**
     * Both overloads call the listener and then clear it, so each signIn or signOut flow delivers
     * one result. A later result needs a new flow to set the listener again.
     */
    private void notifyResultListener(int sdkErrorCode, Object errorDescription) {
        mListener.onResult(MocaaApiResult.resultFromError(sdkErrorCode, errorDescription));
        clearReferenceInfo();
    }

    private void notifyResultListener(MocaaApiResult result) {
        mListener.onResult(result);
        clearReferenceInfo();
    }

    /* package */ void onStart(Activity activity) {
        // do nothing
    }

    /* package */ void onStop(Activity activity) {
    }

    private void saveLoginToConfig() {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig mocaaConfig = sdk.getConfig();
        // The three helpers each write one of Using, NotUsing or UserCanceled into the shared SDK
        // config.
        mocaaConfig.setGetPlayGameService(GetPlayGameServiceType.Using);
    }

    private void removeLoginToConfig() {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig mocaaConfig = sdk.getConfig();
        mocaaConfig.setGetPlayGameService(GetPlayGameServiceType.NotUsing);
    }

    private void saveUserCanceledToConfig() {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig mocaaConfig = sdk.getConfig();
        mocaaConfig.setGetPlayGameService(GetPlayGameServiceType.UserCanceled);
    }

    /* package */ GoogleApiClient getGoogleApiClient() {
        // Returns null before the first signIn and after release.
        return mGoogleApiClient;
    }

    /* package */ void displayAchievements(Activity activity) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // The result comes back as REQUEST_ACHIEVEMENTS, and onActivityResult checks it for a
            // sign-out done in the Play Games UI.
            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
        } else if (mGoogleApiClient == null) {
            // When not connected, these methods only log. No listener is told.
            Log.d("MocaaSDK", "displayAchievements: GoogleApiClient is null");
        } else if (!mGoogleApiClient.isConnected()) {
            Log.d("MocaaSDK", "displayAchievements: GoogleApiClient is not connected");
        }
    }

    /* package */ void unlockAchievement(String achievementId) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // The unlock is sent without waiting for its result, so the log line means only that
            // it was sent.
            Games.Achievements.unlock(mGoogleApiClient, achievementId);
            Log.d("MocaaSDK", "unlockAchievement: achievementId:" + achievementId);
        } else if (mGoogleApiClient == null) {
            Log.d("MocaaSDK", "unlockAchievement: GoogleApiClient is null");
        } else if (!mGoogleApiClient.isConnected()) {
            Log.d("MocaaSDK", "unlockAchievement: GoogleApiClient is not connected");
        }
    }

    /* package */ void incrementAchievement(String achievementId, int numSteps) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Adds numSteps to the achievement's progress. Like unlock, it does not wait for a
            // result.
            Games.Achievements.increment(mGoogleApiClient, achievementId, numSteps);
            Log.d("MocaaSDK", "incrementAchievement: achievementId:" + achievementId + ", numSteps:" + numSteps);
        } else if (mGoogleApiClient == null) {
            Log.d("MocaaSDK", "incrementAchievement: GoogleApiClient is null");
        } else if (!mGoogleApiClient.isConnected()) {
            Log.d("MocaaSDK", "incrementAchievement: GoogleApiClient is not connected");
        }
    }

    /* package */ void displayLeaderboard(Activity activity, String leaderboardId) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Uses REQUEST_LEADERBOARD so that a sign-out from the leaderboard screen is handled
            // the same way as one from the achievements screen.
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardId), REQUEST_LEADERBOARD);
        } else if (mGoogleApiClient == null) {
            Log.d("MocaaSDK", "displayLeaderboard: GoogleApiClient is null");
        } else if (!mGoogleApiClient.isConnected()) {
            Log.d("MocaaSDK", "displayLeaderboard: GoogleApiClient is not connected");
        }
    }

    /* package */ void submitLeaderboardScore(String leaderboardId, long score) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // The score is sent without waiting for its result.
            Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardId, score);
            Log.d("MocaaSDK", "submitLeaderboardScore: leaderboardId:" + leaderboardId + ", score:" + score);
        } else if (mGoogleApiClient == null) {
            Log.d("MocaaSDK", "submitLeaderboardScore: GoogleApiClient is null");
        } else if (!mGoogleApiClient.isConnected()) {
            Log.d("MocaaSDK", "submitLeaderboardScore: GoogleApiClient is not connected");
        }
    }

}
