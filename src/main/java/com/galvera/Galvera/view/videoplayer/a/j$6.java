package com.galvera.Galvera.view.videoplayer.a;

import android.graphics.Bitmap;

import com.galvera.Galvera.view.GalveraImageView;

// Puts the game's loaded icon into the install button's image.
final class j$6 implements com.galvera.Galvera.b.b
{
    final j endscreen;
    final GalveraImageView image;

    j$6(j endscreen, GalveraImageView image)
    {
        this.endscreen = endscreen;
        this.image = image;
    }

    @Override
    public final void a(Bitmap icon)
    {
        image.setImageBitmap(icon);
    }
}
