/*
 * Stand-in for Google Cloud Messaging's client, which no registry serves. Registration is plain:
 * the id is made from the app's package and the sender ids.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        this.packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        StringBuilder input = new StringBuilder(packageName);
        for (String senderId : senderIds) {
            input.append('/').append(senderId);
        }
        // Unlike GCM, which asks its server for the id, this stub computes it locally.
        return "regid-" + UUID.nameUUIDFromBytes(input.toString().getBytes("UTF-8"));
    }
}
