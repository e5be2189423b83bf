/*
 * Drives the web view client and chrome client callbacks directly, as the system WebView would,
 * and checks the outcomes through shadows. The tests cover the navigation gate, the trust rule,
 * the error panel, uploads and camera capture, location and media permissions, full-screen video,
 * JS dialogs, downloads and back handling. Each test builds a fresh activity and reads both
 * clients from the shadow once, at construction. Permission flows grant on the application shadow
 * and then call Hub.answerPermissions. Dialog clicks are followed by a looper idle so the work
 * their listeners post has run.
 */
package com.cytalix.hub;

import static com.cytalix.hub.Hub.ORIGIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J2-J8: the WebView's callbacks driven as the system WebView drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Hub.ParseResult.class)
public class WebJobsTest {
    private final MainActivity activity = Hub.start().get();
    private final WebView web = Hub.web(activity);
    private final ShadowWebView page = shadowOf(web);
    private final WebViewClient client = page.getWebViewClient();
    private final WebChromeClient chrome = page.getWebChromeClient();
    /**
     * Collects every value handed to a chooser callback, in order, with null recording a cancel.
     */
    private final List<Uri[]> picked = new ArrayList<>();

    private static void click(int button) {
        // Idles after the click so the dialog listener's posted work has run before the caller
        // asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Hub.idle();
    }

    /**
     * The error panel is the root's child 2. These tests read its children 1, 2 and 3 as the
     * title, message and retry button.
     */
    private TextView panel(int child) { return (TextView) ((ViewGroup) Hub.root(activity).getChildAt(2)).getChildAt(child); }

