// Stand-in for Firebase Cloud Messaging's RemoteMessage: a value holder for the sender, the data
// payload (its keys in the order given) and the optional notification payload of one message. Built with the public
// constructors below; nothing is received from a messaging server.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * data may be null (an empty payload); notification may be null (a data-only message).
     */
    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Never null: a message without a data payload gives an empty map.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * Null for a data-only message.
     */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;
        private final String clickAction;

        public Notification(String title, String body, String clickAction) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }
    }
}
