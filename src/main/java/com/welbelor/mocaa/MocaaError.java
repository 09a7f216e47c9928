/*
 * Defines the integer result codes shared by the SDK and the server calls it makes, with a static
 * method meant to map a code to a localized message. Server codes are grouped by the hundreds
 * digit inside the 90000 range: partner 900xx, game account 901xx, purchase 902xx, promotion
 * 903xx, push 904xx, and notice, banner, notice type and app information together in 905xx.
 * SDK-side codes are 100000 plus a group number, which keeps them clear of the server codes.
 * Success is 1, and SDK_INTERNAL_ERROR is -1. No two constants share a value.
 */
package com.welbelor.mocaa;

public class MocaaError {

    public static String getLocalizedErrorMessage(int mocaaError) {
        throw new RuntimeException("not implement");
    }

    /**
     * Success is 1, not 0. MocaaGooglePlayGameConnection compares a server return code with 1
     * before it updates the Play Games setting in the config.
     */
    public final static int NO_ERROR = 1;

    // partner
    public final static int INVALID_SERVICE = 90001;
    /**
     * Each constant is a compile-time constant, so its value is copied into the classes that use
     * it. Changing a value means recompiling those classes too.
     */
    public final static int INVALID_PARTNER = 90002;

    // game account
    public final static int GAMEACCOUNT_REGISTRATION_FAILED = 90101;
    /**
     * Game account codes run without gaps from 90101 to 90111.
     */
    public final static int GAMEACCOUNT_STATUS_LOG_REGISTRATION_FAILED = 90102;
    public final static int GAMEACCOUNT_STATUS_CHANGE_FAILED = 90103;
    public final static int THERE_IS_NO_DATA_OF_GAMEACCOUNT = 90104;
    public final static int GAMEACCOUNT_PARTNER_CHANGE_FAILED = 90105;
    public final static int BLOCK_LOG_REGISTRATION_FAILED = 90106;
    public final static int BLOCK_FAILED = 90107;
    public final static int BLOCK_CANCEL_LOG_REGISTRATION_FAILED = 90108;
    public final static int BLOCK_CANCEL_FAILED = 90109;
    public final static int PINID_GENERATION_FAILED = 90110;
    public final static int PARTNERUSERID_ALREADY_EXISTS = 90111;

    // purchase
    public final static int PURCHASE_TRANSACTIONID_REGISTRATION_FAILED = 90201;
    /**
     * Purchase codes run from 90201 to 90212.
     */
    public final static int PURCHASE_PROCESS_LOG_REGISTRATION_FAILED = 90202;
    public final static int RECEIPT_VERIFICATION_RESULT_FAILED = 90203;
    public final static int PURCHASE_TRANSACTIONID_IS_FAILED = 90204;
    public final static int PURCHASE_TRANSACTIONID_LIMIT_EXCEEDED = 90205;
    public final static int CASH_PRODUCT_ALREADY_EXISTS = 90206;
    public final static int CASH_PRODUCT_REGISTRATION_FAILED = 90207;
    public final static int CASH_PRODUCT_LOG_REGISTRATION_FAILED = 90208;
    public final static int CASH_PRODUCT_DELETE_FAILED = 90209;
    public final static int CASH_PRODUCT_STATUS_CHANGE_FAILED = 90210;
    public final static int CASH_PRODUCT_DATA_CHANGE_FAILED = 90211;
    public final static int INVALID_CASH_PRODUCT = 90212;


    // PUSH
    public final static int PUSH_REGISTRATION_FAILED = 90401;
    /**
     * Push codes run from 90401 to 90407.
     */
    public final static int PUSH_LOG_REGISTRATION_FAILED = 90402;
    public final static int PUSH_NOTIFICATION_REGISTRATION_FAILED = 90403;
    public final static int PUSH_NOTIFICATION_LOG_REGISTRATION_FAILED = 90404;
    public final static int PUSH_DELETE_FAILED = 90405;
    public final static int PUSH_CANCEL_FAILED = 90406;
    public final static int PUSH_CHANGE_FAILED = 90407;

