package com.welbelor.mocaa.unityplugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Unity game's part and no more. It starts the stand-in server, launches
 * MocaaPluginUnity, initialises the SDK with a client config, logs in as a guest, and prints each
 * message Unity receives (UnityPlayer prints them as they arrive).
 *
 *     mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        UnityHost host = new UnityHost();
        try {
            host.server.content
                    .maintenance(false, "")
                    .url("notice_url", "https://www.welbelor.com/notice")
                    .policyUrl("service_policy_url", "en", "https://www.welbelor.com/policy/service")
                    .policyUrl("privacy_policy_url", "en", "https://www.welbelor.com/policy/privacy");
            host.launch();

            MocaaPluginUnity.InitializeSDK(UnityHost.config("SERVER_ALPHA", "KR").toString());
            // Each await blocks until the callback arrives or the host's timeout fails the test,
            // so login starts only after initialize has answered.
            UnityHost.await("ReceivedCallBackInitialize");

            MocaaPluginUnity.login("GUEST");
            UnityHost.await("ReceivedCallBackLogin");
        } finally {
            // Runs even when an await fails, so the activity ends and the server stops.
            host.close();
        }
    }
}
