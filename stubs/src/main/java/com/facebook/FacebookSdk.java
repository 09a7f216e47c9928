// Stand-in for the Facebook Android SDK (sign-in service, not served here): SDK initialization.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context sApplicationContext;

    public static synchronized void sdkInitialize(Context applicationContext) {
        // A null context is stored here; the Facebook SDK throws on it.
        sApplicationContext = applicationContext;
    }
}
