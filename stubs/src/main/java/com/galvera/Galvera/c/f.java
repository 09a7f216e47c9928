// Stand-in for the video player SDK's image model (the player SDK is not here): the image's URL
// (b_3), from an {"url"} object of the video JSON; none gives null.
package com.galvera.Galvera.c;

import org.json.JSONObject;

public final class f {
    public String b_3;

    public f(JSONObject image) {
        b_3 = image == null ? null : image.optString("url", null);
    }
}
