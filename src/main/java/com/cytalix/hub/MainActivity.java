/*
 * Hosts one web app in a full-screen WebView and connects it to Android features. A trusted()
 * check against a single https origin gates navigation, file choosing, permissions, downloads,
 * printing, notifications and exports; other links go to outside apps or are refused. Page events
 * arrive through the WebViewClient and WebChromeClient callbacks and the HubNative bridge. The
 * activity answers by dispatching custom window events for app resume and viewport height.
 * Callbacks for uploads, camera/microphone and location wait in fields until a picker or
 * permission result arrives, and each must be answered once and then cleared.
 */
package com.cytalix.hub;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Single activity that owns the WebView, its overlays (progress bar, error panel, full-screen
 * video) and every pending web callback; all of these are touched on the UI thread.
 */
public class MainActivity extends Activity {
    /**
     * Request code shared by the document picker and the camera capture, so onActivityResult
     * treats both the same way and tells them apart through cameraUri.
     */
    private static final int FILE = 40;
    /**
     * Request code shared by location and camera/microphone prompts; one result settles whichever
     * of geo and media is pending, by re-reading the current grants.
     */
    private static final int PERMISSIONS = 41;
    /**
     * Weak so a static push callback can reach the resumed activity without keeping a destroyed
     * one alive; onResume sets it and onPause clears it.
     */
    private static WeakReference<MainActivity> visibleActivity = new WeakReference<>(null);
    /**
     * Every trust decision compares a URL's host (case-insensitively) and port against this value
     * and requires https.
     */
    private final String origin = BuildConfig.SERVER_URL;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private View fullVideo;
    private FrameLayout root;
    private LinearLayout error;
    private ProgressBar progress;
    /**
     * upload holds at most one pending chooser callback; cameraUri is non-null only while a photo
     * capture is outstanding, and fullCallback pairs with fullVideo.
     */
    private HubUpdates updates; private boolean paused; private ValueCallback<Uri[]> upload; private Uri cameraUri; private WebChromeClient.FileChooserParams chooserParams; private WebChromeClient.CustomViewCallback fullCallback;
    /**
     * media and geo hold requests waiting on an Android permission dialog; geoOrigin is kept
     * because the geolocation callback needs the origin when it is finally invoked.
     */
    private PermissionRequest media; private GeolocationPermissions.Callback geo; private String geoOrigin; private long lastNotice;
    /**
     * Callable from any thread; it does nothing when no activity is resumed, and otherwise fires
     * the same resume event the page receives in onResume.
     */
    static void refreshFromPush(){ final MainActivity activity=visibleActivity.get(); if(activity!=null) activity.runOnUiThread(()->{ if(activity.web!=null&&!activity.paused) activity.web.evaluateJavascript("window.dispatchEvent(new Event('morpheo:app-resumed'));",null); }); }

    /**
     * Reads the CSRF token and user id from the page's meta tags, with empty strings when a tag is
     * missing, and hands the resulting JSON text to HubPushRegistration.sync; skipped on any
     * untrusted page.
     */
    private void refreshPushRegistration(){ if(web!=null&&trusted(web.getUrl())) web.evaluateJavascript("(()=>({csrf_token:document.querySelector('meta[name=csrf-token]')?.content||'',user_id:document.querySelector('meta[name=user-id]')?.content||''}))()",s->HubPushRegistration.sync(this,s)); }
    boolean trusted(String value) { try { Uri u=Uri.parse(value), o=Uri.parse(origin); return "https".equals(u.getScheme()) && o.getHost()!=null && o.getHost().equalsIgnoreCase(u.getHost()) && u.getPort()==o.getPort(); } catch(Exception e){ return false; } }

