/*
 * Exercises the plug-in's push features under Robolectric. Each test starts a UnityHost whose
 * server content carries a push_notification block with the GCM sender id, then launches the
 * activity, and most tests initialise the SDK with a five-second wake-up duration. Plug-in calls
 * go through call(), which runs the static method, waits for the named Unity callback, requires
 * ResultCode 1 and returns the Response object. A push is simulated by handing a RECEIVE intent to
 * GcmIntentService and reading back the notification posted under the push number. Tapping it
 * replays the notification's saved content intent into the activity, and the outcome is checked on
 * host.server: the device record for the plug-in's UUID and the requests served, such as
 * /push/open.
 */
package com.welbelor.mocaa.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welbelor.mocaa.GcmIntentService;
import com.welbelor.standin.PushSetup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The sender id the content block advertises; the first test registers with it and expects the
     * resulting GCM token to be the plug-in's device token.
     */
    private static final String kSENDER_ID = "493021877415";
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        // The block is put on the server before the activity is launched, with the sender id under
        // the key "gcm".
        host.server.content.providerBlock("push_notification", new JSONObject().put("gcm", kSENDER_ID));
        host.launch();
    }

    @After
    public void tearDown() {
        // close destroys the activity if it is still alive and then stops the server in a finally
        // block, so each test starts from a fresh server.
        host.close();
    }

    private void initialize() throws Exception {
        // The wake-up duration of 5 is what pushKeepsTheScreenAwakeForTheSetDuration expects for
        // its first push.
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR").put("PUSH_WAKE_UP_DURATION_TIME", 5));
    }

    /**
     * The whole callback JSON is the assertion message, so a failed call shows what came back;
     * awaitJson fails with an AssertionError if no such message arrives within 20 seconds.
     */
    private static JSONObject call(Runnable unityCall, String callback) throws Exception {
        unityCall.run();
        JSONObject result = UnityHost.awaitJson(callback);
        assertEquals(result.toString(), 1, result.getInt("ResultCode"));
        return result.getJSONObject("Response");
    }

    private PushSetup.Device device() {
        // The server's record for this install's UUID, or null once deleteDevice has removed it.
        return host.server.push.device(MocaaPluginUnity.getUUID());
    }

    /** GCM hands a push message to the service; returns the notification it posted. */
    private static Notification deliverPush(String message, String pushNo) {
        // Both extras are strings, and push_no must parse as an int because it becomes the
        // notification id.
        Intent gcmMessage = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", message).putExtra("push_no", pushNo);
        Robolectric.buildIntentService(GcmIntentService.class, gcmMessage).create().handleIntent();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the numeric push number, for example id 4711 for
        // "4711", so this relies on the service posting under that id.
        return shadowOf(manager).getNotification(Integer.parseInt(pushNo));
    }

    private static Intent tap(Notification notification) {
        // Returns the intent saved in the notification's PendingIntent without firing it, so the
        // test chooses when the activity receives it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Takes the most recent wake lock, so it must follow the push it checks. For 5 seconds it
     * advances 4999 ms and expects the lock held, then 2 ms more (5001 ms) and expects it
     * released.
     */
    private static void assertScreenAwakeFor(long seconds) {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        ShadowSystemClock.advanceBy(Duration.ofMillis(seconds * 1000 - 1));
        assertTrue(wakeLock.isHeld());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void registDeviceHoldsTheGcmTokenAndDeleteDeviceForgetsIt() throws Exception {
        initialize();
        String token = GoogleCloudMessaging.getInstance(host.activity()).register(kSENDER_ID);
        assertEquals(token, MocaaPluginUnity.getDeviceToken());

        // Besides ResultCode 1, the Response itself must report return_code 1.
        assertEquals(1, call(MocaaPluginUnity::registDevice, "ReceivedCallBackRegistDevice").getInt("return_code"));
        assertEquals(token, device().token);

        assertEquals(1, call(MocaaPluginUnity::deleteDevice, "ReceivedCallBackDeleteDevice").getInt("return_code"));
        assertNull(device());
    }

    @Test
    public void tagsFollowRegistTagAndDeleteTag() throws Exception {
        initialize();
        call(MocaaPluginUnity::registDevice, "ReceivedCallBackRegistDevice");

        call(() -> MocaaPluginUnity.registTag("pvp"), "ReceivedCallBackRegistTag");
        call(() -> MocaaPluginUnity.registTag("guild"), "ReceivedCallBackRegistTag");
        // Compared as sets, so registration order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("pvp", "guild")), device().tags);

        assertEquals(1, call(() -> MocaaPluginUnity.deleteTag("pvp"), "ReceivedCallBackDeleteTag").getInt("return_code"));
        assertEquals(new HashSet<>(Arrays.asList("guild")), device().tags);
    }

    @Test
    public void getPushNotificationReturnsWhatSetStoredAndUpdateSendsTheKey() throws Exception {
        initialize();

        // The four flags map in order to push_allow, game_push_allow, night_push_allow and
        // custom_push_allow, as the assertions below read them back.
        call(() -> MocaaPluginUnity.SetPushNotification(true, false, true, false), "ReceiveCallBackSetPushNotification");
        JSONObject flags = call(() -> MocaaPluginUnity.GetPushNotification("member-77"), "ReceiveCallBackGetPushNotification");
        assertEquals(1, flags.getInt("return_code"));
        assertTrue(flags.getBoolean("push_allow"));
        assertFalse(flags.getBoolean("game_push_allow"));
        assertTrue(flags.getBoolean("night_push_allow"));
        assertFalse(flags.getBoolean("custom_push_allow"));
        // No registDevice call is made here, yet the server must hold this device's token after
        // these calls.
        assertEquals(MocaaPluginUnity.getDeviceToken(), device().token);

        assertEquals(1, call(() -> MocaaPluginUnity.UpdatePushNotification("member-77"), "ReceiveCallBackUpdatePushNotification").getInt("return_code"));
        // The identity key given to UpdatePushNotification must reach the server as identity_key
        // in the first update request.
        assertEquals("member-77", host.server.served("/push/update-push-notification").get(0).body.getString("identity_key"));
    }

    @Test
    public void openingAPushNotificationSendsItsOpenLogOnce() throws Exception {
        initialize();
        Notification notification = deliverPush("Your energy is full", "4711");

        assertEquals("Your energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
        // The last broadcast is taken as the badge update; after one push its badge_count is 1.
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(1, badge.getIntExtra("badge_count", 0));
        Intent opened = tap(notification);
        assertEquals(MocaaPluginUnity.class.getName(), opened.getComponent().getClassName());

        // newIntent hands the tapped intent to the running activity, as Android does when a
        // notification reopens it.
        host.controller().newIntent(opened);
        UnityHost.waitUntil(() -> !host.server.served("/push/open").isEmpty());
        // The string push_no "4711" must arrive as the number 4711, together with this install's
        // UUID.
        assertEquals(4711, host.server.served("/push/open").get(0).body.getInt("push_no"));
        assertEquals(MocaaPluginUnity.getUUID(), host.server.served("/push/open").get(0).body.getString("uuid"));

        // An intent without push extras must not produce a second open log; the 500 ms pause gives
        // any such request time to appear.
        host.controller().newIntent(new Intent(host.activity(), MocaaPluginUnity.class));
        UnityHost.pause(500);
        assertEquals(1, host.server.served("/push/open").size());
    }

    @Test
    public void aPushOpenedBeforeInitializeIsReportedByInitialize() throws Exception {
        host.controller().newIntent(tap(deliverPush("Double XP tonight", "90210")));
        // Before initialize the plug-in must not send anything to the server.
        assertTrue(host.server.served().isEmpty());

        // The open tapped earlier is sent once initialisation completes.
        initialize();

        UnityHost.waitUntil(() -> !host.server.served("/push/open").isEmpty());
        assertEquals(90210, host.server.served("/push/open").get(0).body.getInt("push_no"));
    }

    @Test
    public void pushKeepsTheScreenAwakeForTheSetDuration() throws Exception {
        initialize();
        deliverPush("Your crops are ready", "12");
        assertScreenAwakeFor(5);

        // The setter replaces the configured 5 seconds for later pushes.
        MocaaPluginUnity.setPushWakeUpDurationTime(9);
        deliverPush("Your crops are ready", "13");
        assertScreenAwakeFor(9);
    }
}
