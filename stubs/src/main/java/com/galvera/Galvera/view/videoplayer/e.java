// Stand-in for the video player SDK's player (the player SDK and its video playback are not here).
// A new player makes the API client stand-in forget earlier players' videos. setVideo(video) hands
// the video to the API client stand-in, to each overlay that takes videos (e.a), and plays it;
// no video stops the player (IDLE).
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

import com.galvera.Galvera.device.GalveraDevice;

public class e extends GalveraGenericVideoPlayerView {
    public interface a {
        void a(com.galvera.Galvera.c.q video);
    }

    private com.galvera.Galvera.c.q mVideo;

    public e(Context context) {
        super(context);
        GalveraDevice.init(context);
        com.galvera.Galvera.communication.b.a.reset();
    }

    public void setVideo(com.galvera.Galvera.c.q video) {
        mVideo = video;
        if (video == null) {
            setState(GalveraGenericVideoPlayerView.a.IDLE);
            return;
        }
        com.galvera.Galvera.communication.b.a.given(video);
        for (c overlay : mOverlays) {
            if (overlay instanceof a)
                ((a)overlay).a(video);
        }
        setState(GalveraGenericVideoPlayerView.a.PLAYING);
    }

    public com.galvera.Galvera.c.q getVideo() {
        return mVideo;
    }
}
