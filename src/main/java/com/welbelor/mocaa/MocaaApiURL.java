/*
 * Builds the HTTP or HTTPS address for each REST endpoint from the SDK config.
 * getServerRootAddress reads the mapi location and the server mode from the config. It puts a
 * region prefix on the fixed root body, then a mode prefix on that. The public methods put the
 * scheme in front and the ApiType path after, and createURL and createSSLURL wrap the result in
 * java.net.URL. Nothing is cached, so the config is read again on every call.
 */
package com.welbelor.mocaa;

import android.text.TextUtils;

import java.net.URL;

/**
 * Has only static members, and the private constructor prevents instances.
 */
class MocaaApiURL {
    private MocaaApiURL() {}

    /**
     * Mode prefixes, used only when the server mode is SERVER_ALPHA or SERVER_DEV.
     */
    private static final String kSERVER_ADDRESS_ALPHA_PREFIX = "alpha-";
    private static final String kSERVER_ADDRESS_DEV_PREFIX = "dev-";

    private static final String kAPI_SERVER_ROOT_URL_BODY = "mapi.welbelor.com/v2";
    /**
     * Region prefixes chosen by the mapi location string; the root body gets at most one of them.
     */
    private static final String kEDGE_Prefix = "";
    private static final String kKR_Prefix = "kr-";
    private static final String kEU_Prefix = "eu-";
    private static final String kGLOBAL_Prefix = "global-";

    private static final String kUSE_NO_SSL_PREFIX = "http://";
    private static final String kUSE_SSL_PREFIX = "https://";

    /**
     * Each constant carries the path appended after the root body, starting with a slash. The
     * constant name itself is never sent, so NOTICE requests the path "/contents/start".
     */
    public static enum ApiType {
        OAUTH("/oauth/token"),

        REGIST_DEVICE("/push/regist-device"),
        UPDATE_DEVICE("/push/update-device"),
        OPEN("/push/open"),
        DELETE_DEVICE("/push/delete-device"),
        REGIST_TAG("/push/regist-tag"),
        DELETE_TAG("/push/delete-tag"),
        SET_PUSH_NOTIFICATION("/push/set-push-notification"),
        UPDATE_PUSH_NOTIFICATION("/push/update-push-notification"),
        GET_PUSH_NOTIFICATION("/push/get-push-notification"),

        LOGIN("/user/login"),
        LOGOUT("/user/logout"),
        DISCONNECT("/user/disconnect"),
        ME("/user/me"),
        CHANGE_PARTNER("/user/change-partner"),

        PURCHASE("/billing/purchase"),
        PRODUCT("/billing/product"),

        NOTICE("/contents/start"),
        BANNER("/contents/banner"),
        MAINTENANCE("/contents/maintenance"),

        LOG_PLATFORM("/log/platform"),
        LOG_GAME("/log/game"),
        LOG_DEVICE("/log/device"),
        LOG_SESSION("/log/session"),
        LOGGING("/logging"),

        GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN("/game/google-play-game-service-sign-in"),
        GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT("/game/google-play-game-service-sign-out"),

        UPLOAD_BINARY("/file/upload-from-binary");

        private String mApiName;

        public String getApiName() {
            return mApiName;
        }

        ApiType(String apiName) {
            mApiName = apiName;
        }
    }

    /**
     * Plain-HTTP form; it builds the same root as the SSL form and differs only in the scheme.
     */
    public static String getFullRestApiAddress(ApiType apiType) {
        String serverAddress = getServerRootAddress();
        return kUSE_NO_SSL_PREFIX + serverAddress + apiType.getApiName();
    }

    public static String getFullRestApiSSLAddress(ApiType apiType) {
        String serverAddress = getServerRootAddress();
        return kUSE_SSL_PREFIX + serverAddress + apiType.getApiName();
    }
    
    private static String getServerRootAddress() {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig config = sdk.getConfig();
        String serverMode = config.getServerMode();
        String mapiLocation = config.getMapiLocation();
        String apiServerRootUrl = kAPI_SERVER_ROOT_URL_BODY;
        // Matching is exact and case-sensitive. "kr", or any other non-empty value not listed,
        // matches no branch and leaves the body without a region prefix. A null or empty location
        // takes the EDGE branch instead.
        if (!TextUtils.isEmpty(mapiLocation)) {
            if (mapiLocation.equals("KR")) {
                apiServerRootUrl = kKR_Prefix + apiServerRootUrl;
            }
            else if (mapiLocation.equals("EU")) {
                apiServerRootUrl = kEU_Prefix + apiServerRootUrl;
            }    
            else if (mapiLocation.equals("EDGE")) {
                apiServerRootUrl = kEDGE_Prefix + apiServerRootUrl;
            }
            else if (mapiLocation.equals("GLOBAL")) {
                apiServerRootUrl = kGLOBAL_Prefix + apiServerRootUrl;
            }
        }
        else {
            apiServerRootUrl = kEDGE_Prefix + apiServerRootUrl;
        }
        
        // The mode prefix is added after the region prefix so it ends up outermost:
        // "alpha-eu-mapi.welbelor.com/v2". serverMode must be non-null or this throws
        // NullPointerException.
        if (serverMode.equals("SERVER_ALPHA")) {
            apiServerRootUrl = kSERVER_ADDRESS_ALPHA_PREFIX + apiServerRootUrl;
        }
        else if (serverMode.equals("SERVER_DEV")) {
            apiServerRootUrl = kSERVER_ADDRESS_DEV_PREFIX + apiServerRootUrl;
        }
        else if (serverMode.equals("SERVER_LIVE")) {
            // live servers use the root address without a mode prefix
        }
        else {
            // Any mode other than the three listed stops address building instead of returning a
            // root.
            throw new IllegalStateException();
        }
        return apiServerRootUrl;
    }

    /**
     * Throws if the composed string is not a valid URL; no other check is made on the result.
     */
    public static URL createURL(ApiType apiType) throws Exception {
        String fullServerAddress = getFullRestApiAddress(apiType);
        return new URL(fullServerAddress);
    }

    public static URL createSSLURL(ApiType apiType) throws Exception {
        String fullServerAddress = getFullRestApiSSLAddress(apiType);
        return new URL(fullServerAddress);
    }
}
