// Stand-in for the Facebook Android SDK (sign-in service, not served here): opens the login screen and signs out.
// The login screen is the host's: an Activity started for result with action LOGIN_ACTION in the
// app's own package and request code REQUEST_CODE; its answer goes to CallbackManager.onActivityResult
// (see CallbackManager for the extras).
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager sInstance = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
        callbackManager.setLoginCallback(callback);
    }

    /**
     * Permissions are ignored here, unlike the SDK, which asks for them on the login screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        try {
            activity.startActivityForResult(new Intent(LOGIN_ACTION).setPackage(activity.getPackageName()), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (mCallback != null) {
                mCallback.onError(new FacebookException("Log in attempt failed: no login screen"));
            }
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
