/*
 * Stand-in for Firebase Cloud Messaging, whose real client gets its token from Google's servers
 * for a configured Firebase project, neither of which can be had here. It is not the real client:
 * it has only the two members the app calls, and its token is an id it makes once per process (a
 * random UUID), handed out as an already completed Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
