// Stand-in for the Firebase Cloud Messaging client library: this installation's token and its
// topic subscriptions, kept in memory. Every call completes at once.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<>();
    private String token = UUID.randomUUID().toString().replace("-", "");

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        return Task.done(token, null);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        // Topic names are not checked here, unlike the library, which rejects a name outside its
        // allowed topic pattern.
        topics.add(topic);
        return Task.done(null, null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Task.done(null, null);
    }

    /** The topics this installation is subscribed to, as the messaging service holds them. */
    public synchronized Set<String> subscriptions() {
        return new TreeSet<>(topics);
    }

    /** Issues a new token, as the messaging service does when it rotates one. */
    public synchronized String rotateToken() {
        token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }
}
