// Stand-in for the video player SDK's player view (the player SDK and its video playback are not
// here). Host setup: addOverlay(overlay) puts an overlay on the player, setState(state) is what
// playback would report (the host completes a video with setState(a.COMPLETED)). Each overlay's
// view is shown in the states the overlay takes and hidden in the others; d() pauses a
// playing video.
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class GalveraGenericVideoPlayerView extends RelativeLayout {
    public enum a { IDLE, PLAYING, PAUSED, COMPLETED, ERROR }

    protected final List<c> mOverlays = new ArrayList<c>();
    private a mState = a.IDLE;

    public GalveraGenericVideoPlayerView(Context context) {
        super(context);
    }

    public void addOverlay(c overlay) {
        overlay.e_2 = this;
        overlay.a(this);
        mOverlays.add(overlay);
        addView(overlay.c());
        setState(mState);
    }

    public c a(String name) {
        for (c overlay : mOverlays) {
            if (overlay.d().equals(name))
                return overlay;
        }
        return null;
    }

    public void d() {
        if (mState == a.PLAYING)
            setState(a.PAUSED);
    }

    public void setState(a state) {
        mState = state;
        for (c overlay : mOverlays)
            overlay.c().setVisibility(overlay.g_2.contains(state) ? View.VISIBLE : View.GONE);
    }

    public a getState() {
        return mState;
    }
}
