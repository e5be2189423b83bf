/*
 * Stand-in for Firebase Cloud Messaging's service (the real client needs Google Play services and
 * Google's servers). Only the members Hub calls: a bound-less Service whose callbacks do nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
}
