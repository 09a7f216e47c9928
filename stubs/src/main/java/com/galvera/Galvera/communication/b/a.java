// Stand-in for the video player SDK's API client (the player SDK and its API server are not here).
// It knows the videos the newest player (videoplayer.e) was given, in order, and answers
// GET /search?custom=suggested_videos&id=N&limit=L with those other than video N, at most L, as a
// JSON array (the videos' own JSON); any other request fails. Answers reach the callback on the
// main thread. requests() lists each request as "<METHOD> <path>".
package com.galvera.Galvera.communication.b;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.c.q;

import org.apache.http.HttpEntity;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public final class a {
    public enum b { GET }

    private static final List<q> sVideos = new ArrayList<q>();
    private static final List<String> sRequests = new ArrayList<String>();

    public static void reset() {
        sVideos.clear();
        sRequests.clear();
    }

    public static void given(q video) {
        for (q known : sVideos) {
            if (known.d == video.d)
                return;
        }
        sVideos.add(video);
    }

    public static List<String> requests() {
        return sRequests;
    }

    public static void a(b method, String path, HttpEntity entity, final h callback) {
        sRequests.add(method + " " + path);
        Uri uri = Uri.parse(path);
        Handler main = new Handler(Looper.getMainLooper());
        if (!"/search".equals(uri.getPath()) || !"suggested_videos".equals(uri.getQueryParameter("custom"))) {
            main.post(() -> callback.b(new Exception("not served: " + path)));
            return;
        }
        String id = uri.getQueryParameter("id");
        int limit = Integer.parseInt(uri.getQueryParameter("limit"));
        final JSONArray answer = new JSONArray();
        for (q video : sVideos) {
            if (answer.length() < limit && !String.valueOf(video.d).equals(id))
                answer.put(video.json);
        }
        main.post(() -> callback.a(answer));
    }
}
