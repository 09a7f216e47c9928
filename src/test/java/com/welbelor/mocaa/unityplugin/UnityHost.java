package com.welbelor.mocaa.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.welbelor.standin.StandInServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the Unity side's part for the example and the tests: starts the stand-in server, launches
 * MocaaPluginUnity as Android does, grants the manifest's permissions as the user would, calls the
 * plug-in's static methods and waits for the messages Unity receives.
 */
public class UnityHost {
    /**
     * config() sends these and the server is built with them, so both change together.
     */
    public static final String CLIENT_ID = "shotonline-client";
    public static final String CLIENT_SECRET = "shotonline-secret";
    public static final String SERVICE_CODE = "SVC0042";
    /**
     * Limit for each await and waitUntil before they fail.
     */
    private static final long kTIMEOUT_MILLIS = 20000;

    public final StandInServer server;
    private ActivityController<MocaaPluginUnity> mController;

    public UnityHost() throws Exception {
        server = new StandInServer(CLIENT_ID, CLIENT_SECRET).start();
        // The message list is static; clearing it keeps a previous test's messages from answering
        // this test's awaits.
        UnityPlayer.messages.clear();
    }

    /** Android starts the launcher activity, the user having granted what the manifest asks. */
    public MocaaPluginUnity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Granted before the activity is built, so permission checks during its setup pass.
        shadowOf(app).grantPermissions(permissions);
        mController = Robolectric.buildActivity(MocaaPluginUnity.class).setup();
        return mController.get();
    }

    public MocaaPluginUnity activity() {
        return mController.get();
    }

    public ActivityController<MocaaPluginUnity> controller() {
        return mController;
    }

    /** The client config a game passes to InitializeSDK. */
    public static JSONObject config(String serverMode, String region) throws Exception {
        JSONObject config = new JSONObject()
                .put("CLIENT_ID", CLIENT_ID)
                .put("CLIENT_SECRET", CLIENT_SECRET)
                .put("SERVICE_CODE", SERVICE_CODE)
                .put("SERVER_MODE", serverMode)
                .put("STORE_TYPE", "playstore");
        // A null region leaves MOCAA_REGION out of the config.
        if (region != null) {
            config.put("MOCAA_REGION", region);
        }
        return config;
    }

    /** InitializeSDK with the config, answered by ReceivedCallBackInitialize. */
    public JSONObject initialize(JSONObject config) throws Exception {
        MocaaPluginUnity.InitializeSDK(config.toString());
        return awaitJson("ReceivedCallBackInitialize");
    }

    /** Runs the main looper until Unity receives a message for the method, and takes it. */
    public static String await(String method) {
        long deadline = System.currentTimeMillis() + kTIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            // Runs the tasks posted to the main looper, so work the plug-in queued there can reach
            // Unity.
            shadowOf(Looper.getMainLooper()).idle();
            for (String[] message : UnityPlayer.messages) {
                // Takes only the first match; later messages for the same method stay for the next
                // await.
                if (message[1].equals(method)) {
                    UnityPlayer.messages.remove(message);
                    return message[2];
                }
            }
            pause(10);
        }
        throw new AssertionError("Unity received no " + method + "; it has " + UnityPlayer.messages.size() + " other messages");
    }

    /** await, for a message whose payload is a JSON object. */
    public static JSONObject awaitJson(String method) throws Exception {
        return new JSONObject(await(method));
    }

    /** Runs the main looper until the condition holds. */
    public static void waitUntil(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + kTIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so one that already holds returns at
            // once.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            pause(10);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller; the wait loops go on polling.
            Thread.currentThread().interrupt();
        }
    }

    /** Android ends the activity (onDestroy tears the SDK down), then the server stops. */
    public void close() {
        try {
            // Skipped if never launched or already destroyed; the finally stops the server even
            // when teardown throws.
            if (mController != null && !mController.get().isDestroyed()) {
                mController.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
    }
}
