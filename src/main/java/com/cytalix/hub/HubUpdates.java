/*
 * Polls the server's version endpoint while the activity is in the foreground and offers a
 * download dialog when a newer build is published. resume starts a main-thread pulse that calls
 * check every two minutes, pause stops it, and destroy ends it for good and cancels network work.
 */
package com.cytalix.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class HubUpdates {
    private final Activity activity;
    private final String origin;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    /**
     * busy blocks overlapping requests, destroyed is permanent, and active follows resume and
     * pause.
     */
    private boolean active, destroyed, busy;
    private long lastCheck;
    /**
     * Holds the version code last shown in a dialog, so the same version is never offered twice,
     * and stays zero until one is offered.
     */
    private int offered;
    private final Runnable pulse = new Runnable() {
        @Override public void run() {
            check();
            // Reschedules itself only while active, so pause or destroy ends the loop.
            if (active && !destroyed) handler.postDelayed(this, 120_000);
        }
    };

    HubUpdates(Activity activity, String origin, Runnable ignored) {
        this.activity = activity;
        this.origin = origin;
    }

    void resume() {
        active = true;
        // Removing first keeps repeated resume calls from starting a second pulse chain.
        handler.removeCallbacks(pulse);
        handler.post(pulse);
    }

    void pause() {
        active = false;
        handler.removeCallbacks(pulse);
    }

    void destroy() {
        destroyed = true;
        pause();
        // Cancelling calls and evicting pooled connections run on their own thread, not the
        // caller's.
        new Thread(() -> {
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
        }, "hub-update-cleanup").start();
    }

    void check() {
        // If a check ran at t=0, a resume at t=40s returns here, and a check at t=60s or later
        // proceeds.
        if (!active || destroyed || busy || System.currentTimeMillis() - lastCheck < 60_000) return;
        busy = true;
        lastCheck = System.currentTimeMillis();
        client.newCall(new Request.Builder()
            .url(origin + "/mobile/android/version")
            .header("Accept", "application/json")
            .build()).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException error) { busy = false; }
                @Override public void onResponse(Call call, Response response) {
                    try (response) {
                        if (!response.isSuccessful()) return;
                        JSONObject data = new JSONObject(response.body().string());
                        final int versionCode = data.optInt("version_code");
                        // With VERSION_CODE 13, an available reply of 14 opens the dialog. A reply
                        // of 13, a missing field read as 0, or 14 after it was already offered
                        // returns early.
                        if (!data.optBoolean("available") || versionCode <= BuildConfig.VERSION_CODE
                            || versionCode == offered) return;
                        handler.post(() -> {
                            // This runs later on the main thread, so state is checked again in
                            // case the activity paused, was destroyed or is finishing.
                            if (!active || destroyed || activity.isFinishing()) return;
                            offered = versionCode;
                            new AlertDialog.Builder(activity)
                                .setTitle("Actualización disponible")
                                .setMessage("Hay una nueva versión de Hub. Podés descargarla desde nuestro sitio oficial.")
                                .setPositiveButton("Ver descarga", (dialog, which) -> {
                                    try {
                                        // If no app can open the download link, the tap does
                                        // nothing.
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(origin + "/descargar/android")));
                                    } catch (ActivityNotFoundException ignored) {}
                                })
                                .setNegativeButton("Más tarde", null)
                                .show();
                        });
                    } catch (Exception ignored) {
                    } finally { busy = false; }
                }
            });
    }
}
