// Stand-in for Google Sign-In's Auth entry points. The signed-in account is what the host
// supplies, as the sign-in screen would: getSignInIntent gives an Intent with action
// "com.google.android.gms.auth.SIGN_IN"; the host hands back a result Intent through the
// activity's onActivityResult, with the String extras "id" and "email" (both required) and
// "displayName" (optional). Without "id" and "email" the sign-in counts as cancelled (status 12501).
// signOut and revokeAccess always succeed.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final class GoogleSignInApi {
        private static final int SIGN_IN_CANCELLED = 12501;

        public static Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.SIGN_IN");
        }

        public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String id = data == null ? null : data.getStringExtra("id");
            String email = data == null ? null : data.getStringExtra("email");
            if (id == null || email == null) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
            }
            GoogleSignInAccount account = new GoogleSignInAccount(id, email, data.getStringExtra("displayName"));
            return new GoogleSignInResult(account, new Status(0));
        }

        public static PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<>(new Status(0));
        }

        public static PendingResult<Status> revokeAccess(GoogleApiClient client) {
            return new PendingResult<>(new Status(0));
        }
    }
}
