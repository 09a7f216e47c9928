// Stand-in for the video player SDK's event logger (the player SDK and its log server are not
// here): plain, sends nothing.
package com.galvera.Galvera.communication;

import org.json.JSONObject;

public final class h {
    public static void a(com.galvera.Galvera.view.videoplayer.e player, String event, JSONObject data) {
    }

    public static void a(com.galvera.Galvera.view.videoplayer.e player, String event, JSONObject data, String type) {
    }
}
