// Stand-in for the video player SDK's game launcher (the player SDK is not here): a(packageName)
// starts the package's launcher activity through the app's Context (GalveraDevice).
package com.galvera.Galvera.view;

import android.content.Intent;

import com.galvera.Galvera.device.GalveraDevice;

public final class d {
    public static void a(String packageName) {
        GalveraDevice.context().startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
