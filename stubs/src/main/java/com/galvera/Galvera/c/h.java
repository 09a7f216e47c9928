// Stand-in for the video player SDK's game model (the player SDK is not here): the game's package
// (k) and icon (l), from the video JSON's "game" object.
package com.galvera.Galvera.c;

import org.json.JSONObject;

public final class h {
    public String k;
    public f l;

    public h(JSONObject game) {
        k = game.optString("package", null);
        l = new f(game.optJSONObject("icon"));
    }
}
