/*
 * Robolectric tests that drive MocaaPluginUnity's static Unity-facing calls through a UnityHost,
 * whose server records each request it serves. Each test checks the JSON handed back to a Unity
 * callback, or what the server and the static fields of Games stored. setUp gives the server a
 * provider block for the play game service before launch, and every test except the warning-dialog
 * one initializes the SDK before its first call. Games.appId and Games.currentPlayerId are static
 * and outlive a test, so connect sets them before initializing and tearDown clears them
 * afterwards.
 */
package com.welbelor.mocaa.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    /**
     * Ids that connect puts into Games; the connect tests expect them echoed in the response and
     * recorded by the server's sign-in.
     */
    private static final String kPLAYER = "g07421983311";
    private static final String kAPP = "884210557713";

    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        // Added to the server's content before launch, so the block is already there when the SDK
        // first asks the server for content.
        host.server.content.providerBlock("google_play_game_service",
                new JSONObject().put("client_id", "884210557713-pgs.apps.example"));
        host.launch();
    }

    @After
    public void tearDown() {
        // Without clearing, a player id left by connect would still be present in the test that
        // expects no signed-in player.
        Games.appId = null;
        Games.currentPlayerId = null;
        host.close();
    }

    @Test
    public void gameLogReachesTheServerWithItsCodesAndContent() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));

        // No Unity callback answers a game log, so the test polls the server until the request
        // arrives instead of awaiting a message.
        MocaaPluginUnity.writeGameLog("stage 7 cleared", "3001", "4002");

        UnityHost.waitUntil(() -> !host.server.served("/log/game").isEmpty());
        JSONObject log = host.server.served("/log/game").get(0).body;
        assertEquals("stage 7 cleared", log.getString("content"));
        assertEquals("3001", log.getString("primary_code"));
        assertEquals("4002", log.getString("secondary_code"));
        assertEquals(UnityHost.SERVICE_CODE, log.getString("service_code"));
    }

    @Test
    public void uploadBinaryStoresTheDecodedFile() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));
        byte[] replay = "replay: hole 3, par 4, eagle".getBytes(StandardCharsets.UTF_8);

        // The file crosses the Unity boundary as Base64, and the server must hold the decoded
        // bytes. The reported size counts decoded bytes, here the UTF-8 length of the replay text,
        // not the length of the Base64 string.
        MocaaPluginUnity.uploadBinary("replay-0003.bin", Base64.encodeToString(replay, Base64.DEFAULT));
        JSONObject result = UnityHost.awaitJson("ReceivedCallBackUploadBinary");

        assertEquals(1, result.getInt("ResultCode"));
        assertEquals("replay-0003.bin", result.getJSONObject("Response").getString("file_name"));
        assertEquals(replay.length, result.getJSONObject("Response").getInt("size"));
        assertArrayEquals(replay, host.server.game.file("replay-0003.bin"));
    }

    /**
     * Shared start for the Play Games tests: a player and app id must be in Games before
     * connectPlayGameService, and the returned JSON is the connect callback.
     */
    private JSONObject connect() throws Exception {
        Games.appId = kAPP;
        Games.currentPlayerId = kPLAYER;
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));
        MocaaPluginUnity.connectPlayGameService();
        return UnityHost.awaitJson("ReceivedCallBackConnectPlayGameService");
    }

    @Test
    public void playGamesConnectsForTheHostsPlayerAndDisconnects() throws Exception {
        JSONObject connected = connect();

        assertEquals(1, connected.getInt("ResultCode"));
        JSONObject response = connected.getJSONObject("Response");
        assertEquals(kAPP, response.getString("app_id"));
        assertEquals(kPLAYER, response.getString("player_id"));
        // The auth code the SDK reports to Unity must be the same one it sent in the body of the
        // server's sign-in request.
        StandInServer.Call signIn = host.server.served("/game/google-play-game-service-sign-in").get(0);
        assertTrue(response.getString("auth_code").startsWith("authcode-"));
        assertEquals(response.getString("auth_code"), signIn.body.getString("auth_code"));
        assertEquals(kAPP, host.server.game.signedInApp(kPLAYER));
        assertTrue(MocaaPluginUnity.isConnectedPlayGameService());
        // getPlayGameService answers 1 while connected and 0 after disconnecting.
        assertEquals(1, MocaaPluginUnity.getPlayGameService());

        // Disconnecting also removes the server's sign-in record for the player, checked by the
        // null below.
        MocaaPluginUnity.disconnectPlayGameService();
        JSONObject disconnected = UnityHost.awaitJson("ReceivedCallBackDisconnectPlayGameService");

        assertEquals(1, disconnected.getJSONObject("Response").getInt("return_code"));
        assertEquals(0, MocaaPluginUnity.getPlayGameService());
        assertFalse(MocaaPluginUnity.isConnectedPlayGameService());
        assertNull(host.server.game.signedInApp(kPLAYER));
    }

    @Test
    public void aSuspendedPlayGamesConnectionIsRestoredOrLostQuietly() throws Exception {
        connect();
        GoogleApiClient client = MocaaSDK.getGoogleApiClient();
        // On the first suspension the player is still present, so the client reconnects by itself;
        // the following connect succeeds and signs in on the server a second time.
        client.suspend(GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        UnityHost.waitUntil(client::isConnected);
        MocaaPluginUnity.connectPlayGameService();
        assertEquals(1, UnityHost.awaitJson("ReceivedCallBackConnectPlayGameService").getInt("ResultCode"));

        // With the player removed, the second suspension cannot be restored. Idling the main
        // looper runs the queued callbacks, after which the plugin reports disconnected without
        // another sign-in, leaving two sign-ins in total.
        Games.currentPlayerId = null;
        MocaaSDK.getGoogleApiClient().suspend(GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MocaaPluginUnity.isConnectedPlayGameService());
        assertEquals(2, host.server.served("/game/google-play-game-service-sign-in").size());
    }

    @Test
    public void playGamesWithoutASignedInPlayerReportsAnErrorAndSignsNothingIn() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));

        MocaaPluginUnity.connectPlayGameService();
        JSONObject result = UnityHost.awaitJson("ReceivedCallBackConnectPlayGameService");

        // Only failure is asserted, not a particular code, and the server must have seen no
        // sign-in request.
        assertNotEquals(1, result.getInt("ResultCode"));
        assertTrue(host.server.served("/game/google-play-game-service-sign-in").isEmpty());
        assertFalse(MocaaPluginUnity.isConnectedPlayGameService());
        assertNotEquals(1, MocaaPluginUnity.getPlayGameService());
    }

    @Test
    public void achievementsAndLeaderboardsReachPlayGames() throws Exception {
        connect();

        // These calls go through MocaaSDK directly; Games records them in static collections that
        // the asserts read back.
        MocaaSDK.unlockAchievement("ach_first_eagle");
        MocaaSDK.incrementAchievement("ach_100_rounds", 3);
        MocaaSDK.submitLeaderboardScore("lb_longest_drive", 312);

        assertTrue(Games.Achievements.unlocked.contains("ach_first_eagle"));
        assertEquals(3, (int) Games.Achievements.increments.get("ach_100_rounds"));
        assertEquals(312L, (long) Games.Leaderboards.scores.get("lb_longest_drive"));
        // Each display call starts an activity whose action is the Play Games view for
        // achievements or for leaderboard scores.
        MocaaSDK.displayAchievements(host.activity());
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(host.activity()).getNextStartedActivity().getAction());
        MocaaSDK.displayLeaderboard(host.activity(), "lb_longest_drive");
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES",
                shadowOf(host.activity()).getNextStartedActivity().getAction());
    }

    @Test
    public void prestoWarningShowsAFinishOnlyDialog() throws Exception {
        // Result_Scanning is called from a non-UI thread, and the dialog exists only after the
        // main looper is idled, so its creation is posted to the main thread.
        Thread scanner = new Thread(() -> host.activity().Result_Scanning("Memory tampering detected"));
        scanner.start();
        scanner.join();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        assertEquals("Memory tampering detected", shadowOf(dialog).getMessage().toString());
        // The dialog can't be cancelled, and the activity keeps running until the positive button
        // is clicked, which finishes it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(host.activity().isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.activity().isFinishing());
    }
}
