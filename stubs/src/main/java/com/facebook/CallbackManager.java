// Stand-in for the Facebook Android SDK (sign-in service, not served here): hands the login screen's result to the registered callback.
// The host answers LoginManager's request (action LoginManager.LOGIN_ACTION, request code
// LoginManager.REQUEST_CODE) through the activity's onActivityResult: RESULT_OK with a data Intent
// carrying String extras "user_id" (EXTRA_USER_ID, required) and "email" (EXTRA_EMAIL, optional)
// signs that user in; anything else is a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EMAIL = "email";

    private FacebookCallback<LoginResult> mLoginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        mLoginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) {
            return false;
        }
        FacebookCallback<LoginResult> callback = mLoginCallback;
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        AccessToken token = new AccessToken(userId, data.getStringExtra(EXTRA_EMAIL));
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
