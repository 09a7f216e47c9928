// Stand-in for the video player SDK's store launcher (the player SDK is not here): run() opens the
// game's store page, market://details?id=<package>, through the app's Context (GalveraDevice).
package com.galvera.Galvera.view;

import android.content.Intent;
import android.net.Uri;

import com.galvera.Galvera.device.GalveraDevice;

public final class g implements Runnable {
    private final com.galvera.Galvera.c.h mGame;

    public g(com.galvera.Galvera.c.h game) {
        mGame = game;
    }

    @Override
    public void run() {
        GalveraDevice.context().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + mGame.k)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
