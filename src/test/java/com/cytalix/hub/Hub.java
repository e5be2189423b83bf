package com.cytalix.hub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** What the tests share: Hub started as Android starts it, the page's and the web server's part. */
final class Hub {
    /**
     * RESUMED is the exact script the tests expect the app to evaluate when the page should learn
     * the app came back.
     */
    static final String ORIGIN = BuildConfig.SERVER_URL, RESUMED = "window.dispatchEvent(new Event('morpheo:app-resumed'));";

    /**
     * setup() runs create, start, postCreate, resume and visible, so each test starts from a
     * shown, resumed activity.
     */
    static ActivityController<MainActivity> start() { return Robolectric.buildActivity(MainActivity.class).setup(); }
    /**
     * root is the first child of android.R.id.content. The tests read its child 0 as the web view
     * and child 2 as the error panel.
     */
    static ViewGroup root(Activity activity) { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    static WebView web(Activity activity) { return (WebView) root(activity).getChildAt(0); }
    /**
     * Runs every task queued on the paused main looper, including ones posted by clicks and
     * callbacks.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds or the time is up. */
    static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        // Uses the wall clock and sleeps for real between checks, so background threads advance
        // while the looper is idled. With millis of 0 or less the condition is never checked and
        // false is returned.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Answers the last permission request as the system does, from the grants held now. */
    static void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Results come from checkSelfPermission at the moment of the call. Tests therefore grant
        // on the application shadow first, and anything not granted is answered as denied.
        int[] results = Arrays.stream(request.requestedPermissions).mapToInt(activity::checkSelfPermission).toArray();
        // Delivers the answer through the activity-result path the framework uses for permission
        // requests, under its "@android:requestPermissions:" key and extra names.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Idles so whatever the activity posts in reaction, such as dialogs, toasts or chooser
        // intents, has run before the caller asserts.
        idle();
    }

    /** The web server at the origin: TLS on 127.0.0.1:443 (the hosts file points the origin here). */
    static MockWebServer server(Function<String, MockResponse> byPath) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/test-tls.p12")) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        // false means no tunnel proxy. Only HTTP/1.1 is offered, and every request is answered by
        // calling byPath with its path.
        server.useHttps(tls.getSocketFactory(), false);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return byPath.apply(request.getPath()); }
        });
        // The address and port are fixed, so only one server can be open at a time. Callers shut
        // it down after each test, via @After or try-with-resources.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return server;
    }

    /** The next request the server got for path, or null when none comes in time. */
    static RecordedRequest next(MockWebServer server, String path, long millis) throws InterruptedException {
        // Waits up to millis for each request in turn, so the total wait can be longer while other
        // paths keep arriving. Requests for other paths are taken off the queue and dropped.
        for (RecordedRequest request; (request = server.takeRequest(millis, TimeUnit.MILLISECONDS)) != null; )
            if (path.equals(request.getPath())) return request;
        return null;
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A GET for url that has a gesture, is not a redirect and has no headers; mainFrame
        // chooses between page and subresource handling.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebChromeClient.FileChooserParams accept(String... types) {
        // Single-file open mode with the given accept types. createIntent returns null, so the
        // code under test has to build its own picker intent.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** A page's camera or microphone request, remembering the answer. */
    static final class Media extends PermissionRequest {
        /**
         * granted keeps exactly the array passed to grant, and denied records a deny() call. The
         * origin is always ORIGIN + "/", so the request counts as the app's own page.
         */
        final String[] resources; String[] granted; boolean denied;
        Media(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(ORIGIN + "/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** The system WebView's parseResult, which Robolectric lacks: the picked URI on RESULT_OK. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ParseResult {
        @Implementation public static Uri[] parseResult(int result, Intent data) {
            // Returns a one-element array only for RESULT_OK with data carrying a URI. Any other
            // result gives null, as a cancel does.
            return result == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** Robolectric has no print service: records the names of the jobs handed to PrintManager. */
    @Implements(PrintManager.class)
    public static class Print {
        /**
         * Static and shared across tests, so BridgeTest clears it before counting jobs.
         */
        static final List<String> jobs = new ArrayList<>();
        /**
         * Returns no PrintJob, so the code under test must not use the return value.
         */
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) { jobs.add(name); return null; }
    }

    /** Keeps every script the app runs in a WebView, not only the last. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Static and never cleared here, so tests clear it before checking what a step evaluated.
         */
        static final List<String> log = new ArrayList<>();
        /**
         * Calls super so ShadowWebView still records the last script and callback that other tests
         * read.
         */
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { log.add(script); super.evaluateJavascript(script, callback); }
    }
}
