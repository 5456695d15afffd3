// Stand-in for Firebase Cloud Messaging's message (the push service can't be reached here): made from the
// delivering intent's extras; "title" and "body" form the notification, the other extras the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        String title = null;
        String body = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                String value = String.valueOf(extras.get(key));
                if (key.equals("title")) {
                    title = value;
                } else if (key.equals("body")) {
                    body = value;
                } else {
                    data.put(key, value);
                }
            }
        }
        notification = title != null || body != null ? new Notification(body) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
