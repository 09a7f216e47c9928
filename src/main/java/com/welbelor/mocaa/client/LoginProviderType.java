/*
 * Names each login provider by two strings, a key name and a code name, and converts either form
 * back to a constant. parse compares the input against both strings of each constant in turn, so
 * "GOOGLE" and "PTN004" both yield GOOGLE. NULL carries empty strings and is the fallback for
 * anything that does not match.
 */
package com.welbelor.mocaa.client;

import android.text.TextUtils;
import android.util.Log;

public enum LoginProviderType {
    NULL("", ""),
    WELBELOR("WELBELOR", "PTN001"),
    NAVER("NAVER", "PTN003"),
    GOOGLE("GOOGLE", "PTN004"),
    FACEBOOK("FACEBOOK", "PTN002"),
    KAKAO("KAKAO", "PTN006"),
    TWITTER("TWITTER", "PTN005"),
    WELBELOR_CBT("WELBELOR_CBT", "PTN000"),
    WELBELOR_GLOBAL("WELBELOR_GLOBAL", "PTN008"),
    GUEST("GUEST", "PTN007");

    private String mLoginTypeKeyName;

    public String getLoginTypeKeyName() {
        return mLoginTypeKeyName;
    }

    private String mLoginTypeCodeName;

    public String getLoginTypeCodeName() {
        return mLoginTypeCodeName;
    }

    LoginProviderType(String keyName, String codeName) {
        mLoginTypeKeyName = keyName;
        mLoginTypeCodeName = codeName;
    }

    /**
     * Matching uses equals, so it is exact and case-sensitive: "google" falls through to NULL.
     */
    public static LoginProviderType parse(String keyName) {
        LoginProviderType type;

        if ("WELBELOR".equals(keyName) || "PTN001".equals(keyName))
            type = WELBELOR;
        else if ("NAVER".equals(keyName) || "PTN003".equals(keyName)) {
            type = NAVER;
        } else if ("GOOGLE".equals(keyName) || "PTN004".equals(keyName)) {
            type = GOOGLE;
        } else if ("FACEBOOK".equals(keyName) || "PTN002".equals(keyName)) {
            type = FACEBOOK;
        } else if ("KAKAO".equals(keyName) || "PTN006".equals(keyName)) {
            type = KAKAO;
        } else if ("TWITTER".equals(keyName) || "PTN005".equals(keyName)) {
            type = TWITTER;
        } else if ("WELBELOR_CBT".equals(keyName) || "PTN000".equals(keyName)) {
            type = WELBELOR_CBT;
        } else if ("WELBELOR_GLOBAL".equals(keyName) || "PTN008".equals(keyName)) {
            type = WELBELOR_GLOBAL;
        } else if ("GUEST".equals(keyName) || "PTN007".equals(keyName)) {
            type = GUEST;
        } else if (!TextUtils.isEmpty(keyName) && !keyName.equals("NULL")) {
            Log.e("LoginProviderType.parse can't convert string", keyName);
            type = NULL;
        } else {
            type = NULL;
        }
        return type;
    }
}
