// Stand-in for Google Play services' GoogleAuthUtil: the token is derived from the account and
// scope, "gtoken-" + URL-safe Base64 (no padding) of the UTF-8 "<account name> <scope>", so it is
// stable per account and a server can read the account back from it.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class GoogleAuthUtil {
    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // There is no main-thread check here, unlike Play services, which throws there.
        byte[] bytes = (account.name + " " + scope).getBytes(StandardCharsets.UTF_8);
        return "gtoken-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
