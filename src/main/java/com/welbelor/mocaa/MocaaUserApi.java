/*
 * Static factory for the login, logout, disconnect, account-info and partner-change request
 * objects. The private constructor prevents instances, and each method returns a new request built
 * from its arguments.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener.ApiListener;
import com.welbelor.mocaa.result.MocaaListener.LoginApiListener;

public class MocaaUserApi {
    private MocaaUserApi() { }

    public static LoginRequest makeLoginRequest(Activity activity, MocaaAuthProvider authProvider, LoginApiListener listener) {
        return new LoginRequest(activity, authProvider, listener);
    }
    
    public static LogoutRequest makeLogoutRequest(Activity activity, int gameAccountNo, ApiListener listener) {
        return new LogoutRequest(activity, gameAccountNo, listener);
    }
    
    public static DisconnectRequest makeDisconnectRequest(Activity activity, int gameAccountNo, ApiListener listener) {
        return new DisconnectRequest(activity, gameAccountNo, listener);
    }
    
    public static MeRequest makeMeRequest(Activity activity, int gameAccountNo, ApiListener listener) {
        return new MeRequest(activity, gameAccountNo, listener);
    }
    
    /**
     * Receives both the current and the new provider, as a partner change needs the two together.
     */
    public static ChangePartnerRequest makeChangePartnerRequest(Activity activity, MocaaAuthProvider currentAuthProvider, MocaaAuthProvider newAuthProvider, LoginApiListener listener) {
        return new ChangePartnerRequest(activity, currentAuthProvider, newAuthProvider, listener);
    }
}
