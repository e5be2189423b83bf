/*
 * Starts MainActivity with different intents and checks the first URL the web view loads. A
 * launcher intent opens the login page, a notification URL on the origin opens that URL, and an
 * outside one falls back to login.
 */
package com.cytalix.hub;

import static com.cytalix.hub.Hub.ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Builds and sets up a new activity for each intent, so each case sees only its own start.
     */
    private static String opened(Intent intent) {
        return shadowOf(Hub.web(Robolectric.buildActivity(MainActivity.class, intent).setup().get())).getLastLoadedUrl();
    }

    @Test public void startOpensLoginOrTrustedNotificationUrl() {
        assertEquals(ORIGIN + "/login", opened(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        assertEquals(ORIGIN + "/post/3", opened(new Intent().putExtra("hub-notification-url", ORIGIN + "/post/3")));
        assertEquals(ORIGIN + "/login", opened(new Intent().putExtra("hub-notification-url", "https://other.example/post/3")));
    }
}
