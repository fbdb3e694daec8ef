// Stand-in for Google Play services (not the real library): register() hands out a fresh made-up id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** Returns a new registration id on every call. */
    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }
}
