// Stand-in for Firebase Messaging (com.google.firebase.messaging.RemoteMessage): a push message read from the extras of
// the MESSAGING_EVENT intent, in FCM's own keys ("gcm.notification.title"/"gcm.notification.body" for the notification
// part; other keys not starting with "google." or "gcm." are the data).
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle == null ? new Bundle() : new Bundle(bundle); }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    public String getFrom() { return bundle.getString("from"); }

    public String getMessageId() { return bundle.getString("google.message_id"); }

    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    /**
     * Keeps only the title and body, whereas Firebase's Notification also exposes image, channel
     * and other fields.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) { this.title = title; this.body = body; }

        public String getTitle() { return title; }
        public String getBody() { return body; }
    }
}
