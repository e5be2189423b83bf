/*
 * Saves each new messaging token to hub-push preferences and, on every incoming message regardless
 * of its payload, calls MainActivity.refreshFromPush.
 */
package com.cytalix.hub;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class HubFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        getSharedPreferences("hub-push", MODE_PRIVATE).edit().putString("token", token).apply();
        // Dropping the recorded token means the next signed-in sync no longer matches it and
        // registers again.
        getSharedPreferences("hub-push", MODE_PRIVATE).edit().remove("registered-token").apply();
    }
    @Override
    public void onMessageReceived(RemoteMessage message) {
        MainActivity.refreshFromPush();
    }
}
