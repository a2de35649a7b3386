// Stand-in for the Firebase Cloud Messaging client library: a received message with its data
// payload, its optional notification part and its sender.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;
    private final String from;

    public RemoteMessage(Map<String, String> data, Notification notification, String from) {
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.notification = notification;
        this.from = from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getFrom() {
        return from;
    }

    public static final class Notification {
        private final String title;
        private final String body;

        /**
         * Public here so a test can build one; the library's Notification constructor is not
         * public.
         */
        public Notification(String title, String body) {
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
