// Stand-in for the Naver login SDK (sign-in service, not served here): the login result handler.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
