// Stand-in for the Naver login SDK (sign-in service, not served here): login error codes.
package com.nhn.android.naverlogin.data;

/**
 * Only two constants here; the Naver SDK's enum has many more.
 */
public enum OAuthErrorCode {
    NONE,
    CLIENT_USER_CANCEL
}
