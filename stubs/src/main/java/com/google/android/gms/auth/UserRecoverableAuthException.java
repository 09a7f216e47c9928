// Stand-in for Google Play services' UserRecoverableAuthException (never thrown here).
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
}
