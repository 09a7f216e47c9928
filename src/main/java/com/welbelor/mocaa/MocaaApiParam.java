/*
 * Holds the string keys used in API request bodies and read from API responses. Each value is
 * spelled exactly like its constant name. The request classes put these keys into JSONObjects and
 * read reply fields such as return_code, pin_id and game_account_no with them, so changing a value
 * changes what goes over the wire.
 */
package com.welbelor.mocaa;

/**
 * This class contains parameters passed to API.
 */
class MocaaApiParam {
    /**
     * uuid, email, os_type, country and language go into the nested params object of the login
     * body. return_code, pin_id and game_account_no are read from the login reply.
     */
    public static final String access_token    = "access_token";
    public static final String app_version     = "app_version";
    public static final String app_id          = "app_id";
    public static final String uuid            = "uuid";
    public static final String email           = "email";
    public static final String return_code     = "return_code";
    public static final String expires_in       = "expires_in";
    public static final String pin_id          = "pin_id";
    public static final String game_account_no = "game_account_no";
    public static final String country         = "country";
    public static final String language        = "language";
    public static final String os_type         = "os_type";
    public static final String os_version      = "os_version";

    public static final  String data                                   = "data";
    public static final  String priority                               = "priority";
    public static final  String tag                                    = "tag";
    public static final  String identity_key                           = "identity_key";
    public static final  String file_name                              = "file_name";

    /**
     * Every request body shown sets service_code, params and client_ip. Login, logout and
     * maintenance also add store_type, but the account lookup does not. params holds an object for
     * login and an empty string otherwise.
     */
    public static final String service_code = "service_code";
    public static final String store_type = "store_type";
    public static final String client_ip = "client_ip";
    public static final String params = "params";
    public static final String link = "link";

    /**
     * The login body fills these from the auth provider's partner code, user id and token.
     */
    public static final String partner_code = "partner_code";
    public static final String partner_user_id = "partner_user_id";
    public static final String partner_user_token = "partner_user_token";
    public static final String local_time = "local_time";
    public static final String content = "content";
    public static final String coupon_url = "coupon_url";
    public static final String cs_url = "cs_url";
    public static final String device_time = "device_time";
    public static final String event_url = "event_url";
    public static final String faq_url = "faq_url";
    public static final String inapp_key = "inapp_key";
    public static final String is_close_checkbox = "is_close_checkbox";

    /**
     * The partner key names with a new_ prefix, kept as separate constants.
     */
    public static final String new_partner_code = "new_partner_code";
    public static final String new_partner_user_id = "new_partner_user_id";
    public static final String new_partner_user_token = "new_partner_user_token";

    public static final String notice_url = "notice_url";
    public static final String post_url = "post_url";
    public static final String custom_push_allow = "custom_push_allow";
    public static final String game_push_allow = "game_push_allow";
    public static final String night_push_allow = "night_push_allow";
    public static final String pns_type = "pns_type";
    public static final String push_allow = "push_allow";
    public static final String push_no = "push_no";
    public static final String start_date = "start_date";
    public static final String end_date = "end_date";
    public static final String is_open = "is_open";
    public static final String service_policy_url = "service_policy_url";
    public static final String privacy_policy_url = "privacy_policy_url";
    public static final String time_zone = "time_zone";
    public static final String adid = "adid";

    public static final String client_id = "client_id";
    public static final String client_secret = "client_secret";
    public static final String client_name = "client_name";
    public static final String client_callback_url = "client_callback_url";
    public static final String event_type = "event_type";

    public static final String push_notification = "push_notification";

    public static final String container = "container";
    public static final String total_count = "total_count";
    public static final String player_id = "player_id";
    public static final String device_token = "device_token";
    public static final String device_model = "device_model";
    public static final String sdk_version = "sdk_version";
    public static final String url = "url";
    public static final String signature = "signature";
    public static final String consume_count = "consume_count";
    public static final String maintenance = "maintenance";
    public static final String memo = "memo";

    public static final String google_play_game_service = "google_play_game_service";
    public static final String naver_auth = "naver_auth";
    public static final String google_plus_auth = "google_plus_auth";
    public static final String gcm = "gcm";
    public static final String message = "message";
    public static final String one_store = "one_store";

    public static final String welbelor_kr_auth = "welbelor_kr_auth";
    public static final String welbelor_global_auth = "welbelor_global_auth";

    // IAP Params
    public static final String StoreProductID = "StoreProductID";
    /**
     * JSON keys are case sensitive, so Price here and price below are two distinct keys and must
     * not be merged.
     */
    public static final String ProductNo = "ProductNo";
    public static final String Currency = "Currency";
    public static final String Price = "Price";
    public static final String ProductName = "ProductName";
    public static final String receipt_data = "receipt_data";
    public static final String price = "price";
    public static final String price_amount_micros = "price_amount_micros";
    public static final String currency_code = "currency_code";

    public static final String banner_name = "banner_name";
    public static final String banner_type = "banner_type";
    public static final String banner_id = "banner_id";
    public static final String banner_code = "banner_code";

    public static final String items = "items";
    public static final String primary_code = "primary_code";
    public static final String secondary_code = "secondary_code";

    /**
     * These use snake case, unlike the capitalized IAP keys above, so each key has to be written
     * exactly as declared.
     */
    public static final String transaction_id = "transaction_id";
    public static final String store_product_id = "store_product_id";
    public static final String order_id = "order_id";

    public static final String refresh_token = "refresh_token";

    public static final String auth_code = "auth_code";
}
