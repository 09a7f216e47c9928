// Part of the platform server stand-in: file uploads (/file/upload-from-binary) and the Play Games sign-in paths (/game/*).
package com.welbelor.standin;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameSetup {
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final Map<String, String> mSignedInPlayers = new ConcurrentHashMap<>();

    /** The decoded bytes uploaded under a file name, or null. */
    public byte[] file(String name) {
        return mFiles.get(name);
    }

    /** The app id a Play Games player is signed in with, or null once signed out or never signed in. */
    public String signedInApp(String playerId) {
        return mSignedInPlayers.get(playerId);
    }

    void register(StandInServer server) {
        server.mapiRoute("/file/upload-from-binary", call -> {
            String name = call.body.optString("file_name");
            byte[] data;
            try {
                data = Base64.getMimeDecoder().decode(call.body.optString("data"));
            } catch (IllegalArgumentException e) {
                return ContentSetup.refused("data is not base64");
            }
            if (name.isEmpty()) {
                return ContentSetup.refused("no file_name");
            }
            mFiles.put(name, data);
            return ContentSetup.ok().put("file_name", name).put("size", data.length);
        });
        server.mapiRoute("/game/google-play-game-service-sign-in", call -> {
            String playerId = call.body.optString("player_id");
            if (playerId.isEmpty() || call.body.optString("auth_code").isEmpty()) {
                return ContentSetup.refused("no player_id or auth_code");
            }
            mSignedInPlayers.put(playerId, call.body.optString("app_id"));
            return ContentSetup.ok();
        });
        server.mapiRoute("/game/google-play-game-service-sign-out", call ->
                mSignedInPlayers.remove(call.body.optString("player_id")) != null
                        ? ContentSetup.ok() : ContentSetup.refused("player is not signed in"));
    }
}
