// Stand-in for the video player SDK's overlay base (the player SDK is not here). An overlay shows
// in the player states of g_2 (at first all) and is hidden in the others; a(state) adds a state.
// The player sets e_2 when the overlay is added; a_3 is the Context it was made with.
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.EnumSet;
import java.util.Set;

public abstract class c {
    public Context a_3;
    public GalveraGenericVideoPlayerView e_2;
    public final Set<GalveraGenericVideoPlayerView.a> g_2 = EnumSet.allOf(GalveraGenericVideoPlayerView.a.class);

    public c(Context context) {
        a_3 = context;
    }

    protected final void a(GalveraGenericVideoPlayerView.a state) {
        g_2.add(state);
    }

    protected final View a(int layout) {
        return LayoutInflater.from(a_3).inflate(layout, null);
    }

    protected final String getString(int id) {
        return a_3.getString(id);
    }

    public abstract void a(GalveraGenericVideoPlayerView player);

    public abstract View c();

    public abstract String d();
}