    @Test public void navigationGateKeepsTrustedUrlsAndSendsOthersOut() {
        // A trusted main-frame URL returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, Hub.request(ORIGIN + "/feed", true)));
        // An outside https URL is taken from the web view and handed to another app as a view
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(web, Hub.request("https://other.example/a", true)));
        assertEquals("https://other.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, Hub.request("tel:+5491100000000", true)));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+5491100000000", call.getDataString());
        // An intent: link starts nothing. It is consumed and only a toast tells the user.
        assertTrue(client.shouldOverrideUrlLoading(web, Hub.request("intent://scan#Intent;end", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Este enlace no está disponible en la aplicación.", ShadowToast.getTextOfLatestToast());

        WebView.WebViewTransport transport = web.new WebViewTransport();
        // With a user gesture, onCreateWindow returns true and hands a popup web view back through
        // the transport.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        // The popup does not keep trusted links: it sends them to the main web view, whose last
        // loaded URL becomes the post.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Hub.request(ORIGIN + "/post/9", true)));
        assertEquals(ORIGIN + "/post/9", page.getLastLoadedUrl());
        // Without a user gesture no window is created, and the result is false.
        assertFalse(chrome.onCreateWindow(web, false, false, Message.obtain()));
    }

    @Test public void trustedNeedsHttpsAndTheOriginsHostAndPort() {
        // The host is compared without regard to case. Plain http, another port and a host that
        // only starts with the origin's host are all refused.
        assertTrue(activity.trusted("https://APP-PORTAL.example/x"));
        assertFalse(activity.trusted("http://app-portal.example/x"));
        assertFalse(activity.trusted("https://app-portal.example:8443/x"));
        assertFalse(activity.trusted("https://app-portal.example.other.test/x"));
    }

    @Test public void mainFrameErrorShowsPanelAndRetryReloads() {
        // A main-frame load error shows the offline panel with its title, message and retry label.
        client.onReceivedError(web, Hub.request(ORIGIN + "/login", true), null);
        View panel = Hub.root(activity).getChildAt(2);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Sin conexión", panel(1).getText().toString());
        assertEquals("No pudimos conectar con Hub. Revisá tu conexión y volvé a intentar.", panel(2).getText().toString());
        assertEquals("Reintentar", panel(3).getText().toString());
        // Retry hides the panel and reloads exactly once.
        panel(3).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, page.getReloadInvocations());
    }

    @Test public void errorPanelRules() {
        View panel = Hub.root(activity).getChildAt(2);
        // A 404 on the main frame, a 503 on a subresource and a failed subresource load must all
        // leave the panel hidden.
        client.onReceivedHttpError(web, Hub.request(ORIGIN + "/x", true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onReceivedHttpError(web, Hub.request(ORIGIN + "/app.js", false), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        client.onReceivedError(web, Hub.request(ORIGIN + "/app.css", false), null);
        assertEquals(View.GONE, panel.getVisibility());
        // Only a 503 on the main frame shows the maintenance message.
        client.onReceivedHttpError(web, Hub.request(ORIGIN + "/x", true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Hub está temporalmente en mantenimiento. Volvé a intentar en unos momentos.", panel(2).getText().toString());
        SslErrorHandler handler = new SslErrorHandler();
        // An SSL error cancels the handler rather than proceeding, and shows the secure-connection
        // message.
        client.onReceivedSslError(web, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals("No se pudo comprobar la conexión segura con Hub.", panel(2).getText().toString());
        // Returning true reports the render crash as handled, and a dialog offers to reopen.
        assertTrue(client.onRenderProcessGone(web, null));
        assertEquals("Volver a abrir Hub", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test public void uploadPicksDocumentsOfTheAcceptedTypes() {
        String docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("docx", docx);
        // The ".docx" accept entry is turned into its MIME type through MimeTypeMap, which is why
        // that mapping is registered first.
        assertTrue(chrome.onShowFileChooser(web, picked::add, Hub.accept("application/pdf", ".docx")));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The picker starts for result with code 40, wrapping an ACTION_OPEN_DOCUMENT intent that
        // lists the accepted types.
        assertEquals(40, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertArrayEquals(new String[]{"application/pdf", docx}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // The result goes through the ParseResult shadow, so the picked document URI reaches the
        // callback.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[]{document}, picked.get(0));
    }

    @Test public void uploadTakesPhotoOrIsCancelled() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onShowFileChooser(web, picked::add, Hub.accept("image/*"));
        // With CAMERA granted, item 1 of the source dialog starts an image capture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Hub.idle();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's output URI is a provider URI named foto- plus a 36-character hex-and-dash
        // part plus .jpg.
        assertTrue(photo.toString(), photo.toString().matches("content://com\\.cytalix\\.hub\\.files/foto-[0-9a-f-]{36}\\.jpg"));
        // The result carries no data, yet the callback must get the output URI the app chose
        // itself.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, picked.get(0));

        chrome.onShowFileChooser(web, picked::add, Hub.accept(".png"));
        // Cancelling the source dialog must still answer the callback, with null.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Hub.idle();
        assertEquals(2, picked.size());
        assertNull(picked.get(1));
    }

    @Test public void refusedCameraOpensDocumentPicker() {
        chrome.onShowFileChooser(web, picked::add, Hub.accept("image/jpeg"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Hub.idle();
        // Without CAMERA, item 1 asks for the permission with code 43; the answer below grants
        // nothing.
        assertEquals(43, shadowOf(activity).getLastRequestedPermission().requestCode);
        Hub.answerPermissions(activity);
        // On refusal the app shows a toast and opens the document picker instead.
        assertEquals("Podés elegir una foto sin activar la cámara.", ShadowToast.getTextOfLatestToast());
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    }

    @Test public void locationFollowsTrustAndTheAndroidGrant() {
        List<Boolean> allowed = new ArrayList<>();
        // An origin outside the trusted one is denied at once, with no dialog.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> allowed.add(allow));
        assertEquals(List.of(false), allowed);
        // The lambda records allow && !retain, so true means location was allowed and not
        // retained.
        chrome.onGeolocationPermissionsShowPrompt(ORIGIN + "/", (origin, allow, retain) -> allowed.add(allow && !retain));
        assertEquals("Ubicación en Hub", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        // Accepting the app's own dialog makes an Android request with code 41.
        assertEquals(41, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both location permissions are granted before answering, so the page's callback gets
        // true.
        Hub.answerPermissions(activity);
        assertEquals(List.of(false, true), allowed);
    }

    @Test public void mediaIsGrantedOnlyWhatAndroidGranted() {
        Hub.Media both = new Hub.Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(both);
        // Only CAMERA is granted afterwards, so of the two resources asked for, only video capture
        // may be granted.
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Hub.answerPermissions(activity);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, both.granted);
        Hub.Media neither = new Hub.Media(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        // A resource the app does not map to an Android permission is denied with no dialog.
        chrome.onPermissionRequest(neither);
        assertTrue(neither.denied);
    }

    @Test public void fullScreenVideoAndJsDialogs() {
        View video = new View(activity);
        List<String> hidden = new ArrayList<>();
        chrome.onShowCustomView(video, () -> hidden.add("back"));
        // Full-screen video hides the web view and puts the given view into the root.
        assertEquals(View.GONE, web.getVisibility());
        assertSame(Hub.root(activity), video.getParent());
        // Back while the video shows restores the web view, removes the video and calls the page's
        // callback; onHideCustomView does the same.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(video.getParent());
        chrome.onShowCustomView(video, () -> hidden.add("hide"));
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(List.of("back", "hide"), hidden);

        List<JsResult> answered = new ArrayList<>();
        JsResult alert = new JsResult(answered::add);
        // The alert is answered once its positive button is clicked, reaching the result's
        // receiver.
        assertTrue(chrome.onJsAlert(web, ORIGIN, "Hola", alert));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(alert), answered);
        JsResult confirm = new JsResult(answered::add);
        assertTrue(chrome.onJsConfirm(web, ORIGIN, "¿Seguro?", confirm));
        // The negative button on a confirm cancels the result.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test public void trustedDownloadIsQueuedWithTheSession() {
        CookieManager.getInstance().setCookie(ORIGIN, "hub_session=abc");
        // A trusted download is queued with DownloadManager, titled with the URL's last path
        // segment.
        page.getDownloadListener().onDownloadStart(ORIGIN + "/files/informe.pdf", "agent", null, "application/pdf", 10);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("informe.pdf", shadowOf(request).getTitle().toString());
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        // The download request carries the session cookie and the web view's user agent, so the
        // server sees the same session.
        assertTrue(headers.contains(Pair.create("Cookie", "hub_session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", web.getSettings().getUserAgentString())));
        assertEquals("Descarga iniciada. La encontrarás en Descargas.", ShadowToast.getTextOfLatestToast());

        // A download from outside the origin opens in another app and queues nothing.
        page.getDownloadListener().onDownloadStart("https://cdn.other.example/a.pdf", "agent", null, "application/pdf", 10);
        assertEquals("https://cdn.other.example/a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test public void backAsksThePageThenHistory() {
        page.setCanGoBack(true);
        activity.onBackPressed();
        // With history available, back first asks the page through HubHandleBack and waits for its
        // answer.
        assertEquals("Boolean(window.HubHandleBack?.())", page.getLastEvaluatedJavascript());
        // "true" means the page handled back itself, so there is no history step.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, page.getGoBackInvocations());
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        activity.onBackPressed();
        // With no history and the page declining, nothing happens apart from the start-of-history
        // toast.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.getGoBackInvocations());
        assertEquals("Ya estás en el inicio", ShadowToast.getTextOfLatestToast());
    }
}
