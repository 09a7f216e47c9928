// Stand-in for the video player SDK's hideable overlay base (the player SDK is not here): b(state)
// hides the overlay in that player state.
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

public abstract class d extends c {
    public d(Context context) {
        super(context);
    }

    protected final void b(GalveraGenericVideoPlayerView.a state) {
        g_2.remove(state);
    }
}
