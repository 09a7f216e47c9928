// Stand-in for the video player SDK's GalveraImageView (the player SDK is not here): a plain
// ImageView that layouts can name.
package com.galvera.Galvera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GalveraImageView extends ImageView {
    public GalveraImageView(Context context) {
        super(context);
    }

    public GalveraImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
