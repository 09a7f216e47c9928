/*
 * Creates and initializes the MocaaAuthProvider subclass that matches a LoginProviderType.
 * createAuth dispatches on the type to one public creator per provider, and each creator first
 * rejects a type that doesn't match. For Naver and the three Welbelor variants, the creator reads
 * a credentials Bundle from the SDK config and passes its strings to the provider constructor.
 * Every creator calls initialize(activity) before returning, and types without a branch, such as
 * LoginProviderType.NULL, throw RuntimeException.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.os.Bundle;

import com.welbelor.mocaa.client.LoginProviderType;

/**
 * Static factory that holds no instance state.
 */
public class MocaaAuthFactory {

    private MocaaAuthFactory() {

    }

    /**
     * A null authType throws NullPointerException from toString() in the else branch.
     */
    public static MocaaAuthProvider createAuth(Activity activity, LoginProviderType authType) {
        // Starts as null, but every branch either assigns a newly built provider or throws, so the
        // returned value is never null.
        MocaaAuthProvider auth = null;

        // Comparison is by identity, which is exact for enum constants.
        if (LoginProviderType.NAVER == authType) {
            auth = createNaverAuth(activity, authType);
        } else if (LoginProviderType.FACEBOOK == authType) {
            auth = createFacebookAuth(activity, authType);
        } else if (LoginProviderType.GOOGLE == authType) {
            auth = createGooglePlusAuth(activity, authType);
        } else if (LoginProviderType.WELBELOR == authType) {
            auth = createWelbelorAuth(activity, authType);
        } else if (LoginProviderType.GUEST == authType) {
            auth = createWelbelorGuest(activity, authType);
        } else if (LoginProviderType.WELBELOR_GLOBAL == authType) {
            auth = createWelbelorGlobalAuth(activity, authType);
        } else if (LoginProviderType.WELBELOR_CBT == authType) {
            auth = createWelbelorCBTAuth(activity, authType);
        }
        else {
            throw new RuntimeException("Not support 3rdpaty Login:" + authType.toString());
        }

        return auth;
    }

    public static MocaaAuthProvider createNaverAuth(Activity activity, LoginProviderType authType) {
        // The public creators can also be called directly, so each one repeats the type check to
        // reject a mismatched type.
        if (LoginProviderType.NAVER != authType) {
            throw new RuntimeException("AuthType must be Naver!");
        }

        MocaaConfig config = MocaaSDK.getSdk().getConfig();
        // A missing bundle throws. Keys missing from a bundle that is present come back null from
        // Bundle.getString and reach the constructor without a check.
        Bundle authBundle = config.get3rdPartyAuthInfo(LoginProviderType.NAVER);
        if (authBundle == null) {
            throw new RuntimeException("Naver Config is empty");
        }
        String naverClientId = authBundle.getString("NAVER_CLIENT_ID");
        String naverClientSecret = authBundle.getString("NAVER_CLIENT_SECRET");
        String naverClientName = authBundle.getString("NAVER_CLIENT_NAME");
        String naverClientCallBackUrl = authBundle.getString("NAVER_CLIENT_CALLBACK_URL");

        MocaaAuthProvider auth = new AuthForNaver(naverClientId, naverClientSecret,
                naverClientName, naverClientCallBackUrl);

        // Initialization happens here with the given activity, so the returned provider has
        // already run initialize once.
        auth.initialize(activity);
        return auth;
    }

    public static MocaaAuthProvider createFacebookAuth(Activity activity,
                                                       LoginProviderType authType) {
        if (LoginProviderType.FACEBOOK != authType) {
            throw new RuntimeException("AuthType must be Facebook!");
        }

        // Facebook and Google read no config bundle; their providers are built with no arguments.
        MocaaAuthProvider auth = new AuthForFacebook();
        auth.initialize(activity);
        return auth;
    }