    // notice
    public final static int NOTICE_REGISTRATION_FAILED = 90501;
    public final static int NOTICE_LOG_REGISTRATION_FAILED = 90502;
    public final static int INVALID_NOTICE = 90503;
    public final static int NOTICE_CHANGE_FAILED = 90504;
    /**
     * This notice code, 90506, falls among the banner codes. Notice, banner, notice type and app
     * information all draw from 905xx, so check a new 905xx value against all four blocks. The
     * highest value used here is 90528.
     */
    public final static int NOTICE_DELETE_FAILED = 90506;
    // banner
    public final static int IN_PROGRESS_BANNER_NOT_EXISTS = 90505;
    public final static int BANNER_DELETE_FAILED = 90510;

    /**
     * Banner codes are declared out of numeric order. Only the values matter, not the order of
     * declaration.
     */
    public final static int INVALID_BANNER = 90509;
    public final static int BANNER_REGISTRATION_FAILED = 90507;
    public final static int BANNER_LOG_REGISTRATION_FAILED = 90508;
    public final static int BANNER_CHANGE_FAILED = 90511;
    public final static int NOTICE_TYPE_REGISTRATION_FAILED = 90512;
    public final static int NOTICE_TYPE_LOG_REGISTRATION_FAILED = 90513;
    public final static int INVALID_NOTICE_TYPE = 90514;
    public final static int NOTICE_TYPE_CHANGE_FAILED = 90515;


    // Package
    public final static int APP_BASIC_INFORMATION_ALREADY_EXISTS = 90516;
    public final static int APP_BASIC_INFORMATION_REGISTRATION_FAILED = 90517;
    public final static int APP_BASIC_INFORMATION_CHANGE_FAILED = 90518;
    public final static int APP_CONFIG_INFORMATION_ALREADY_EXISTS = 90519;
    public final static int APP_CONFIG_LOG_REGISTRATION_FAILED = 90520;
    public final static int APP_CONFIG_REGISTRATION_FAILED = 90521;
    public final static int APP_CONFIG_CHANGE_FAILED = 90522;
    public final static int INVALID_APP_CONFIG_INFORMATION = 90523;
    public final static int APP_BASIC_INFORMATION_LOG_REGISTRATION_FAILED = 90524;
    public final static int APP_STATUS_LOG_REGISTRATION_FAILED = 90525;
    public final static int APP_STATUS_REGISTRATION_FAILED = 90526;
    public final static int APP_STATUS_CHANGE_FAILED = 90527;
    public final static int APP_STATUS_INFORMATION_ALREADY_EXISTS = 90528;


    // Promotion
    public static final int INVALID_PROMOTION = 90301;
    public static final int INVALID_COUPON = 90303;
    public static final int USED_THIS_COUPON_ALREADY = 90302;
    public static final int COUPON_USE_LOG_REGISTRATION_FAILED = 90304;
    public static final int PROMOTION_ALREADY_EXISTS = 90305;
    public static final int PROMOTION_REGISTRATION_FAILED = 90306;
    public static final int PROMOTION_LOG_REGISTRATION_FAILED = 90307;
    public static final int INVALID_PROMOTION_STANDBY_OR_STOP_STATUS = 90308;
    public static final int INVALID_CHANGE_PROMOTION_STATUS = 90309;
    public static final int INVALID_PROMOTION_START_AND_END_DATE = 90310;
    public static final int PROMOTION_CHANGE_FAILED = 90311;
    public static final int INVALID_PROMOTION_IN_PROGRESS_STATUS = 90312;
    public static final int PROMOTION_DELETE_FAILED = 90313;
    public static final int REWARDPRODUCT_ALREADY_EXISTS = 90314;
    public static final int REWARDPRODUCT_REGISTRATION_FAILED = 90315;
    public static final int REWARDPRODUCT_LOG_REGISTRATION_FAILED = 90316;
    public static final int INVALID_REWARDPRODUCT = 90317;
    public static final int REWARDPRODUCT_CHANGE_FAILED = 90318;
    public static final int REWARDPRODUCT_DELETE_FAILED = 90319;
    public static final int INVALID_PROMOTION_STANDBY_STATUS = 90320;
    public static final int INVALID_COUPON_ISSUE_COUNT = 90321;
    public static final int INVALID_COUPON_CONFIGURATION = 90322;
    public static final int NOT_ENOUGH_SERIAL_COUNT = 90323;
    public static final int COUPON_CONFIGURATION_LOG_REGISTRATION_FAILED = 90324;
    public static final int COUPON_CONFIGURATION_CHANGE_FAILED = 90325;
    public static final int COUPON_GROUP_REGISTRATION_FAILED = 90326;
    public static final int COUPON_GROUP_LOG_REGISTRATION_FAILED = 90327;
    public static final int COUPON_GROUP_PRODUCT_REGISTRATION_FAILED = 90328;
    public static final int PROMOTION_COUPON_ALREADY_EXIST = 90329;
    public static final int COUPON_GROUP_CHANGE_FAILED = 90330;
    public static final int USER_LIMIT_COUNT_EXCEEDED = 90331;
    public static final int USE_COUPON_COUNT_CHANGE_FAILED = 90332;

