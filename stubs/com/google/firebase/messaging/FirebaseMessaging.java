// Stand-in for Firebase's FirebaseMessaging: subscribeToTopic records the topic in this
// instance and completes at once; nothing is ever delivered.
package com.google.firebase.messaging;

import com.google.firebase.AppProcess;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static Object owner;

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        Object app = AppProcess.current();
        if (instance == null || owner != app) {
            instance = new FirebaseMessaging();
            owner = app;
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
        return Tasks.forResult(null);
    }
}
