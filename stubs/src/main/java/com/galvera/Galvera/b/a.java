// Stand-in for the video player SDK's image loader (the player SDK and its image hosts are not
// here). Host setup: put(url, bitmap) is the image at that URL. a(url, options, callback) hands the
// callback that image on the main thread; an image nobody put never loads.
package com.galvera.Galvera.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class a {
    private static final Map<String, Bitmap> sImages = new HashMap<String, Bitmap>();

    public static void put(String url, Bitmap image) {
        sImages.put(url, image);
    }

    public static void a(String url, BitmapFactory.Options options, final b callback) {
        final Bitmap image = url == null ? null : sImages.get(url);
        if (image != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.a(image));
    }
}
