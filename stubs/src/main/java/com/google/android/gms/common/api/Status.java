// Stand-in for Google Play services' Status: a status code, 0 being success.
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only 0 is success here; Play services' Status also counts negative codes as success.
        return mStatusCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
