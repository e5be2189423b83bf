/*
 * Builds MainActivity from a launcher intent, lets 700 ms of looper time pass and prints the URL
 * the web view opened and the title of the latest alert dialog. It asserts nothing and only
 * reports what the start shows.
 */
package com.cytalix.hub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts Hub from the launcher intent and prints what it shows: mvn -q test -Dtest=HubStart */
@RunWith(RobolectricTestRunner.class)
public class HubStart {
    @Test public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.cytalix.hub", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // idleFor advances the simulated clock, so delayed posts due within 700 ms run before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        System.out.println("Hub opened " + shadowOf(Hub.web(activity)).getLastLoadedUrl());
        System.out.println("Dialog on screen: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
