package com.galvera.Galvera.view.videoplayer.a;

import org.json.JSONArray;

// Takes the suggested videos: adds a thumbnail for each, then clears the request flag.
final class j$5 implements com.galvera.Galvera.communication.b.h
{
    final j endscreen;

    j$5(j endscreen)
    {
        this.endscreen = endscreen;
    }

    @Override
    public final void a(Object answer)
    {
        JSONArray videos = (JSONArray)answer;
        for(int i = 0; i < videos.length(); i++)
            j.access$3100(endscreen, new com.galvera.Galvera.c.q(videos.optJSONObject(i)));
        j.access$3700(endscreen);
    }

    @Override
    public final void b(Exception error)
    {
        j.access$3700(endscreen);
    }
}
