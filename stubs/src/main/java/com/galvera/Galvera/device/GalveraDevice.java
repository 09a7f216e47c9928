// Stand-in for the video player SDK's GalveraDevice (the player SDK is not here). The player
// (videoplayer.e) hands it the app's Context; a(packageName) asks that Context's PackageManager
// whether the package is installed.
package com.galvera.Galvera.device;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GalveraDevice {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context context() {
        return sContext;
    }

    public static boolean a(String packageName) {
        try {
            sContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
