/*
 * Base class for login providers. It keeps the provider's login type and a Status value, which
 * only subclasses can change through the protected setters. It supplies empty lifecycle hooks and
 * capability checks that default to true. Login, logout, disconnect, status refresh and the
 * identity getters are left for subclasses to implement.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

public abstract class MocaaAuthProvider {

    public enum Status {
        None, //init before
        Initialized, //init after
        Authenticated, //status check after
        Expired, //status check after
    }

    /**
     * Stays LoginProviderType.NULL until a subclass calls setAuthType.
     */
    private LoginProviderType mAuthType = LoginProviderType.NULL;

    protected void setAuthType(LoginProviderType authType) {
        mAuthType = authType;
    }

    public LoginProviderType getAuthType() {
        return mAuthType;
    }

    /**
     * The base class never changes this itself; it stays None until a subclass calls setStatus.
     */
    private Status mStatus = Status.None;

    protected void setStatus(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }


    public void initialize(Activity activity) {
    }

    public void release() {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode,
                                 Intent data) {
    }

    public void onStart(final Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    /**
     * Each capability check returns true unless a subclass overrides it.
     */
    public boolean canLogin() {
        return true;
    }

    public boolean canLogout() {
        return true;
    }

    public boolean canRefresh() {
        return true;
    }

    public boolean canDisconnect() {
        return true;
    }

    public abstract void updateStatus(Activity activity);

    public abstract void login(Activity activity, MocaaListener.LoginResultListener listener);

    public abstract void logout(Activity activity, final MocaaListener.LogoutResultListener listener);

    public abstract void disconnect(Activity activity, final MocaaListener.DisconnectResultListener listener);

    //getter
    public abstract String getToken(Context context);

    public abstract String getUserId();

    public abstract String getEmail();

    public abstract String getPartnerCode();

    /**
     * By default the params are ignored.
     */
    public void setupParams(JSONObject params) {
    }
}
