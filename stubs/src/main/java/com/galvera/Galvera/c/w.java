// Stand-in for the video player SDK's user model (the player SDK is not here): the uploader's name
// (a) and avatar URL (b_3), from the video JSON's "user" object.
package com.galvera.Galvera.c;

import org.json.JSONObject;

public final class w {
    public String a;
    public String b_3;

    public w(JSONObject user) {
        a = user.optString("username");
        b_3 = user.optString("avatar_url", null);
    }
}
