/*
 * Stand-in for Firebase Cloud Messaging's client: getToken answers at once with one token made
 * once per run, the same on every call, in place of the token Google's servers would issue.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Task<String> token = new Task<>("stub-" + UUID.randomUUID());

    public static FirebaseMessaging getInstance() { return instance; }
    public Task<String> getToken() { return token; }
}
