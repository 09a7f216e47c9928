// Stand-in for the video player SDK's image-loaded callback (the player SDK is not here).
package com.galvera.Galvera.b;

import android.graphics.Bitmap;

public interface b {
    void a(Bitmap image);
}
