// Stand-in for Google Play services' Scope: an OAuth scope URI.
package com.google.android.gms.common.api;

public final class Scope {
    private final String mUri;

    /**
     * No check here; Play services' Scope rejects a null or empty URI.
     */
    public Scope(String uri) {
        mUri = uri;
    }
}
