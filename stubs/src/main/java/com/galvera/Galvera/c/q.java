// Stand-in for the video player SDK's video model (the player SDK is not here), read from the
// video JSON its API serves: {"id", "description", "url" (thumbnail base), "thumbnails":
// {"medium": path}, "user": {"id", "username", "avatar_url"}, "game": {"package", "icon": {"url"}}}.
// `json` keeps that object, for the API client stand-in to serve again.
package com.galvera.Galvera.c;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public final class q {
    public enum a { MEDIUM }

    public final JSONObject json;
    public int d;
    public int h;
    public String k;
    public String l;
    public h p;
    public w q_2;
    public Map<a, String> s = new EnumMap<a, String>(a.class);

    public q(JSONObject video) {
        json = video;
        d = video.optInt("id");
        l = video.optString("description");
        k = video.optString("url");
        JSONObject thumbnails = video.optJSONObject("thumbnails");
        for (a size : a.values()) {
            if (thumbnails != null && thumbnails.has(size.name().toLowerCase(Locale.ROOT)))
                s.put(size, thumbnails.optString(size.name().toLowerCase(Locale.ROOT)));
        }
        JSONObject user = video.optJSONObject("user");
        if (user != null) {
            q_2 = new w(user);
            h = user.optInt("id");
        }
        JSONObject game = video.optJSONObject("game");
        if (game != null)
            p = new h(game);
    }
}
