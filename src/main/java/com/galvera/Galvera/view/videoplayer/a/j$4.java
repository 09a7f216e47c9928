package com.galvera.Galvera.view.videoplayer.a;

import android.view.View;

// Plays the clicked suggestion.
final class j$4 implements android.view.View.OnClickListener
{
    final j endscreen;
    final com.galvera.Galvera.c.q video;

    j$4(j endscreen, com.galvera.Galvera.c.q video)
    {
        this.endscreen = endscreen;
        this.video = video;
    }

    @Override
    public final void onClick(View view)
    {
        j.access$2900(endscreen, video);
    }
}