    /**
     * The offset lifts every SDK code above all server codes here, which stay below 90600. For
     * example, SDK_CONFIG_FAILED is 100000 + 101 = 100101. The offset is private but still a
     * constant expression, so the derived codes are compile-time constants as well.
     */
    private static final int SDK_ERROR_OFFSET = 100000;
    /**
     * This code is not offset. At -1 it sits apart from both ranges. The Play Games connection
     * reports it when the client cannot connect without a resolution, and when sign-out finds no
     * connection.
     */
    public final static int SDK_INTERNAL_ERROR = -1;
    public final static int SDK_CONFIG_FAILED = SDK_ERROR_OFFSET + 101;
    public final static int SDK_INVALID_HTTPSTATUS = SDK_ERROR_OFFSET + 102;
    public final static int SDK_INTERNAL_EXCEPTION = SDK_ERROR_OFFSET + 103;
    public final static int SDK_PARSE_ERROR = SDK_ERROR_OFFSET + 104;
    public final static int SDK_NETWORK_ERROR = SDK_ERROR_OFFSET + 105;
    public final static int SDK_NOT_AVAILABLE_URL = SDK_ERROR_OFFSET + 106;
    public final static int SDK_ALREADY_INITIALIZED = SDK_ERROR_OFFSET + 107;
    public final static int SDK_PARAMETER_ERROR = SDK_ERROR_OFFSET + 108;

    // Third-party Auth
    public final static int SDK_3RDPARTY_AUTH_FAILED = SDK_ERROR_OFFSET + 201;
    /**
     * The group number is the hundreds digit after the offset: 1 is SDK setup and transport, 2
     * third-party auth, 3 billing, 4 coupon, 5 push, 6 Play Games. Here it gives 100201 to 100205.
     */
    public final static int SDK_3RDPARTY_AUTH_CANCEL = SDK_ERROR_OFFSET + 202;
    public final static int SDK_3RDPARTY_AUTH_INVALID_USERINFO = SDK_ERROR_OFFSET + 203;
    public final static int SDK_3RDPARTY_AUTH_NO_AUTOLOGIN = SDK_ERROR_OFFSET + 204;
    public final static int SDK_3RDPARTY_AUTH_NOT_AVAILABLE = SDK_ERROR_OFFSET + 205;

    // sdk push
    public final static int SDK_PUSH_REGISTRATION_FAILED = SDK_ERROR_OFFSET + 501;
    /**
     * SDK push codes are 100501 to 100503.
     */
    public final static int SDK_PUSH_UPDATE_FAILED = SDK_ERROR_OFFSET + 502;
    public final static int SDK_PUSH_NO_PUSHINFO = SDK_ERROR_OFFSET + 503;

    // sdk for billing
    public final static int SDK_BILLING_STORE_ERROR = SDK_ERROR_OFFSET + 301;
    /**
     * Billing codes are 100301 and 100302.
     */
    public final static int SDK_BILLING_PURCHASE_USER_CANCEL = SDK_ERROR_OFFSET + 302;

    //sdk coupon
    public final static int SDK_COUPON_USER_CANCEL = SDK_ERROR_OFFSET + 401;


    /**
     * 100601 is reported when the Play Services resolution screen returns RESULT_CANCELED. 100602
     * covers any other non-OK result from that screen.
     */
    public final static int SDK_GOOGLE_PGS_CONNECTION_CANCEL = SDK_ERROR_OFFSET + 601;
    public final static int SDK_GOOGLE_PGS_CONNECTION_FAIL = SDK_ERROR_OFFSET + 602;
}
