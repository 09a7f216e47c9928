package com.galvera.Galvera.view.videoplayer.a;

import android.graphics.Bitmap;

import com.galvera.Galvera.view.GalveraImageView;

// Puts a suggestion's loaded thumbnail image into its thumbnail view.
final class j$3 implements com.galvera.Galvera.b.b
{
    final j endscreen;
    final GalveraImageView thumb;

    j$3(j endscreen, GalveraImageView thumb)
    {
        this.endscreen = endscreen;
        this.thumb = thumb;
    }

    @Override
    public final void a(Bitmap image)
    {
        thumb.setImageBitmap(image);
    }
}
