/*
 * Holds the string constants used to configure the client: ConfigKey names the settings and
 * ConfigValue lists accepted values for some of them. Both nested classes contain only
 * compile-time constants, so callers read them as MocaaSetting.ConfigKey.kCLIENT_ID without
 * creating an instance of either class.
 */
package com.welbelor.mocaa.client;

public class MocaaSetting {
    /**
     * Each key string equals its constant name with the leading k removed, e.g. kSERVER_MODE is
     * "SERVER_MODE".
     */
    public class ConfigKey {
        public static final String kAPP_VERSION = "APP_VERSION";
        public static final String kCLIENT_ID = "CLIENT_ID";
        public static final String kCLIENT_SECRET = "CLIENT_SECRET";
        public static final String kMOCAA_REGION = "MOCAA_REGION";
        public static final String kSERVER_MODE = "SERVER_MODE";
        public static final String kSERVICE_CODE = "SERVICE_CODE";
        public static final String kSTORE_TYPE = "STORE_TYPE";
        public static final String kPUSH_SENDER_ID = "PUSH_SENDER_ID";
        public static final String kPUSH_WAKE_UP_DURATION_TIME = "PUSH_WAKE_UP_DURATION_TIME";
        public static final String kWELBELOR_CLIENT_ID = "WELBELOR_CLIENT_ID";
        public static final String kWELBELOR_CLIENT_SECRET = "WELBELOR_CLIENT_SECRET";
        public static final String kWELBELOR_CLIENT_CALLBACK_URL = "WELBELOR_CLIENT_CALLBACK_URL";
        public static final String kGOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID";
        public static final String kNAVER_CLIENT_ID = "NAVER_CLIENT_ID";
        public static final String kNAVER_CLIENT_SECRET = "NAVER_CLIENT_SECRET";
        public static final String kNAVER_CLIENT_NAME = "NAVER_CLIENT_NAME";
        public static final String kNAVER_CLIENT_CALLBACK_URL = "NAVER_CLIENT_CALLBACK_URL";
		public static final String kONESTORE_APP_ID = "ONESTORE_APP_ID";
    }

    /**
     * Values group by prefix into region names, server modes and store types; the store types are
     * lowercase while the others are uppercase, so exact string comparisons must keep that case.
     */
    public class ConfigValue {
        public static final String kMOCAA_REGION_KR = "KR";
        public static final String kMOCAA_REGION_EU = "EU";
        public static final String kMOCAA_REGION_GLOBAL = "GLOBAL";
        public static final String kMOCAA_REGION_EDGE = "EDGE";
        public static final String kSERVERMODE_ALPHA = "SERVER_ALPHA";
        public static final String kSERVERMODE_LIVE = "SERVER_LIVE";
        public static final String kSERVERMODE_DEV = "SERVER_DEV";
        public static final String kSTORETYPE_GOOGLEPLAY = "playstore";
        public static final String kSTORETYPE_ONESTORE = "onestore";
    }
}
