/*
 * Tests the page's HubNative calls, the notification taps and the activity's lifecycle by invoking
 * the bridge by reflection and checking the results through Robolectric shadows. Each test gets a
 * fresh activity from Hub.start. The fields are initialised in textual order, so the web view, the
 * notification manager and the bridge lookup all come from that one activity. Lifecycle tests step
 * the ActivityController through pause, resume, stop and destroy, then inspect stopped services,
 * deleted channels, logged scripts and the pending chooser callback. The Hub.Scripts and Hub.Print
 * shadows keep their records in static lists, so tests clear them before asserting.
 */
package com.cytalix.hub;

import static com.cytalix.hub.Hub.ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J9-J11: the page's HubNative calls, notification taps and the activity's lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Hub.Scripts.class, Hub.Print.class})
public class BridgeTest {
    // Target the tests expect when a notice has no page URL or an untrusted one; notices and tap
    // intents carry it in the hub-notification-url extra.
    private static final String ALERTS = ORIGIN + "/network/professional/alerts";
    private final ActivityController<MainActivity> controller = Hub.start();
    private final MainActivity activity = controller.get();
    private final WebView web = Hub.web(activity);
    private final NotificationManager notices = activity.getSystemService(NotificationManager.class);

    /** Calls window.HubNative.name(args) as the page does. */
    private void page(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("HubNative");
        Method method = Arrays.stream(bridge.getClass().getMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
        method.setAccessible(true);
        method.invoke(bridge, args);
    }

    // Everything the shadow NotificationManager holds, including notices posted directly by a
    // test.
    private List<Notification> posted() { return shadowOf(notices).getAllNotifications(); }
    // Reads the URL a tap would open from the Intent saved inside the notice's PendingIntent.
    private static String opens(Notification notice) { return shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("hub-notification-url"); }

    /** The file chooser that exportFile starts from its own thread. */
    private Intent exported() throws Exception {
        Intent[] started = new Intent[1];
        Hub.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000);
        return started[0];
    }