    /**
     * Builds the whole view tree in code; the progress bar and error panel are added after the
     * clients are set, which works because their callbacks only run once loadUrl starts at the
     * end.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        HubPushRegistration.createChannel(this);
        getWindow().setStatusBarColor(Color.rgb(23,63,58));
        getWindow().setNavigationBarColor(Color.WHITE);
        root=new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);
        // On API 30 and above the window no longer resizes for the keyboard, so the root is padded
        // by the system-bar and IME insets to shrink the WebView above the keyboard, then the new
        // height is published after layout.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){getWindow().setDecorFitsSystemWindows(false);getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);}root.setOnApplyWindowInsetsListener((v,i)->{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){Insets z=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime());v.setPadding(z.left,z.top,z.right,z.bottom);v.post(this::publishViewport);}return i;});
        web = new WebView(this);
        // Drop cached web assets once when the asset version changes
        final SharedPreferences ui=getSharedPreferences("hub-ui",MODE_PRIVATE);
        // A stored value below BuildConfig.VERSION_CODE (13), including the default 0 on first run,
        // clears the cache once and records it so later launches skip the clear.
        if(ui.getInt("assetVersion",0)<BuildConfig.VERSION_CODE){web.clearCache(true);ui.edit().putInt("assetVersion",BuildConfig.VERSION_CODE).apply();}
        web.setId(View.generateViewId());
        // Publishes only when the height changes (for example when the keyboard opens), not when
        // the view just moves or changes width.
        web.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{ if((b-t)!=(ob-ot)) publishViewport(); });
        root.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings s = web.getSettings();
        enableScripts(s);
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple windows must be enabled for onCreateWindow to be called; with automatic opening
        // off, popups only appear through a user gesture.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUserAgentString(s.getUserAgentString() + " MorpheoHubAndroid/1.1.10");
        s.setBuiltInZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        WebView.setWebContentsDebuggingEnabled(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Bridge methods run on a WebView background thread, so each one switches to the UI thread
        // before touching views or fields.
        web.addJavascriptInterface(new Bridge(), "HubNative");
        web.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load trusted URLs itself; any other URL is handed
            // to external() and the load is cancelled.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ return navigate(r.getUrl().toString()); }
            // Hides a previous error panel so a retried load does not show a stale message over
            // the page.
            @Override public void onPageStarted(WebView v, String url, Bitmap icon){ error.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE); }
            // Flushing saves session cookies to disk right away, and the push registration is
            // refreshed on every finished page so a newly logged-in user is picked up.
            @Override public void onPageFinished(WebView v, String url){ progress.setVisibility(View.GONE); CookieManager.getInstance().flush(); publishViewport();refreshPushRegistration(); }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e){ if(r.isForMainFrame()) showError("No pudimos conectar con Hub. Revisá tu conexión y volvé a intentar."); }
            // Only 5xx responses for the main document show the maintenance panel; 4xx pages and
            // failed subresources are shown as the server sent them.
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse response){ if(r.isForMainFrame()&&response.getStatusCode()>=500) showError("Hub está temporalmente en mantenimiento. Volvé a intentar en unos momentos.");}
            // Every certificate error cancels the load; no error type is allowed through.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e){ h.cancel(); showError("No se pudo comprobar la conexión segura con Hub."); }
            // Returning true keeps the app process alive; the dead view is removed and destroyed,
            // and the only way forward is recreating the activity.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d){ root.removeView(v); v.destroy(); new AlertDialog.Builder(MainActivity.this).setTitle("Volver a abrir Hub").setMessage("Android liberó la vista. Tus datos permanecen guardados en Hub.").setPositiveButton("Abrir",(dialog,which)->recreate()).setCancelable(false).show(); return true;}
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int value){ progress.setProgress(value); if(value==100) progress.setVisibility(View.GONE); }
            // The WebView allows one chooser callback at a time, so a leftover one is answered
            // with null first. Image accept types bring up a file-or-camera choice, and camera
            // permission is requested under code 43 when missing. Cancelling the dialog resolves
            // the callback with null.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) { if(!trusted(v.getUrl())) return false; if(upload!=null) upload.onReceiveValue(null); upload=callback; chooserParams=params; if(Arrays.stream(params.getAcceptTypes()).anyMatch(t->t.startsWith("image/")||t.equalsIgnoreCase(".jpg")||t.equalsIgnoreCase(".png"))){ new AlertDialog.Builder(MainActivity.this).setTitle("Agregar imagen").setItems(new String[]{"Elegir foto o archivo","Tomar una foto"},(d,w)->{ if(w==0) chooseFiles(); else if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) capturePhoto(); else requestPermissions(new String[]{Manifest.permission.CAMERA},43);}).setOnCancelListener(d->{if(upload!=null)upload.onReceiveValue(null);upload=null;}).show();} else chooseFiles(); return true; }
            // Untrusted origins are refused at once. When coarse location is already granted the
            // origin is allowed without remembering the choice; otherwise the request waits in geo
            // until the permission result arrives or the dialog is declined.
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { if(!trusted(origin)){callback.invoke(origin,false,false);return;} geo=callback; geoOrigin=origin; if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){geo.invoke(origin,true,false);geo=null;} else new AlertDialog.Builder(MainActivity.this).setTitle("Ubicación en Hub").setMessage("Permití tu ubicación para marcar puntos y usar las funciones cercanas.").setPositiveButton("Continuar",(d,w)->requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSIONS)).setNegativeButton("Ahora no",(d,w)->{callback.invoke(origin,false,false);geo=null;}).setOnCancelListener(d->{callback.invoke(origin,false,false);geo=null;}).show();}
            // May be called off the UI thread. Only video and audio capture map to Android
            // permissions; a request naming neither is denied, and the rest waits in media for the
            // shared PERMISSIONS result. A request still waiting there is denied first, and a
            // dialog answers only its own request while it is the one waiting.
            @Override public void onPermissionRequest(PermissionRequest request){ runOnUiThread(()->{ if(!trusted(request.getOrigin().toString())){request.deny();return;} if(media!=null)media.deny(); media=request; ArrayList<String> needed=new ArrayList<>(); for(String resource:request.getResources()) { if(resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) needed.add(Manifest.permission.CAMERA); if(resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) needed.add(Manifest.permission.RECORD_AUDIO);} if(needed.isEmpty()){request.deny();media=null;return;} new AlertDialog.Builder(MainActivity.this).setTitle("Permitir acceso multimedia").setMessage("Hub necesita tu autorización para usar la cámara o el micrófono en esta función.").setPositiveButton("Continuar",(d,w)->requestPermissions(needed.toArray(new String[0]),PERMISSIONS)).setNegativeButton("Ahora no",(d,w)->{if(media==request){request.deny();media=null;}}).setOnCancelListener(d->{if(media==request){request.deny();media=null;}}).show(); });}
            @Override public void onPermissionRequestCanceled(PermissionRequest request){if(media==request)media=null;}
            // Only one custom view is allowed at a time, so a second request is told to hide
            // immediately; the WebView is hidden until closeVideo reverses every step.
            @Override public void onShowCustomView(View view, CustomViewCallback callback){ if(fullVideo!=null){callback.onCustomViewHidden();return;} fullVideo=view; fullCallback=callback; web.setVisibility(View.GONE); root.addView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);}
            @Override public void onHideCustomView(){closeVideo();}
            // Only popups opened by a user gesture are accepted. A throwaway WebView receives the
            // popup's first navigation, sends it to the main view if trusted or to an outside app
            // otherwise, and then destroys itself.
            @Override public boolean onCreateWindow(WebView v,boolean dialog,boolean gesture,Message msg){ if(!gesture) return false; WebView hidden=new WebView(MainActivity.this); hidden.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest r){ String u=r.getUrl().toString(); if(trusted(u))web.loadUrl(u); else external(u); view.destroy(); return true;}}); ((WebView.WebViewTransport)msg.obj).setWebView(hidden); msg.sendToTarget(); return true;}
            // Each dialog path ends in confirm or cancel, because an unanswered JsResult leaves
            // the page's script blocked.
            @Override public boolean onJsAlert(WebView v, String u, String message, JsResult r){ new AlertDialog.Builder(MainActivity.this).setTitle("example-app").setMessage(message).setPositiveButton("Aceptar",(dialog,which)->r.confirm()).setOnCancelListener(dialog->r.cancel()).show(); return true;}
            @Override public boolean onJsConfirm(WebView v, String u, String message, JsResult r){ new AlertDialog.Builder(MainActivity.this).setTitle("Confirmar").setMessage(message).setPositiveButton("Continuar",(dialog,which)->r.confirm()).setNegativeButton("Cancelar",(dialog,which)->r.cancel()).setOnCancelListener(dialog->r.cancel()).show(); return true;}
        });
        // The file name comes from URLUtil.guessFileName, using the Content-Disposition header and
        // MIME type when the URL has no name.
        web.setDownloadListener((url,agent,disposition,mime,size)->download(url,URLUtil.guessFileName(url,disposition,mime),mime));
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(35,91,82)));
        // dp(3) at a density of 2.75 gives (int)8.25 = 8 pixels for the bar height.
        FrameLayout.LayoutParams pl=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,dp(3));pl.gravity=Gravity.TOP;root.addView(progress,pl);
        error=new LinearLayout(this);error.setOrientation(LinearLayout.VERTICAL);error.setGravity(Gravity.CENTER);error.setPadding(dp(30),dp(30),dp(30),dp(30));error.setBackgroundColor(Color.rgb(243,246,245));root.addView(error,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));error.setVisibility(View.GONE);
        // restoreState returns null when nothing could be restored, which falls through to a fresh
        // load of the notification URL if trusted, otherwise the login page.
        if (saved == null || web.restoreState(saved) == null) { String u=getIntent().getStringExtra("hub-notification-url"); web.loadUrl(trusted(u)?u:origin+"/login"); }
        // Passes HubUpdates a callback that makes the WebView invisible; resume() is called here
        // as well as in onResume.
        updates = new HubUpdates(this, origin, () -> web.setVisibility(View.INVISIBLE)); updates.resume();
        // From API 33 back gestures reach handleBack through the dispatcher; older versions go
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        // Delayed so the first-run permission dialog appears after the page has begun loading, and
        // it is skipped if the activity is finishing by then.
        handler.postDelayed(this::firstPermissions,700);
    }
    private void enableScripts(WebSettings s){s.setJavaScriptEnabled(true);}private void chooseFiles(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);ArrayList<String> mime=new ArrayList<>();if(chooserParams!=null)for(String t:chooserParams.getAcceptTypes())if(t.startsWith(".")){String m=MimeTypeMap.getSingleton().getMimeTypeFromExtension(t.substring(1).toLowerCase(Locale.ROOT));if(m!=null)mime.add(m);}else if(t.contains("/"))mime.add(t);i.setType(mime.size()==1?mime.get(0):"*/*");if(mime.size()>1)i.putExtra(Intent.EXTRA_MIME_TYPES,mime.toArray(new String[0]));i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,chooserParams!=null&&chooserParams.getMode()==WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);cameraUri=null;try{startActivityForResult(Intent.createChooser(i,"Seleccionar archivo"),FILE);}catch(ActivityNotFoundException e){if(upload!=null)upload.onReceiveValue(null);upload=null;notice("No se encontró un selector de archivos.");}}private void capturePhoto(){try{cameraUri=uri(shared("foto-"+UUID.randomUUID()+".jpg"));Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,cameraUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);startActivityForResult(i,FILE);}catch(Exception e){notice("No se pudo abrir la cámara. Podés elegir un archivo.");chooseFiles();}}
    /**
     * navigate() returns true to cancel WebView loading for any URL that trusted() rejects.
     */
    private int dp(int v){return (int)(getResources().getDisplayMetrics().density*v);}private boolean navigate(String url){if(trusted(url))return false;external(url);return true;}
    /**
     * external() opens only the listed schemes. download() sends untrusted URLs outside, and for
     * trusted ones copies the WebView cookies and user agent so the download manager request
     * carries the same session. showError() rebuilds the panel on each call so the latest message
     * replaces the old one.
     */
    private void external(String url){try{Uri u=Uri.parse(url);if(Arrays.asList("https","http","tel","mailto","geo","whatsapp").contains(u.getScheme()))startActivity(new Intent(Intent.ACTION_VIEW,u));else notice("Este enlace no está disponible en la aplicación.");}catch(Exception e){notice("No hay una aplicación para abrir este enlace.");}}private void showError(String msg){progress.setVisibility(View.GONE);error.removeAllViews();ImageView logo=new ImageView(this);logo.setImageResource(R.mipmap.ic_launcher);error.addView(logo,new LinearLayout.LayoutParams(dp(74),dp(74)));TextView title=new TextView(this);title.setText(R.string.connection_title);title.setTextSize(23);title.setTextColor(Color.rgb(23,63,58));title.setPadding(0,dp(20),0,dp(10));error.addView(title);TextView body=new TextView(this);body.setText(msg);body.setTextSize(15);body.setGravity(Gravity.CENTER);body.setTextColor(Color.rgb(85,110,98));error.addView(body);Button retry=new Button(this);retry.setText(R.string.retry);retry.setOnClickListener(v->{error.setVisibility(View.GONE);web.reload();});error.addView(retry);error.setVisibility(View.VISIBLE);}private void notice(String text){runOnUiThread(()->Toast.makeText(this,text,Toast.LENGTH_LONG).show());}private File shared(String name)throws IOException{File d=new File(getCacheDir(),"shared");if(!d.exists()&&!d.mkdirs())throw new IOException();return new File(d,name);}private Uri uri(File f){return new Uri.Builder().scheme("content").authority(getPackageName()+".files").appendPath(f.getName()).build();}private void download(String url,String name,String mime){if(!trusted(url)){external(url);return;}try{DownloadManager.Request r=new DownloadManager.Request(Uri.parse(url));String c=CookieManager.getInstance().getCookie(url);if(c!=null)r.addRequestHeader("Cookie",c);r.addRequestHeader("User-Agent",web.getSettings().getUserAgentString());r.setTitle(name);r.setMimeType(mime);r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,name);((DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);notice("Descarga iniciada. La encontrarás en Descargas.");}catch(Exception e){notice("No se pudo iniciar la descarga.");}}private void closeVideo(){if(fullVideo==null)return;root.removeView(fullVideo);fullVideo=null;web.setVisibility(View.VISIBLE);getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);if(fullCallback!=null)fullCallback.onCustomViewHidden();fullCallback=null;}
    /**
     * A camera capture returns no data, so parseResult gives null and the prepared cameraUri is
     * used instead; a cancelled result passes null. The callback is always answered and cleared so
     * the page can open a chooser again.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==FILE&&upload!=null){Uri[] files=null;if(result==RESULT_OK){files=WebChromeClient.FileChooserParams.parseResult(result,data);if(files==null&&cameraUri!=null)files=new Uri[]{cameraUri};}upload.onReceiveValue(files);upload=null;cameraUri=null;}}
    /**
     * Code 43 retries the camera or falls back to the picker, and any code other than 43 or
     * PERMISSIONS is ignored. For PERMISSIONS, pending location and media requests are settled
     * from the current permission state rather than the results array, so media is granted only
     * the resources whose permission is now held.
     */
    @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results){super.onRequestPermissionsResult(request,permissions,results);if(request==43){if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)capturePhoto();else{notice("Podés elegir una foto sin activar la cámara.");chooseFiles();}return;}if(request!=PERMISSIONS)return;if(geo!=null){geo.invoke(geoOrigin,checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED,false);geo=null;}if(media!=null){ArrayList<String> granted=new ArrayList<>();for(String r:media.getResources()){if(r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)&&checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)granted.add(r);if(r.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)granted.add(r);}if(granted.isEmpty())media.deny();else media.grant(granted.toArray(new String[0]));media=null;}}
    /**
     * saveState runs before super so the WebView history goes into the same bundle. onPause clears
     * the static reference so push refreshes skip a hidden activity.
     */
    @Override protected void onSaveInstanceState(Bundle out){web.saveState(out);super.onSaveInstanceState(out);}@Override protected void onPause(){super.onPause();paused=true;visibleActivity.clear();web.onPause();if(updates!=null)updates.pause();CookieManager.getInstance().flush();}
    /**
     * On resume it stops the service named by class, removes the notification with id 1014 and its
     * channel, and then tells the page it is active again. The viewport is published after a short
     * delay so insets have settled.
     */
    @Override protected void onResume(){super.onResume();stopService(new Intent().setClassName(this,"com.cytalix.hub.HubActivityService"));NotificationManager keepalive=getSystemService(NotificationManager.class);keepalive.cancel(1014);keepalive.deleteNotificationChannel("hub-connection");if(web!=null){web.onResume();web.evaluateJavascript("window.dispatchEvent(new Event('morpheo:app-resumed'));",null);}paused=false;visibleActivity=new WeakReference<>(this);refreshPushRegistration();if(updates!=null)updates.resume();handler.postDelayed(this::publishViewport,150);}
    /**
     * The page gets the first chance to handle back; evaluateJavascript hands back the JSON text
     * "true" only when window.HubHandleBack returned a truthy value, and otherwise the WebView
     * history is used.
     */
    @Override public void onBackPressed(){handleBack();}private void handleBack(){if(fullVideo!=null){closeVideo();return;}if(web==null)return;web.evaluateJavascript("Boolean(window.HubHandleBack?.())",value->{if("true".equals(value))return;if(web.canGoBack())web.goBack();else Toast.makeText(this,"Ya estás en el inicio",Toast.LENGTH_SHORT).show();});}
    /**
     * The flag is written before the dialog is shown, so this runs only once per install even if
     * the dialog is dismissed; permissions already granted are removed from the request.
     */
    private void firstPermissions(){if(isFinishing()||getPreferences(MODE_PRIVATE).getBoolean("first-permissions",false))return;getPreferences(MODE_PRIVATE).edit().putBoolean("first-permissions",true).apply();new AlertDialog.Builder(this).setTitle("Permisos de Hub").setMessage("Activá los avisos, la ubicación y la cámara para recibir actividad, encontrar lugares y escanear códigos. Podés continuar si decidís no autorizarlos.").setPositiveButton("Continuar",(d,w)->{ArrayList<String> needed=new ArrayList<>();if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)needed.add(Manifest.permission.POST_NOTIFICATIONS);needed.add(Manifest.permission.ACCESS_FINE_LOCATION);needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);needed.add(Manifest.permission.CAMERA);needed.add(Manifest.permission.RECORD_AUDIO);needed.removeIf(p->checkSelfPermission(p)==PackageManager.PERMISSION_GRANTED);if(!needed.isEmpty())requestPermissions(needed.toArray(new String[0]),44);}).setNegativeButton("Ahora no",null).show();}
    /**
     * Pending upload and media callbacks are answered before teardown so the page is not left
     * waiting, and the bridge is removed before the WebView is destroyed.
     */
    @Override protected void onDestroy(){if(updates!=null)updates.destroy();if(upload!=null)upload.onReceiveValue(null);if(media!=null)media.deny();if(web!=null){web.removeJavascriptInterface("HubNative");web.destroy();}super.onDestroy();}
    /**
     * On API 33 and above, a missing notification permission is requested once ever and the
     * current notice is dropped. Control characters become spaces and text is cut to 120 and 240
     * characters. id.hashCode() is both the notification id and the PendingIntent request code, so
     * reusing an id replaces the earlier notification and its target URL.
     */
    private void postNotice(String id,String title,String body){postNotice(id,title,body,null);}private void postNotice(String id,String title,String body,String url){if(!trusted(web.getUrl())||isFinishing())return;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){if(!getPreferences(MODE_PRIVATE).getBoolean("notifications-asked",false)){getPreferences(MODE_PRIVATE).edit().putBoolean("notifications-asked",true).apply();requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},42);}return;}NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);NotificationChannel channel=new NotificationChannel("hub-activity","Mensajes y actividad",NotificationManager.IMPORTANCE_DEFAULT);manager.createNotificationChannel(channel);String safeTitle=(title==null?"example-app":title).replaceAll("[\\p{Cntrl}]"," ");String safeBody=(body==null?"Nueva actividad en tu cuenta":body).replaceAll("[\\p{Cntrl}]"," ");safeTitle=safeTitle.substring(0,Math.min(120,safeTitle.length()));safeBody=safeBody.substring(0,Math.min(240,safeBody.length()));Intent open=new Intent(this,MainActivity.class).putExtra("hub-notification-url",trusted(url)?url:origin+"/network/professional/alerts").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);PendingIntent pending=PendingIntent.getActivity(this,id.hashCode(),open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);Notification n=new Notification.Builder(this,"hub-activity").setSmallIcon(R.drawable.ic_notification).setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher)).setSubText("example-app").setCategory(Notification.CATEGORY_SOCIAL).setContentTitle(safeTitle).setContentText(safeBody).setStyle(new Notification.BigTextStyle().bigText(safeBody)).setContentIntent(pending).setGroup("hub-activity").setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();manager.notify(id.hashCode(),n);}
    /**
     * With SINGLE_TOP a notification tap reaches the running activity here; an untrusted or
     * missing URL leaves the current page in place, unlike onCreate, which falls back to the login
     * page.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);String u=intent.getStringExtra("hub-notification-url");if(web!=null&&trusted(u))web.loadUrl(u);}
    // Tells the page the WebView height in CSS pixels when it changes
    private void publishViewport(){if(web!=null&&web.getHeight()>=1){int height=web.getHeight();web.evaluateJavascript("(()=>{const h=Math.round("+height+"/window.devicePixelRatio);if(document.documentElement.dataset.nativeHeight!==String(h)){document.documentElement.dataset.nativeHeight=String(h);window.dispatchEvent(new Event('morpheo:native-viewport'));}})();",null);}}
    /**
     * Methods the page calls through window.HubNative; the notification, print and export paths
     * check that the current page is trusted before acting.
     */
    private class Bridge {
        @JavascriptInterface public void hideKeyboard(){runOnUiThread(()->((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(web.getWindowToken(),0));}
        @JavascriptInterface public void checkUpdates(){runOnUiThread(()->{if(updates!=null)updates.check();});}
        @JavascriptInterface public void notifySocialUrl(String id,String title,String body,String url){runOnUiThread(()->postNotice(id,title,body,url));}
        @JavascriptInterface public void notifySocial(String id,String title,String body){runOnUiThread(()->postNotice(id,title,body));}
        @JavascriptInterface public void printPage(){runOnUiThread(()->{if(trusted(web.getUrl()))((PrintManager)getSystemService(PRINT_SERVICE)).print("example-app",web.createPrintDocumentAdapter("example-app"),null);});}
        /**
         * Uses the current time as the id, so each call posts a separate notification instead of
         * replacing the previous one.
         */
        @JavascriptInterface public void notifyActivity(String title,String body){runOnUiThread(()->postNotice("generic-"+System.currentTimeMillis(),title,body));}
        @JavascriptInterface public void exportFile(String base64,String type,String fileName){
            runOnUiThread(()->{
                // Runs on the UI thread because web.getUrl() must be read there; a string over the
                // length limit is ignored without any notice.
                if(!trusted(web.getUrl())||base64.length()>29360128)return;
                // Decoding and writing the file happen on a separate thread to keep the UI
                // responsive, and only the chooser launch returns to the UI thread.
                new Thread(()->{
                    try{
                        // Every character outside letters, digits, dot, underscore and dash
                        // becomes "_", so "mi informe (1).pdf" becomes "mi_informe__1_.pdf".
                        String safe=fileName.replaceAll("[^a-zA-Z0-9._-]","_");
                        // Keeps the last 80 characters so the file extension survives the cut.
                        if(safe.length()>80)safe=safe.substring(safe.length()-80);
                        if(safe.isEmpty())safe="archivo";
                        // The random prefix keeps repeated exports with the same name from
                        // overwriting each other in cache/shared.
                        File target=shared(UUID.randomUUID()+"-"+safe);
                        try(FileOutputStream output=new FileOutputStream(target)){output.write(Base64.decode(base64,Base64.DEFAULT));}
                        // The content URI uses the same provider authority as camera captures; an
                        // empty type falls back to application/octet-stream, and read permission
                        // is granted to the app that opens it.
                        Intent view=new Intent(Intent.ACTION_VIEW).setDataAndType(uri(target),type.isEmpty()?"application/octet-stream":type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        runOnUiThread(()->{try{startActivity(Intent.createChooser(view,"Abrir archivo"));}catch(Exception e){notice("No hay una aplicación para abrir el documento.");}});
                    }catch(Exception e){notice("No se pudo abrir el archivo.");}
                }).start();
            });
        }
    }
}
