// Stand-in for Google Cloud Messaging: registration gives an id derived from the sender ids and
// the app, "gcm-" + the first 40 hex digits of SHA-256 of "<package name>:<sender ids, comma-joined>".
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
    private final String mPackageName;

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Computed locally on any thread; GCM's register is a blocking network call.
     */
    public String register(String... senderIds) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (mPackageName + ":" + String.join(",", senderIds)).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("gcm-");
            for (int i = 0; i < 20; i++) {
                id.append(String.format("%02x", digest[i]));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
