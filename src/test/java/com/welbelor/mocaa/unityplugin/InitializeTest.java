/*
 * Tests SDK start-up through UnityHost.initialize, which hands a config JSON to the plugin and
 * returns the initialize callback's JSON. setUp loads the server with a maintenance state and with
 * service and privacy policy URLs in two languages before launch, so the start request can return
 * them. The tests cover which host the server mode and region select, and which config errors stop
 * requests. They also cover how later calls answer after a failed start, the device and session
 * logs sent in the background, the device getters, and a fresh initialize after destroy.
 */
package com.welbelor.mocaa.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welbelor.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        // The first maintenance argument comes back as is_open in the answers: true here, and
        // false after checkMaintenance's test sets it again.
        host.server.content
                .maintenance(true, "Back at 10:00")
                .policyUrl("service_policy_url", "ko", "https://terms.example/ko/service")
                .policyUrl("service_policy_url", "en", "https://terms.example/en/service")
                .policyUrl("privacy_policy_url", "ko", "https://terms.example/ko/privacy")
                .policyUrl("privacy_policy_url", "en", "https://terms.example/en/privacy");
        host.launch();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void initializeAnswersTheServersMaintenanceState() throws Exception {
        // The server mode and region together pick the host of the start request; the next test
        // shows SERVER_LIVE with no region reaching a host without a mode or region part.
        JSONObject result = host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));

        assertEquals(1, result.getInt("ResultCode"));
        assertTrue(result.getBoolean("is_open"));
        assertEquals("Back at 10:00", result.getString("message"));
        assertEquals("alpha-kr-mapi.welbelor.com", host.server.served("/contents/start").get(0).host);
    }

    @Test
    public void liveModeWithoutRegionReachesTheBareHost() throws Exception {
        host.initialize(UnityHost.config("SERVER_LIVE", null));

        assertEquals("mapi.welbelor.com", host.server.served("/contents/start").get(0).host);
    }

    @Test
    public void aMissingRequiredKeyIsReportedToUnity() throws Exception {
        JSONObject config = UnityHost.config("SERVER_ALPHA", "KR");
        // Without SERVICE_CODE, initialize fails before sending anything, so the server has served
        // no request at all.
        config.remove("SERVICE_CODE");

        JSONObject result = host.initialize(config);

        assertNotEquals(1, result.getInt("ResultCode"));
        assertTrue(host.server.served().isEmpty());
    }

    @Test
    public void aRefusedClientSecretIsReportedToUnity() throws Exception {
        // A refused secret stops start-up before /contents/start, so no start request is served.
        JSONObject config = UnityHost.config("SERVER_DEV", "EU").put("CLIENT_SECRET", "wrong");

        JSONObject result = host.initialize(config);

        assertNotEquals(1, result.getInt("ResultCode"));
        assertTrue(host.server.served("/contents/start").isEmpty());
    }

    @Test
    public void anUnknownServerModeOnALaterStartIsReportedToUnity() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));

        // SERVER_STAGE is not accepted; the second initialize fails and leaves the start-request
        // count at the first call's 1.
        JSONObject result = host.initialize(UnityHost.config("SERVER_STAGE", "KR"));

        assertNotEquals(1, result.getInt("ResultCode"));
        assertEquals(1, host.server.served("/contents/start").size());
    }

    @Test
    public void popupsAfterAFailedStartAnswerWithoutAPage() throws Exception {
        // The start fails here, so nothing from the server is loaded: showNotice answers with an
        // empty string, showCoupon with code 100106, and getPolicyUrl with empty URLs.
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR").put("CLIENT_SECRET", "wrong"));

        MocaaPluginUnity.showNotice();
        MocaaPluginUnity.showCoupon(1);

        assertEquals("", UnityHost.await("ReceivedCallBackShowNotice"));
        assertEquals(100106, UnityHost.awaitJson("ReceivedCallBackShowCoupon").getInt("ResultCode"));
        assertEquals("", new JSONObject(MocaaPluginUnity.getPolicyUrl("en")).getString("servicePolicy"));
    }

    @Test
    public void checkMaintenanceAndPolicyUrlsComeFromTheServer() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "GLOBAL"));
        // Changed after initialize, so checkMaintenance must ask the server again rather than
        // reuse the start answer; is_open false and the new message show that it did.
        host.server.content.maintenance(false, "Open");

        MocaaPluginUnity.checkMaintenance();
        JSONObject maintenance = UnityHost.awaitJson("ReceivedCallBackCheckMaintenance");

        assertEquals(1, maintenance.getInt("ResultCode"));
        JSONObject state = maintenance.getJSONObject("Response").getJSONObject("maintenance");
        assertFalse(state.getBoolean("is_open"));
        assertEquals("Open", state.getString("message"));
        // getPolicyUrl returns a JSON string holding the service and privacy URLs for the language
        // asked for, taken from the server's content.
        JSONObject ko = new JSONObject(MocaaPluginUnity.getPolicyUrl("ko"));
        JSONObject en = new JSONObject(MocaaPluginUnity.getPolicyUrl("en"));
        assertEquals("https://terms.example/ko/service", ko.getString("servicePolicy"));
        assertEquals("https://terms.example/ko/privacy", ko.getString("privacyPolicy"));
        assertEquals("https://terms.example/en/service", en.getString("servicePolicy"));
        assertEquals("https://terms.example/en/privacy", en.getString("privacyPolicy"));
    }

    @Test
    public void deviceLogAndSessionMonitorReachTheServerUntilStopped() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));

        // The SDK sends the device and session logs on its own after initialize, so the test polls
        // the server for them.
        UnityHost.waitUntil(() -> !host.server.served("/log/device").isEmpty());
        StandInServer.Call deviceLog = host.server.served("/log/device").get(0);
        assertEquals(UnityHost.SERVICE_CODE, deviceLog.body.getString("service_code"));
        assertEquals(MocaaPluginUnity.getUUID(), deviceLog.body.getString("uuid"));
        UnityHost.waitUntil(() -> !host.server.served("/log/session").isEmpty());

        // After MocaaOnStop the session monitor must send nothing more: the count taken right
        // after stopping must be unchanged after a 16 second pause.
        MocaaPluginUnity.MocaaOnStop();
        int sessionLogs = host.server.served("/log/session").size();
        UnityHost.pause(16000);
        assertEquals(sessionLogs, host.server.served("/log/session").size());
    }

    @Test
    public void deviceGettersAnswerFromTheDevice() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));
        // The device log must have been sent, because the device-token check at the end compares
        // against its body.
        UnityHost.waitUntil(() -> !host.server.served("/log/device").isEmpty());

        assertEquals("3.1.2", MocaaPluginUnity.getSDKVersion());
        assertEquals("android", MocaaPluginUnity.getOSType());
        assertEquals(android.os.Build.VERSION.RELEASE, MocaaPluginUnity.getOSVersion());
        // The UUID is stable across calls and non-empty, and it matches the uuid the device log
        // carried.
        assertEquals(MocaaPluginUnity.getUUID(), MocaaPluginUnity.getUUID());
        assertFalse(MocaaPluginUnity.getUUID().isEmpty());
        assertEquals(java.util.Locale.getDefault().getCountry().toLowerCase(), MocaaPluginUnity.getCountryCode());
        assertEquals(java.util.Locale.getDefault().getLanguage().toLowerCase(), MocaaPluginUnity.getLanguageCode());
        assertTrue(MocaaPluginUnity.getModelName().toLowerCase().contains(android.os.Build.MODEL.toLowerCase()));
        assertEquals("1.0", MocaaPluginUnity.getAppVersion());
        // The ADID arrives asynchronously, so it is polled until non-empty instead of read once.
        UnityHost.waitUntil(() -> !MocaaPluginUnity.getADID().isEmpty());
        assertFalse(MocaaPluginUnity.getTimezone().isEmpty());
        assertFalse(MocaaPluginUnity.getLocalTime().isEmpty());
        assertNotNull(MocaaPluginUnity.getClientIP());
        assertEquals(MocaaPluginUnity.getDeviceToken(), host.server.served("/log/device").get(0).body.getString("device_token"));
    }

    @Test
    public void destroyTearsDownAndInitializeWorksAgain() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));

        // After MocaaOnDestroy, a second initialize succeeds and sends a second start request,
        // giving two in total.
        MocaaPluginUnity.MocaaOnDestroy();
        JSONObject again = host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));

        assertEquals(1, again.getInt("ResultCode"));
        assertEquals(2, host.server.served("/contents/start").size());
    }
}
