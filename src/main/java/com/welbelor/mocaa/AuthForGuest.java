/*
 * Guest sign-in that needs no outside service: the identity is the device UUID given to the
 * constructor. login succeeds whenever that UUID is non-empty, reporting it as the user id with an
 * empty email, and getToken returns the same UUID. logout and disconnect only mark the status
 * Expired and report success. updateStatus does nothing, so status changes only through these
 * calls and the base class.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

public class AuthForGuest extends MocaaAuthProvider {

    private String mDeviceUUID;

    private static String TAG = "AuthForGuest";

    /**
     * Package-private. The UUID is fixed for the provider's lifetime, and a null or empty value
     * makes every login fail.
     */
    AuthForGuest(String deviceUUID) {
        mDeviceUUID = deviceUUID;
    }

    @Override
    public void setupParams(JSONObject params) {
        // Not used
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        setAuthType(LoginProviderType.GUEST);
        updateStatus(activity);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // TextUtils.isEmpty treats null and empty alike, so both are rejected before any status
        // change.
        if (TextUtils.isEmpty(mDeviceUUID)) {
            MocaaLog.logDebug(TAG, "DeviceID is NULL");
            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), null, null);
            return;
        }
        setStatus(Status.Authenticated);
        listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail());
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // There is no remote session, so logout only marks the status; a later login succeeds
        // again with the same UUID.
        setStatus(Status.Expired);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        setStatus(Status.Expired);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void updateStatus(Activity activity) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode,
                                 Intent data) {
        // Not used
    }

    @Override
    public boolean canDisconnect() {
        return true;
    }

    @Override
    public String getUserId() {
        return mDeviceUUID;
    }

    @Override
    public String getEmail() {
        return "";
    }

    @Override
    public String getPartnerCode() {
        return "PTN007";
    }

    @Override
    public String getToken(Context context) {
        return mDeviceUUID;
    }

}