    @Test public void notifySocialPostsCleanNoticeThatOpensAlerts() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Trace: "Hola\nmundo " plus 200 x's is 211 characters. The newline must come out as a
        // space and the title must be cut to 120 characters. The tab in the body must also become
        // a single space.
        page("notifySocial", "n1", "Hola\nmundo " + "x".repeat(200), "Tenés\tun mensaje");
        Notification notice = posted().get(0);
        assertEquals("hub-activity", notice.getChannelId());
        String title = notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertEquals(120, title.length());
        assertTrue(title.startsWith("Hola mundo x"));
        assertEquals("Tenés un mensaje", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ALERTS, opens(notice));
        // Feeding the tap's own intent to newIntent checks that a running activity loads the
        // carried URL into its web view.
        controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals(ALERTS, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void notificationRules() throws Exception {
        // Without the POST_NOTIFICATIONS grant nothing is posted, and a permission request with
        // code 42 is expected instead.
        page("notifySocial", "n1", "t", "b");
        assertTrue(posted().isEmpty());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(42, asked.requestCode);
        page("notifyActivity", "t", "b");
        // assertSame on the earlier request object shows that a second notice while ungranted
        // makes no new request.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page("notifySocialUrl", "n2", "t", "b", ORIGIN + "/post/5");
        // A URL outside the origin is not kept: the second notice must fall back to the alerts
        // page, as the next assert checks.
        page("notifySocialUrl", "n3", "t", "b", "https://other.example/post/5");
        assertEquals(List.of(ORIGIN + "/post/5", ALERTS), List.of(opens(posted().get(0)), opens(posted().get(1))));
        page("notifyActivity", "t", "b");
        // Two identical notifyActivity calls, 2 ms apart, must both be posted, giving four notices
        // with the two social ones.
        Thread.sleep(2);
        page("notifyActivity", "t", "b");
        assertEquals(4, posted().size());
        // An untrusted URL arriving in a new intent is not loaded, and the web view shows the
        // login page instead.
        controller.newIntent(new Intent().putExtra("hub-notification-url", "https://other.example/post/5"));
        assertEquals(ORIGIN + "/login", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void exportFileOffersTheSavedFile() throws Exception {
        // exportFile takes base64 content, a MIME type and a display name. The file is written on
        // its own thread, so exported() polls for the chooser.
        page("exportFile", Base64.encodeToString("hola".getBytes(), Base64.NO_WRAP), "text/plain", "mi informe (1).txt");
        Intent chooser = exported();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Abrir archivo", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri data = view.getData();
        assertEquals("content://com.cytalix.hub.files/" + data.getLastPathSegment(), data.toString());
        // Spaces, parentheses and other characters are expected as underscores: "mi informe
        // (1).txt" becomes "mi_informe__1_.txt", after a 36-character hex-and-dash prefix and a
        // dash.
        assertTrue(data.getLastPathSegment().matches("[0-9a-f-]{36}-mi_informe__1_\\.txt"));
        // The shared file lives under cacheDir/shared with the URI's last segment as its name, so
        // the provider and the export agree on the path.
        assertEquals("hola", Files.readString(new File(activity.getCacheDir(), "shared/" + data.getLastPathSegment()).toPath()));
    }

    @Test public void exportRules() throws Exception {
        // The name is 100 characters: 20 a's, 76 b's and ".txt".
        String name = "a".repeat(20) + "b".repeat(76) + ".txt";
        // An empty MIME type must become application/octet-stream.
        page("exportFile", "aG9sYQ==", "", name);
        Intent view = exported().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/octet-stream", view.getType());
        // Only the last 80 characters of the name survive: substring(20) drops the 20 a's and
        // keeps 76 b's plus ".txt".
        assertTrue(view.getData().getLastPathSegment().endsWith("-" + name.substring(20)));
        // Content starting with "=" is not valid base64, so the export fails and a toast must
        // appear within 5 s.
        page("exportFile", "=hola", "text/plain", "a.txt");
        assertTrue(Hub.until(() -> "No se pudo abrir el archivo.".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test public void keyboardAndPrint() throws Exception {
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // The soft keyboard is shown first so hideKeyboard has something to hide.
        keyboard.showSoftInput(web, 0);
        page("hideKeyboard");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        Hub.Print.jobs.clear();
        page("printPage");
        web.loadUrl("https://other.example/");
        // After the web view moves to an outside page, printPage must add no job, so the list
        // holds only the first call's job.
        page("printPage");
        assertEquals(List.of("example-app"), Hub.Print.jobs);
    }

    @Test public void resumeTellsThePageAndDropsTheLegacyService() {
        // Creates the hub-connection channel and posts notice 1014 on it, so resume has something
        // to remove.
        notices.createNotificationChannel(new NotificationChannel("hub-connection", "Conexión", NotificationManager.IMPORTANCE_LOW));
        notices.notify(1014, new Notification.Builder(activity, "hub-connection").setSmallIcon(R.drawable.ic_notification).build());
        // Drains the stopped services left over from the activity's start, so the next read sees
        // only what resume stops.
        while (shadowOf(activity.getApplication()).getNextStoppedService() != null) {} // the start's own
        Hub.Scripts.log.clear();
        controller.pause().resume();
        // Resuming must run the RESUMED script in the page, and Scripts.log was cleared just
        // before.
        assertTrue(Hub.Scripts.log.contains(Hub.RESUMED));
        // Resume must stop HubActivityService, remove notice 1014 and delete the hub-connection
        // channel.
        assertEquals("com.cytalix.hub.HubActivityService", shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(posted().isEmpty());
        assertTrue(shadowOf(notices).isChannelDeleted("hub-connection"));
    }

    @Test public void destroyAnswersPendingUploadAndDropsTheBridge() {
        List<Uri[]> picked = new ArrayList<>();
        // Leaves a chooser callback pending. Destroy must answer it exactly once, with null, and
        // unregister HubNative.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::add, Hub.accept("application/pdf"));
        controller.pause().stop().destroy();
        assertEquals(1, picked.size());
        assertNull(picked.get(0));
        assertNull(shadowOf(web).getJavascriptInterface("HubNative"));
    }
}
