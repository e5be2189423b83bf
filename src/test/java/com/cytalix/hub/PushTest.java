/*
 * Checks that a finished page's session data makes the app register the device with the web
 * server, or unregister it, and checks the push service's token and message handling. The session
 * reaches the app through the callback of the script evaluated on page finish. The app then sends
 * POST or DELETE to the push-device path with the page's cookie and CSRF header. The constructor
 * starts the server before the activity so start-up requests find it. @After shuts it down so the
 * next test can bind port 443 again.
 */
package com.cytalix.hub;

import static com.cytalix.hub.Hub.ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J13 and J14: the device registered with the web server, and the push service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Hub.Scripts.class)
public class PushTest {
    private static final String PUSH = "/mobile/android/push-device";
    private final MockWebServer server;
    private final ActivityController<MainActivity> controller;
    private final WebView web;

    public PushTest() throws Exception {
        // Only the push-device path gets 200. Anything else the app requests at start, such as the
        // version check, gets 404.
        server = Hub.server(path -> new MockResponse().setResponseCode(PUSH.equals(path) ? 200 : 404));
        controller = Hub.start();
        web = Hub.web(controller.get());
        // Sets the cookie on the URL the web view actually loaded; the registration request must
        // send it back as its Cookie header.
        CookieManager.getInstance().setCookie(shadowOf(web).getLastLoadedUrl(), "hub_session=abc"); // the page's sign-in
    }

    @After public void stop() throws Exception { server.shutdown(); }

    /** A finished page whose meta tags give this session. */
    private void page(String session) {
        // onPageFinished makes the app evaluate a script, and answering that script's callback
        // hands it the session JSON as if read from the page.
        shadowOf(web).getWebViewClient().onPageFinished(web, ORIGIN + "/feed");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(session);
    }

    @Test public void signedInPageRegistersTheDevice() throws Exception {
        page("{\"csrf_token\":\"c1\",\"user_id\":\"7\"}");
        RecordedRequest request = Hub.next(server, PUSH, 5000);
        assertEquals("POST", request.getMethod());
        assertEquals("hub_session=abc", request.getHeader("Cookie"));
        assertEquals("c1", request.getHeader("X-CSRF-TOKEN"));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        String body = request.getBody().readUtf8();
        // The body is form-encoded: a 64-hex device_key, the messaging token and app_version
        // 1.1.10, in that order.
        assertTrue(body, body.matches("device_key=[0-9a-f]{64}&token=" + token + "&app_version=1\\.1\\.10"));
    }

    @Test public void syncSkipsRepeatsAndUnregistersWhenSignedOut() throws Exception {
        NotificationManager notices = controller.get().getSystemService(NotificationManager.class);
        // Posts a notice so the sign-out step can check that notices are removed.
        notices.notify(5, new Notification.Builder(controller.get(), "hub-activity").setSmallIcon(R.drawable.ic_notification).build());
        SharedPreferences push = controller.get().getSharedPreferences("hub-push", Context.MODE_PRIVATE);
        // An empty csrf_token must send nothing: the first request that arrives has to carry c1
        // from the next page.
        page("{\"csrf_token\":\"\",\"user_id\":\"7\"}");
        page("{\"csrf_token\":\"c1\",\"user_id\":\"7\"}");
        assertEquals("c1", Hub.next(server, PUSH, 5000).getHeader("X-CSRF-TOKEN"));
        // Waits until registered-at is stored, so the c2 page counts as a repeat of a registration
        // already made.
        assertTrue(Hub.until(() -> push.getLong("registered-at", 0) > 0, 5000));
        page("{\"csrf_token\":\"c2\",\"user_id\":\"7\"}");
        // Same user and token again: no request may arrive within 300 ms, even with a new CSRF
        // value.
        assertNull(Hub.next(server, PUSH, 300));
        // An empty user_id means signed out: a DELETE carrying only the device_key must follow,
        // and all notices must be cleared.
        page("{\"csrf_token\":\"c3\",\"user_id\":\"\"}");
        RecordedRequest signedOut = Hub.next(server, PUSH, 5000);
        assertEquals("DELETE", signedOut.getMethod());
        assertTrue(signedOut.getBody().readUtf8().matches("device_key=[0-9a-f]{64}"));
        assertTrue(Hub.until(() -> shadowOf(notices).getAllNotifications().isEmpty(), 5000));
    }

    @Test public void pushServiceKeepsTokenAndRefreshesResumedPage() {
        HubFirebaseMessagingService service = Robolectric.buildService(HubFirebaseMessagingService.class).create().get();
        SharedPreferences push = service.getSharedPreferences("hub-push", Context.MODE_PRIVATE);
        push.edit().putString("registered-token", "old").apply();
        // A new token is stored and registered-token is dropped, so the next signed-in page
        // registers again.
        service.onNewToken("t2");
        assertEquals("t2", push.getString("token", null));
        assertFalse(push.contains("registered-token"));
        Hub.Scripts.log.clear();
        service.onMessageReceived(new RemoteMessage());
        // With the activity resumed, a message makes the page run only the RESUMED script.
        assertEquals(List.of(Hub.RESUMED), Hub.Scripts.log);
        controller.pause();
        Hub.Scripts.log.clear();
        // After pause, a message must evaluate nothing, even once the looper has run everything
        // queued.
        service.onMessageReceived(new RemoteMessage());
        Hub.idle();
        assertEquals(List.of(), Hub.Scripts.log);
    }
}
