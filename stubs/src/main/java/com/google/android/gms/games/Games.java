// Stand-in for Google Play Games' Games entry points. Host setup: `appId` and `currentPlayerId`
// are what the host sets as the signed-in Play Games app and player (no player: a client with
// Games.API fails to connect, see GoogleApiClient). The server auth code is "authcode-" + the
// first 32 hex digits of SHA-256 of "<player id>:<client id>". Achievements and leaderboards only
// record what they were sent, in their public static fields.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Nothing here contacts Play Games: each call answers at once from the static fields and ignores
 * the client passed in, so results never depend on whether it connected.
 */
public final class Games {
    public static final Api<Void> API = new Api<>("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static volatile String appId;
    public static volatile String currentPlayerId;

    public static String getAppId(GoogleApiClient client) {
        return appId;
    }

    /**
     * Does nothing, so currentPlayerId stays set, whereas Play Games ends the player's session
     * here.
     */
    public static void signOut(GoogleApiClient client) {
    }

    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client,
            String clientId) {
        final String code = "authcode-" + sha256Hex(currentPlayerId + ":" + clientId).substring(0, 32);
        return new PendingResult<GetServerAuthCodeResult>(new GetServerAuthCodeResult() {
            @Override
            public String getCode() {
                return code;
            }

            @Override
            public Status getStatus() {
                // Always success, where Play Games can fail this call; even a null player here
                // still yields a code.
                return new Status(0);
            }
        });
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface GetServerAuthCodeResult extends Result {
        String getCode();
    }

    public static final class Players {
        public static String getCurrentPlayerId(GoogleApiClient client) {
            return currentPlayerId;
        }
    }

    public static final class Achievements {
        public static final AtomicInteger shown = new AtomicInteger();
        public static final List<String> unlocked = new CopyOnWriteArrayList<>();
        public static final Map<String, Integer> increments = new ConcurrentHashMap<>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            shown.incrementAndGet();
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(id);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            increments.merge(id, numSteps, Integer::sum);
        }
    }

    public static final class Leaderboards {
        public static final List<String> shown = new CopyOnWriteArrayList<>();
        public static final Map<String, Long> scores = new ConcurrentHashMap<>();

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            shown.add(leaderboardId);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            scores.put(leaderboardId, score);
        }
    }
}
