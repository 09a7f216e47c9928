// Stand-in for Google Play services' GoogleAuthException (never thrown here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
}
