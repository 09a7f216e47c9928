// Stand-in for the Presto anti-cheat scanner: it scans nothing and only records that it was
// initialised (isInitialised()).
package com.bishopsoft.Presto.SDK;

import android.app.Activity;

public class Presto {
    private static final Presto sInstance = new Presto();

    private volatile boolean mInitialised;

    public static Presto getInstance() {
        return sInstance;
    }

    public void Presto_Init(Activity activity) {
        mInitialised = true;
    }

    public boolean isInitialised() {
        return mInitialised;
    }

    public void StopScan() {
    }
}
