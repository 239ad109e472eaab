/*
 * Stand-in for Firebase's received message (see FirebaseMessagingService), made of the extras of
 * the intent that delivers it. The id and the notification payload stand under keys of their own;
 * every other string extra is data. A message that comes without an id gets one, as the push
 * server gives each message its own.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RemoteMessage {
    private static final String MESSAGE_ID = "google.message_id";
    private static final String TITLE = "notification.title";
    private static final String BODY = "notification.body";

    private final Map<String, String> data = new HashMap<>();
    private final String messageId;
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Firebase's getData also leaves out other reserved keys, such as any starting with
            // google. or gcm.; only these three are left out here.
            if (value instanceof String && !key.equals(MESSAGE_ID) && !key.equals(TITLE) && !key.equals(BODY)) {
                data.put(key, (String) value);
            }
        }
        String id = extras.getString(MESSAGE_ID);
        // Firebase's getMessageId gives null when the message carries no id.
        messageId = id != null ? id : UUID.randomUUID().toString();
        String title = extras.getString(TITLE);
        String body = extras.getString(BODY);
        notification = title != null || body != null ? new Notification(title, body) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getMessageId() {
        return messageId;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
