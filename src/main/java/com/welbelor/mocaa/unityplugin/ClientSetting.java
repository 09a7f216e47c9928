/*
 * Gathers the fixed strings the Android side shares with Unity, plus helpers that use them.
 * callbackToUnity logs a payload and passes it to UnityPlayer.UnitySendMessage, which calls the
 * named method on the GameObject named by kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME with one string
 * argument. isAlreadyPermission and subsetPermission compare a requested permission list with a
 * granted one: the first answers yes or no, and the second lists what is missing. Everything is
 * static and no field changes, so calls need no order.
 */
package com.welbelor.mocaa.unityplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** todo: 아래 세팅 해주세요!!! **/

public class ClientSetting {
    // 1.
    // Unity Receiver Gameobject
    public static final String kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME = "MocaaManager";


    // 2.
    // Callback Method in Unity
    public static final String kCALLBACK_UNITY_INITIALIZE = "ReceivedCallBackInitialize";
    /**
     * Each kCALLBACK value is a method name looked up on the Unity receiver object, so it must
     * match a method there letter for letter, case included; the constant names can differ from
     * the values.
     */
    public static final String kCALLBACK_UNITY_LOGIN = "ReceivedCallBackLogin";
    public static final String kCALLBACK_UNITY_CHANGE_PARTNER = "ReceivedCallBackChangePartner";
    public static final String kCALLBACK_UNITY_LOGOUT = "ReceivedCallBackLogout";
    public static final String kCALLBACK_UNITY_PERSIST_LOGIN = "ReceivedCallBackPersistLogin";
    public static final String kCALLBACK_UNITY_UPLOAD_BINARY = "ReceivedCallBackUploadBinary";
    public static final String kCALLBACK_UNITY_DISCONNECT = "ReceivedCallBackDisconnect";
    /**
     * Sends to ReceivedCallBackGetAccountInfo on the Unity side, whatever the constant is called.
     */
    public static final String kCALLBACK_UNITY_ME = "ReceivedCallBackGetAccountInfo";
    public static final String kCALLBACK_UNITY_CHECK_MAINTENANCE = "ReceivedCallBackCheckMaintenance";
    /**
     * The Facebook entries spell Callback with a lowercase b, unlike the others, and Unity matches
     * names exactly.
     */
    public static final String kCALLBACK_UNITY_FACEBOOK_LOGIN = "ReceivedCallbackFacebookLogin";
    public static final String kCALLBACK_UNITY_FACEBOOK_LOGOUT = "ReceivedCallbackFacebookLogout";
    public static final String kCALLBACK_UNITY_FACEBOOK_APPREQUEST = "ReceivedCallbackFacebookAppRequest";
    public static final String kCALLBACK_UNITY_FACEBOOK_REQUESTME = "ReceivedCallbackFacebookRequestMe";
    public static final String kCALLBACK_UNITY_FACEBOOK_REQUESTALLOWFRIENDS = "ReceivedCallbackFacebookRequestAllowFriends";
    public static final String kCALLBACK_UNITY_FACEBOOK_REQUESTINVITABLEFRIENDS = "ReceivedCallbackFacebookRequestInvitableFriends";
    public static final String kCALLBACK_UNITY_FACEBOOK_SHARE = "ReceivedCallbackFacebookShare";
    public static final String kCALLBACK_UNITY_FACEBOOK_SHAREPHOTOS = "ReceivedCallbackFacebookSharePhotos";

    public static final String kCALLBACK_UNITY_CONNECT_PLAY_GAME_SERVICE = "ReceivedCallBackConnectPlayGameService";
    public static final String kCALLBACK_UNITY_DISCONNECT_PLAY_GAME_SERVICE = "ReceivedCallBackDisconnectPlayGameService";
    /**
     * These three start with Receive, not Received, and the Unity methods must use that spelling.
     */
    public static final String kCALLBACK_UNITY_GETPUSH = "ReceiveCallBackGetPushNotification";
    public static final String kCALLBACK_UNITY_SETPUSH = "ReceiveCallBackSetPushNotification";
    public static final String kCALLBACK_UNITY_UPDATEPUSH = "ReceiveCallBackUpdatePushNotification";
    public static final String kCALLBACK_UNITY_SHOW_CS = "ReceivedCallBackShowCS";
    public static final String kCALLBACK_UNITY_SHOW_NOTICE = "ReceivedCallBackShowNotice";
    public static final String kCALLBACK_UNITY_SHOW_EVENT = "ReceivedCallBackShowEvent";
    public static final String kCALLBACK_UNITY_SHOW_POSTBOX = "ReceivedCallBackShowPostBox";
    public static final String kCALLBACK_UNITY_SHOW_FAQ = "ReceivedCallBackShowFAQ";
    public static final String kCALLBACK_UNITY_SHOW_COUPON = "ReceivedCallBackShowCoupon";
    public static final String kCALLBACK_UNITY_SHOW_BANNER = "ReceivedCallBackShowBanner";
    public static final String kCALLBACK_UNITY_REGIST_TAG = "ReceivedCallBackRegistTag";
    public static final String kCALLBACK_UNITY_DELETE_TAG = "ReceivedCallBackDeleteTag";
    public static final String kCALLBACK_UNITY_DELETE_DEVICE = "ReceivedCallBackDeleteDevice";
    public static final String kCALLBACK_UNITY_REGIST_DEVICE = "ReceivedCallBackRegistDevice";
    public static final String kCALLBACK_UNITY_QUERY_PRODUCT = "ReceivedCallBackGetBillingProduct";
    public static final String kCALLBACK_UNITY_UNCONSUMED_PRODUCTS = "ReceivedCallBackUnconsumedProducts";
    public static final String kCALLBACK_UNITY_CONSUME_PRODUCT = "ReceivedCallBackConsumeProduct";
    public static final String kCALLBACK_UNITY_FORCE_CONSUME_ALL_PRODUCTS = "ReceivedCallBackForceConsumeAllProducts";
    public static final String kCALLBACK_UNITY_PURCHASE_PRODUCT = "ReceivedCallBackPurchaseProduct";
    public static final String kCALLBACK_UNITY_SETBILLINGSTORE = "ReceivedCallBackSetBillingStore";


