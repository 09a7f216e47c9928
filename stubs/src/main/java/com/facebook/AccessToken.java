// Stand-in for the Facebook Android SDK (sign-in service, not served here): the signed-in user's token.
package com.facebook;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final String mEmail;
    private boolean mExpired;

    AccessToken(String userId, String email) {
        mToken = "fb-" + userId + "-" + System.nanoTime();
        mUserId = userId;
        mEmail = email;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        // The old token turns expired here; Facebook checks only its expiry date.
        if (sCurrent != null && sCurrent != token) {
            sCurrent.mExpired = true;
        }
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public synchronized boolean isExpired() {
        return mExpired;
    }

    /** The token's lifetime runs out, as it does on a device some weeks after sign-in. */
    public synchronized void expire() {
        mExpired = true;
    }

    String getUserId() {
        return mUserId;
    }

    String getEmail() {
        return mEmail;
    }
}