    public static MocaaAuthProvider createGooglePlusAuth(Activity activity,
                                                         LoginProviderType authType) {
        if (LoginProviderType.GOOGLE != authType) {
            throw new RuntimeException("AuthType must be Google+!");
        }

        MocaaAuthProvider auth = new AuthForGoogleLogin();
        auth.initialize(activity);
        return auth;
    }

    public static MocaaAuthProvider createWelbelorAuth(Activity activity, LoginProviderType authType) {
        if (LoginProviderType.WELBELOR != authType) {
            throw new RuntimeException("AuthType must be Welbelor!");
        }

        // Reads the bundle stored under WELBELOR. The CBT and Global creators read separate
        // bundles under their own provider types, even though the key names are the same.
        MocaaConfig config = MocaaSDK.getSdk().getConfig();
        Bundle authBundle = config.get3rdPartyAuthInfo(LoginProviderType.WELBELOR);
        if (authBundle == null) {
            throw new RuntimeException("Welbelor Config is empty");
        }

        String clientId = authBundle.getString("WELBELOR_CLIENT_ID");
        String clientSecret = authBundle.getString("WELBELOR_CLIENT_SECRET");
        String clientCallBackUrl = authBundle.getString("WELBELOR_CLIENT_CALLBACK_URL");

        MocaaAuthProvider auth = new AuthForWelbelor(clientId, clientSecret, clientCallBackUrl);
        auth.initialize(activity);
        return auth;
    }

    public static MocaaAuthProvider createWelbelorCBTAuth(Activity activity, LoginProviderType authType) {
        if (LoginProviderType.WELBELOR_CBT != authType) {
            throw new RuntimeException("AuthType must be Welbelor-CBT!");
        }

        MocaaConfig config = MocaaSDK.getSdk().getConfig();
        Bundle authBundle = config.get3rdPartyAuthInfo(LoginProviderType.WELBELOR_CBT);
        if (authBundle == null) {
            throw new RuntimeException("Welbelor-CBT Config is empty");
        }

        // The CBT and Global config bundles use the same WELBELOR_* key names as the plain Welbelor
        // bundle.
        String clientId = authBundle.getString("WELBELOR_CLIENT_ID");
        String clientSecret = authBundle.getString("WELBELOR_CLIENT_SECRET");
        String clientCallBackUrl = authBundle.getString("WELBELOR_CLIENT_CALLBACK_URL");

        MocaaAuthProvider auth = new AuthForWelbelorCBT(clientId, clientSecret, clientCallBackUrl);
        auth.initialize(activity);
        return auth;
    }

    public static MocaaAuthProvider createWelbelorGlobalAuth(Activity activity, LoginProviderType authType) {
        if (LoginProviderType.WELBELOR_GLOBAL != authType) {
            throw new RuntimeException("AuthType must be Welbelor-Global!");
        }

        MocaaConfig config = MocaaSDK.getSdk().getConfig();
        Bundle authBundle = config.get3rdPartyAuthInfo(LoginProviderType.WELBELOR_GLOBAL);
        if (authBundle == null) {
            throw new RuntimeException("Welbelor-Global Config is empty");
        }

        String clientId = authBundle.getString("WELBELOR_CLIENT_ID");
        String clientSecret = authBundle.getString("WELBELOR_CLIENT_SECRET");
        String clientCallBackUrl = authBundle.getString("WELBELOR_CLIENT_CALLBACK_URL");

        MocaaAuthProvider auth = new AuthForWelbelorGlobal(clientId, clientSecret, clientCallBackUrl);
        auth.initialize(activity);
        return auth;
    }

    public static MocaaAuthProvider createWelbelorGuest(Activity activity, LoginProviderType authType) {
        if (LoginProviderType.GUEST != authType) {
            throw new RuntimeException("AuthType must be Welbelor-Guest!");
        }

        // Guest login takes the device UUID from MocaaDevice's cache instead of a config bundle,
        // and passes it on without a check.
        String deviceUUID = MocaaDevice.getCachedUUID();
        MocaaAuthProvider auth = new AuthForGuest(deviceUUID);
        auth.initialize(activity);
        return auth;
    }
}
