// Stand-in for Google Play services' AdvertisingIdClient: the advertising id is a stable UUID
// made from the app's package name.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // The id is fixed per package, unlike Play services, which gives a resettable per-device
        // id.
        byte[] name = context.getPackageName().getBytes(StandardCharsets.UTF_8);
        return new Info(UUID.nameUUIDFromBytes(name).toString());
    }

    public static final class Info {
        private final String mId;

        private Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
