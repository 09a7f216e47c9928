package com.galvera.Galvera.view.videoplayer.a;

// Callback of the uploader's profile page: playback pauses while the page is shown.
final class n$3 implements com.galvera.Galvera.view.f.a
{
    final n header;

    n$3(n header)
    {
        this.header = header;
    }

    @Override
    public final void a()
    {
        if(header.e_2 != null)
            header.e_2.d();
    }
}
