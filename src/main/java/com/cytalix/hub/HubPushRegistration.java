/*
 * Registers or unregisters this device for push delivery with the server, using the web session's
 * CSRF token and cookies. sync parses the session JSON, fetches the messaging token
 * asynchronously, then sends a POST with the token for a signed-in user or a DELETE when user_id
 * is empty. A static generation counter lets only the latest sync act. The hub-push preferences
 * record the last successful call so that repeats within six hours are skipped.
 */
package com.cytalix.hub;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class HubPushRegistration {
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and nothing is recorded.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .build();
    /**
     * Each sync increments this, and its callbacks compare the value they captured to discard work
     * from calls that a newer sync has superseded.
     */
    private static int generation;
    static void createChannel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("hub-activity", "Mensajes y actividad", NotificationManager.IMPORTANCE_DEFAULT));
    }
    static void sync(Activity activity, String sessionJson) {
        String csrfToken, userId;
        try {
            JSONObject data = new JSONObject(sessionJson);
            csrfToken = data.optString("csrf_token");
            userId = data.optString("user_id");
        } catch (Exception ignored) { return; }
        if (csrfToken.isEmpty()) return;
        String cookies = CookieManager.getInstance().getCookie(BuildConfig.SERVER_URL);
        // Without cookies for the server there is no session to send, so sync stops.
        if (cookies == null) return;
        Context context = activity.getApplicationContext();
        final int current = ++generation;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || current != generation) return;
            String token = task.getResult();
            SharedPreferences prefs = context.getSharedPreferences("hub-push", Context.MODE_PRIVATE);
            prefs.edit().putString("token", token).apply();
            // An empty user_id means signed out, and the skip check below then ignores the token,
            // so an unregistration repeats only after six hours (21,600,000 ms) or a user change.
            boolean authenticated = !userId.isEmpty();
            // Skip re-registering the same user/token within six hours.
            if (userId.equals(prefs.getString("registered-user", ""))
                && (!authenticated || token.equals(prefs.getString("registered-token", "")))
                && System.currentTimeMillis() - prefs.getLong("registered-at", 0) < 21_600_000) return;
            FormBody.Builder body = new FormBody.Builder()
                .add("device_key", key(context));
            if (authenticated) body.add("token", token).add("app_version", BuildConfig.VERSION_NAME);
            Request.Builder request = new Request.Builder()
                .url(BuildConfig.SERVER_URL + "/mobile/android/push-device")
                .header("Cookie", cookies)
                .header("Accept", "application/json")
                .header("X-CSRF-TOKEN", csrfToken)
                .header("User-Agent", "MorpheoHubAndroid/" + BuildConfig.VERSION_NAME);
            FormBody form = body.build();
            // Signed in sends POST with device_key, token and app_version, while signed out sends
            // DELETE with only device_key.
            if (authenticated) request.post(form); else request.delete(form);
            client.newCall(request.build()).enqueue(new Callback() {
                // Network failures leave the stored record unchanged, so the next sync tries
                // again.
                @Override public void onFailure(Call call, IOException error) {}
                @Override public void onResponse(Call call, Response response) {
                    try (response) {
                        // The generation check drops a response from a sync that a newer one has
                        // replaced.
                        if (response.isSuccessful() && current == generation) {
                            prefs.edit().putString("registered-user", userId)
                                .putString("registered-token", authenticated ? token : "")
                                .putLong("registered-at", System.currentTimeMillis()).apply();
                            // After a successful unregistration, notifications already shown are
                            // removed.
                            if (!authenticated) context.getSystemService(NotificationManager.class).cancelAll();
                        }
                    }
                }
            });
        });
    }
    /**
     * Returns a stable per-install key of 32 SecureRandom bytes hex-encoded into 64 lowercase
     * characters and stored as device-key, and synchronized keeps concurrent first calls from
     * creating two keys.
     */
    private static synchronized String key(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hub-push", Context.MODE_PRIVATE);
        String key = prefs.getString("device-key", null);
        if (key == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            key = builder.toString();
            prefs.edit().putString("device-key", key).apply();
        }
        return key;
    }
}
