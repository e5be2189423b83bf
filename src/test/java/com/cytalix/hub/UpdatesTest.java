/*
 * Checks the version request made when the app starts. A reply with available true and
 * version_code 14 must show a dialog whose positive button opens the download page. Version 13,
 * available false and a 503 reply must show nothing. The server thread reads the reply field while
 * the test thread sets it. Each test holds the server in try-with-resources so port 443 is freed.
 */
package com.cytalix.hub;

import static com.cytalix.hub.Hub.ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J12: the version check against the web server when Hub starts. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private static final String VERSION = "/mobile/android/version";
    /**
     * volatile because the server's dispatcher thread reads the reply that the test thread sets
     * between starts.
     */
    private volatile MockResponse reply;

    private MockWebServer server() throws Exception { return Hub.server(path -> VERSION.equals(path) ? reply : new MockResponse().setResponseCode(404)); }

    @Test public void newerVersionOffersTheDownload() throws Exception {
        reply = new MockResponse().setBody("{\"available\":true,\"version_code\":14}");
        try (MockWebServer server = server()) {
            MainActivity activity = Hub.start().get();
            assertTrue(Hub.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Actualización disponible", shadowOf(dialog).getTitle());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Hub.idle();
            // The positive button must start a view intent for ORIGIN + "/descargar/android".
            assertEquals(ORIGIN + "/descargar/android", shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test public void currentUnavailableOrFailedReplyOffersNothing() throws Exception {
        try (MockWebServer server = server()) {
            // The three replies cover version 13, the case the test name calls current, a reply
            // marked unavailable, and a 503 whose body would otherwise offer 14.
            for (MockResponse each : List.of(new MockResponse().setBody("{\"available\":true,\"version_code\":13}"),
                    new MockResponse().setBody("{\"available\":false,\"version_code\":14}"),
                    new MockResponse().setResponseCode(503).setBody("{\"available\":true,\"version_code\":14}"))) {
                reply = each;
                Hub.start();
                // Waiting for the request before the 500 ms dialog check means the reply has been
                // served before the check window starts.
                assertNotNull(Hub.next(server, VERSION, 5000));
                assertFalse(Hub.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 500));
            }
        }
    }
}