    // 3.
    // JSON Key
    public static final String kJSON_KEY_CLOSED_POPUP = "CLOSED_POPUP";
    /**
     * JSONObject keys are case-sensitive, so readers must use this lowercase key exactly, while
     * CLOSED_POPUP above is uppercase.
     */
    public static final String kJSON_KEY_UNCONSUMED_LIST = "unconsumed_list";

    // 4.
    // Request Code
    public static final int REQUEST_PERMISSION_GET_ACCOUNT = 3300;

    // 5.
    // Permission
    public static final String kCHECK_PERMISSION = "permissionGetAccount";

    // Facebook Picture Key
    public static final String kFACEBOOK_PICTURE_SMALL_URL = "https://graph.facebook.com/%s/picture?type=small";
    /**
     * Each template has one %s, filled by String.format with the id placed in the path; the four
     * differ only in the type value.
     */
    public static final String kFACEBOOK_PICTURE_NORMAL_URL = "https://graph.facebook.com/%s/picture?type=normal";
    public static final String kFACEBOOK_PICTURE_SQUARE_URL = "https://graph.facebook.com/%s/picture?type=square";
    public static final String kFACEBOOK_PICTURE_LARGE_URL = "https://graph.facebook.com/%s/picture?type=large";


    /**
     * The JSON is serialized once for the log under tag UNITY_CALLBACK and again for the send;
     * UnitySendMessage carries only a string, so Unity receives JSON text and must parse it.
     */
    static public void callbackToUnity(final String method, final JSONObject json) {
        Log.d("UNITY_CALLBACK", json.toString());
        UnityPlayer.UnitySendMessage(kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME, method, json.toString());
    }

    /**
     * Works like the JSON overload, but the message text is logged and sent unchanged.
     */
    static public void callbackToUnity(final String method, final String message) {
        Log.d("UNITY_CALLBACK", message);
        UnityPlayer.UnitySendMessage(kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME, method, message);
    }

    /**
     * Returns true when permissions is null or empty, and false when permissions has entries but
     * list is null or empty; otherwise true unless some non-empty entry is absent from list.
     * Example: [a, b] against [a] returns false at b; [a, ""] against [a] returns true.
     */
    static public boolean isAlreadyPermission(List<String> permissions, List<String> list) {
        boolean returnbool = true;


        if(permissions != null && permissions.size() > 0) {
            returnbool = false;
            if(list != null && list.size() > 0) {
                returnbool = true;
                for (String permission : permissions) {
                    // Null and empty entries are skipped, so they never make the result false.
                    if (permission != null && !permission.equals("") && permission.length() > 0) {
                        if(!list.contains(permission)){
                            return false;
                        }
                    }
                }
            }
        }

        return returnbool;
    }

    /**
     * Returns null for null or empty permissions, and permissions itself when list is null or
     * empty. Otherwise it returns a new list holding every missing permission, or an empty list
     * when none is missing. Example: permissions [a, b, c], list [a] gives [b, c].
     */
    static public List<String> subsetPermission(List<String> permissions, List<String> list) {
        List<String> returnValue = null;

        if(permissions != null && permissions.size() > 0) {
            // With nothing granted, every requested permission is missing, so the input list
            // itself is returned, not a copy; changing the result changes the caller's list.
            returnValue = permissions;
            if(list != null && list.size() > 0) {
                returnValue = new ArrayList<String>();
                for (String permission : permissions) {
                    // Null and empty entries never reach the result, while a missing permission
                    // listed twice is added twice.
                    if (permission != null && !permission.equals("") && permission.length() > 0) {
                        if (!list.contains(permission)) {
                            returnValue.add(permission);
                        }
                    }
                }
            }
        }
        return returnValue;
    }
}
