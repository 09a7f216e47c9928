// Stand-in for Google Sign-In's GoogleSignInAccount: the account the host supplied (see Auth).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String mId;
    private final String mEmail;
    private final String mDisplayName;

    public GoogleSignInAccount(String id, String email, String displayName) {
        mId = id;
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
