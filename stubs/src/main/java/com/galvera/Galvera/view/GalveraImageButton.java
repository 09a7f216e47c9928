// Stand-in for the video player SDK's GalveraImageButton (the player SDK is not here): an
// ImageButton whose setNormalStateUrl(url) loads its image through the image loader (b.a).
package com.galvera.Galvera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class GalveraImageButton extends ImageButton {
    public GalveraImageButton(Context context) {
        super(context);
    }

    public GalveraImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNormalStateUrl(String url) {
        com.galvera.Galvera.b.a.a(url, null, this::setImageBitmap);
    }
}
