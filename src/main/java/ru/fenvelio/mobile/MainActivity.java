/*
 * Hosts a single-page web app in a WebView and acts as its native back end. Page assets are served
 * from the APK assets under a fixed HTTPS origin, requests to the API server's /v1/ paths go to
 * the network, and every other request gets an empty 403. The page calls native code through a
 * JavaScript bridge whose request(id, json) dispatches on a "method" field to the UI thread or to
 * one of several executors. Each operation replies through resolve with the same id, while
 * sendEvent pushes events the page did not ask for. Permission dialogs, pickers and call audio
 * keep their in-flight state in activity fields that allow at most one outstanding request per
 * kind, and onRequestPermissionsResult or onActivityResult clears them.
 */
package ru.fenvelio.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Origin of the bundled page: shouldInterceptRequest serves it from assets, and
     * onPermissionRequest accepts media requests only from it, with or without a trailing slash.
     */
    private static final String ORIGIN = "https://micbutton.local";
    /**
     * Base for every API call; connection() appends a path that must start with /v1/chat/, and the
     * WebView itself may reach only /v1/ paths on this host.
     */
    private static final String SERVER = "https://server.example";

    /**
     * Byte cap of 200 MiB (209,715,200) on attachment copies in upload, download and photo
     * caching; download also refuses a declared size above it.
     */
    private static final long FILE_LIMIT = 200L * 1024 * 1024;
    /**
     * Points at the most recently created activity, so static helpers can reach it without keeping
     * it alive; onDestroy clears it only while it still points at that instance, so a newer
     * activity is not lost.
     */
    private static WeakReference<MainActivity> current = new WeakReference<>(null);

    /**
     * Runs http and notification-related bridge calls, up to three at once.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    /**
     * Runs upload-send and download transfers, two at a time, apart from the small API calls on
     * the network pool.
     */
    private final ExecutorService transfers = Executors.newFixedThreadPool(2);
    /**
     * Schedules the 15-minute hard stop that disconnects long transfers; each caller cancels its
     * own deadline in a finally block.
     */
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
    /**
     * 32 monitors striped by cache file name; imagePreview locks one, so two requests for the same
     * photo never download it twice, while different photos usually proceed in parallel.
     */
    private final Object[] photoLocks = IntStream.range(0, 32).mapToObj(index -> new Object()).toArray();
    /**
     * Decodes photo previews; the same object also serves as the lock around cache eviction and
     * the final move into the photo cache.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * Single thread, so storage, report writing, attachment preparation and discard run in
     * submission order; onDestroy shuts it down without interrupting, so queued work can finish.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor();

    private SecureState storage;
    private CallAudioRoute audioRoute;
    private ProximityController proximity;
    private WebView web;
    private FrameLayout root;
    private AudioManager audio;
    private ValueCallback<Uri[]> fileChooser;
    /**
     * pendingFile and pendingFileId hold the bridge request and its reply id while a download or
     * upload-select picker (request codes 202/203) is open.
     */
    private JSONObject pendingFile;
    private String pendingFileId;
    /**
     * Reply ids for permission dialogs in flight, each paired with a request code: prepareId with
     * 102, notificationPermissionId with 103, startupPermissionsId with 104; permissionReportId
     * waits for the create-document result 204.
     */
    private String prepareId;
    private String notificationPermissionId;
    private String startupPermissionsId;
    private String permissionReportId;
    /**
     * The WebView media request waiting on the Android permission dialog with code 101;
     * grantWebPermissions finally grants or denies it.
     */
    private PermissionRequest pendingWebPermission;
    /**
     * Audio mode saved by startAudio and restored by stopAudio.
     */
    private int previousAudioMode;
    private AudioFocusRequest focus;
    /**
     * Guards startAudio and stopAudio, so setup and teardown each run once per call.
     */
    private boolean activeCall;
    /**
     * Last known soft keyboard state, changed only when it flips; handleBack reads it and the page
     * receives it.
     */
    private boolean keyboardVisible;
    /**
     * Written on the UI thread in onPause and onResume but read by static helpers from other
     * threads, hence volatile.
     */
    private volatile boolean visible = true;
    /**
     * Profile and contact of the chat the page reports as open; readingChat compares against these
     * two fields.
     */
    private volatile String chatProfile = "";
    private volatile String chatContact = "";
    /**
     * Wall-clock time of the last push refresh on resume, used to skip refreshes less than 2
     * seconds apart.
     */
    private long lastPushRefresh;

    /**
     * Reopenable stream source: decodePreview opens it three times (bounds, pixels, Exif), so each
     * call must return a fresh stream from the start.
     */
    private interface PhotoSource {
        InputStream open() throws Exception;
    }

    /**
     * Builds the view tree, restricts the WebView, installs the request filter and the permission
     * and file-chooser hooks, then loads the page; the interface and both clients are set before
     * loadUrl, so the first load already sees them.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Registered first, so static callbacks triggered by later setup find this instance.
        current = new WeakReference<>(this);
        // Diagnostic records bracket channel setup, so a report shows whether it was reached and
        // whether it finished.
        PermissionDiagnostics.record(this, "activity.create.before-channels");
        PushManager.channels(this);
        PermissionDiagnostics.record(this, "activity.create.after-channels");
        storage = new SecureState(this);
        audio = getSystemService(AudioManager.class);
        proximity = new ProximityController(this);
        // Every route change reported by CallAudioRoute re-evaluates the proximity sensor and
        // sends the page an audio-route event.
        audioRoute = new CallAudioRoute(this, () -> {
            proximity.update();
            sendEvent("audio-route");
        });
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(12, 18, 29));
        // Pads the root by system bars, display cutout and keyboard, so the WebView is resized to
        // sit inside them instead of being drawn beneath.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // On API 30+ the keyboard inset is part of the padding and its visibility is read
            // directly; older versions pad by system window insets and detect the keyboard in the
            // layout listener below.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                updateKeyboardVisibility(insets.isVisible(WindowInsets.Type.ime()));
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            // Insets are consumed here, so no child view applies them a second time.
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
        });
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Keyboard detection before API 30: measures how much of the root view lies below the
        // visible frame, beyond the stable navigation bar inset, and also checks the bottom system
        // inset above the stable one.
        if (Build.VERSION.SDK_INT < 30) {
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect screen = new Rect();
                root.getWindowVisibleDisplayFrame(screen);
                WindowInsets rootInsets = root.getRootWindowInsets();
                int stableBottom = rootInsets == null ? 0 : rootInsets.getStableInsetBottom();
                int hiddenHeight = root.getRootView().getHeight() - screen.bottom - stableBottom;
                int obscuredBottom = rootInsets == null
                        ? 0 : rootInsets.getSystemWindowInsetBottom() - stableBottom;
                // Counts as open when more than 100 dp is covered; at density 2.75, for example,
                // any hidden height over 275 px counts.
                updateKeyboardVisibility(Math.max(hiddenHeight, obscuredBottom)
                        > 100 * getResources().getDisplayMetrics().density);
            });
        }

        // JavaScript and DOM storage are on for the page; file and content URLs are off, mixed
        // content is refused, extra windows are disabled, cookies are refused and remote debugging
        // is off.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Lets call audio start without a tap on the page.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        // Fixed at 100 percent, so the system font size setting does not rescale the page layout.
        settings.setTextZoom(100);
        CookieManager.getInstance().setAcceptCookie(false);
        WebView.setWebContentsDebuggingEnabled(false);
        // The page reaches Bridge.request under this name; onDestroy removes it before destroying
        // the view.
        web.addJavascriptInterface(new Bridge(), "FenveLioNative");

        web.setWebViewClient(new WebViewClient() {
            // Requests that are not plain GETs to the page origin on its default port fall through
            // to a second check: HTTPS requests to the API host's /v1/ paths on the default port
            // return null and go to the network, and everything else gets an empty 403.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (!"https".equals(url.getScheme())
                        || !"micbutton.local".equals(url.getHost())
                        || url.getPort() != -1
                        || !"GET".equals(request.getMethod())) {
                    if (!"https".equals(url.getScheme())
                            || !"server.example".equals(url.getHost())
                            || url.getPort() != -1
                            || url.getPath() == null
                            || !url.getPath().startsWith("/v1/")) {
                        return blocked();
                    }
                    return null;
                }
                String path = url.getPath();
                // Only single-segment names made of letters, digits, underscore, dot and hyphen
                // are served: /index.html passes, while /js/app.js and /../x are blocked. The
                // leading slash is dropped before the asset is opened.
                if (path == null || !path.matches("/[a-zA-Z0-9_.-]+") || path.contains("..")) {
                    return blocked();
                }
                // The content type comes from the file extension; anything else goes out as
                // octet-stream, which the nosniff header keeps the page from treating as script.
                String mime = path.endsWith(".html") ? "text/html"
                        : path.endsWith(".css") ? "text/css"
                        : path.endsWith(".js") ? "text/javascript"
                        : path.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream";
                try {
                    return new WebResourceResponse(mime, "UTF-8", 200, "OK",
                            assetHeaders(), getAssets().open(path.substring(1)));
                } catch (IOException ignored) {
                    // A missing asset also gets the 403 response.
                    return blocked();
                }
            }

            // After the main page loads or reloads, it is sent the current keyboard state and a
            // resume event, so it starts in step with native state.
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                if (loadedUrl.equals(ORIGIN + "/index.html")) {
                    publishKeyboardVisibility();
                    sendEvent("resume");
                }
            }

            // Every navigation is cancelled, which keeps the WebView on the single page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            // Once the renderer has died the view is unusable: call audio stops, the view is
            // destroyed, and the user chooses to recreate the activity or finish it. Returning
            // true keeps the app process alive.
            @Override
            public boolean onRenderProcessGone(
                    WebView view, RenderProcessGoneDetail detail) {
                stopAudio();
                view.destroy();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("FenveLio")
                        .setMessage("Звуковой движок остановился. Профиль и переписка сохранены.")
                        .setPositiveButton("Открыть заново", (dialog, which) -> recreate())
                        .setNegativeButton("Закрыть", (dialog, which) -> finish())
                        .show();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Camera and microphone requests are accepted only from the page origin, only while
            // the activity is visible, and only when no other web or startup permission request is
            // outstanding; any other request is denied at once.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                String origin = request.getOrigin().toString();
                // && binds tighter than ||, so the two origin tests form one clause: deny when the
                // origin matches neither form, or the activity is hidden, or another request is
                // pending.
                if (!ORIGIN.equals(origin) && !(ORIGIN + "/").equals(origin) || !visible
                        || pendingWebPermission != null
                        || startupPermissionsId != null) {
                    request.deny();
                    return;
                }
                pendingWebPermission = request;
                List<String> permissions = new ArrayList<>();
                // Maps each requested media resource to its Android runtime permission; other
                // resource types are not requested, and grantWebPermissions leaves them out.
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        permissions.add(Manifest.permission.RECORD_AUDIO);
                    }
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        permissions.add(Manifest.permission.CAMERA);
                    }
                }
                // Only missing permissions are requested; when none are missing, the request is
                // granted at once without a dialog.
                permissions.removeIf(item -> checkSelfPermission(item) == PackageManager.PERMISSION_GRANTED);
                if (permissions.isEmpty()) {
                    grantWebPermissions();
                } else {
                    requestPermissions(permissions.toArray(new String[0]), 101);
                }
            }

            // Drops the pending request only if it is the one being cancelled.
            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pendingWebPermission == request) pendingWebPermission = null;
            }

            // Returns false while another picker or a report save is open, leaving the callback
            // unused; otherwise the callback is held until onActivityResult with code 201, or
            // onDestroy, answers it.
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileChooser != null || pendingFile != null || permissionReportId != null) {
                    return false;
                }
                fileChooser = callback;
                Intent intent = galleryIntent(true);
                // If no picker app exists, the callback is answered with null at once, so the
                // page's file input is not left waiting.
                try {
                    startActivityForResult(intent, 201);
                } catch (ActivityNotFoundException ignored) {
                    fileChooser = null;
                    callback.onReceiveValue(null);
                }
                return true;
            }
        });
        web.loadUrl(ORIGIN + "/index.html");
        // From API 33 back gestures arrive through the dispatcher; older versions reach handleBack
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
    }
    /**
     * Headers for every served asset: no caching, so each load reads the packaged files, and no
     * content sniffing.
     */
    private Map<String, String> assetHeaders() {
        Map<String, String> result = new HashMap<>();
        result.put("Cache-Control", "no-store");
        result.put("X-Content-Type-Options", "nosniff");
        return result;
    }

    /**
     * Empty 403 shared by every refused request.
     */
    private WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Clears the pending request first, so it is answered only once, then grants only the
     * resources whose Android permission is now held; if none is held, the whole request is
     * denied. A camera-plus-microphone request where only the microphone was allowed grants audio
     * capture alone.
     */
    private void grantWebPermissions() {
        PermissionRequest request = pendingWebPermission;
        pendingWebPermission = null;
        if (request == null) return;
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) granted.add(resource);
            if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    && checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) granted.add(resource);
        }
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
    }

    /**
     * Dispatches by request code: 101 web media, 102 call preparation, 103 notifications, 104
     * startup. Each saved id is cleared before replying, so a new request of that kind can start;
     * the grant array itself is never read, because each branch re-checks the current state.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 101) grantWebPermissions();
        if (request == 102 && prepareId != null) {
            String id = prepareId;
            prepareId = null;
            // Preparation replies with an empty object whatever the user chose.
            resolve(id, new JSONObject(), null);
        }
        if (request == 103 && notificationPermissionId != null) {
            String id = notificationPermissionId;
            notificationPermissionId = null;
            PushManager.refresh(this);
            try {
                resolve(id, PushManager.status(this), null);
            } catch (JSONException error) {
                resolve(id, null, "Не удалось прочитать настройки уведомлений.");
            }
        }
        if (request == 104 && startupPermissionsId != null) {
            String id = startupPermissionsId;
            startupPermissionsId = null;
            // The startup reply carries a fresh permission map, and a permissions event is also
            // sent to the page.
            resolvePermissions(id);
            PushManager.refresh(this);
            sendEvent("permissions");
        }
    }

    /**
     * Current grant state as booleans for microphone, camera and notifications; notifications
     * comes from NotificationManager.areNotificationsEnabled, not from the runtime permission
     * check.
     */
    private JSONObject permissionStatus() throws JSONException {
        return new JSONObject()
                .put("microphone", checkSelfPermission(
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                .put("camera", checkSelfPermission(
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                .put("notifications",
                        getSystemService(NotificationManager.class).areNotificationsEnabled());
    }

    /**
     * Replies with permissionStatus, or with an error message if the JSON cannot be built.
     */
    private void resolvePermissions(String id) {
        try {
            resolve(id, permissionStatus(), null);
        } catch (JSONException error) {
            resolve(id, null, "Не удалось проверить разрешения Android.");
        }
    }

    /**
     * Shows the first-run permission dialog at most once: the startupRequested preference is set
     * as soon as a request is launched or nothing is left to ask. While hidden, or while any other
     * permission dialog is pending, it only reports the current status.
     */
    private void requestStartupPermissions(String id, boolean notificationsWanted) {
        SharedPreferences preferences = getSharedPreferences("permissions", MODE_PRIVATE);
        if (preferences.getBoolean("startupRequested", false)
                || !visible
                || startupPermissionsId != null
                || prepareId != null
                || pendingWebPermission != null
                || notificationPermissionId != null) {
            resolvePermissions(id);
            return;
        }
        List<String> pending = new ArrayList<>(Arrays.asList(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA));
        if (Build.VERSION.SDK_INT >= 33 && notificationsWanted) {
            pending.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Skips permissions already granted and those for which a rationale is due, so the
        // first-run prompt does not ask again for one the user has declined before.
        pending.removeIf(permission -> checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED
                || shouldShowRequestPermissionRationale(permission));
        if (pending.isEmpty()) {
            preferences.edit().putBoolean("startupRequested", true).apply();
            resolvePermissions(id);
            return;
        }
        // The id is saved before the call so onRequestPermissionsResult can pair the answer, and
        // it is cleared again if the request throws.
        startupPermissionsId = id;
        try {
            requestPermissions(pending.toArray(new String[0]), 104);
            // Marked as requested only after the dialog has launched.
            preferences.edit().putBoolean("startupRequested", true).apply();
        } catch (RuntimeException error) {
            startupPermissionsId = null;
            resolve(id, null, "Разрешения можно включить в настройках Android.");
        }
    }

    /**
     * Asks for what a call needs: the microphone, the camera for video, and notifications on API
     * 33+. It refuses while any other permission dialog is in flight, so a result cannot be paired
     * with the wrong id, and it replies at once when everything is already granted.
     */
    private void prepare(String id, boolean video) {
        if (prepareId != null || pendingWebPermission != null
                || startupPermissionsId != null
                || notificationPermissionId != null) {
            resolve(id, null, "Дождитесь ответа на запрос разрешения.");
            return;
        }
        List<String> pending = new ArrayList<>();
        pending.add(Manifest.permission.RECORD_AUDIO);
        if (video) pending.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= 33) {
            pending.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        pending.removeIf(permission -> checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED);
        if (pending.isEmpty()) { resolve(id, new JSONObject(), null); return; }
        prepareId = id;
        requestPermissions(pending.toArray(new String[0]), 102);
    }

    /**
     * Puts the device into call audio: saves the current mode, requests voice-communication focus,
     * enters MODE_IN_COMMUNICATION, starts routing, maps the volume keys to the call stream,
     * starts the foreground call service and keeps the screen on. Because of activeCall, a second
     * call before stopAudio does nothing.
     */
    private void startAudio() {
        if (activeCall) return;
        previousAudioMode = audio.getMode();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(change -> {
                    if (change < 0) sendEvent("audio-focus-lost");
                }).build();
        // Setup continues even without focus; the page hears about it through an audio-focus-lost
        // event.
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            sendEvent("audio-focus-lost");
        }
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioRoute.start();
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Set before the service starts, so if startForegroundService throws, the caller's
        // stopAudio sees an active call and undoes the setup already done.
        activeCall = true;
        startForegroundService(new Intent(this, CallService.class));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Proximity handling is turned off even when no call is active; the rest reverses startAudio
     * and runs only once per active call.
     */
    private void stopAudio() {
        if (proximity != null) proximity.state(false, false);
        if (!activeCall) return;
        activeCall = false;
        stopService(new Intent(this, CallService.class));
        audioRoute.stop();
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        audio.setMode(previousAudioMode);
        if (focus != null) audio.abandonAudioFocusRequest(focus);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Only forwards the choice; the bridge then replies with audioRoute.status() to report the
     * route in effect.
     */
    private void speaker(boolean enabled) {
        audioRoute.speaker(enabled);
    }

    /**
     * Marks the activity hidden before notifying the page and push code, so isVisible already
     * returns false to anything they trigger.
     */
    @Override
    protected void onPause() {
        PermissionDiagnostics.record(this, "activity.pause");
        visible = false;
        sendEvent("background");
        PushManager.background(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        PermissionDiagnostics.record(this, "activity.stop");
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        PermissionDiagnostics.record(this, "activity.resume");
        sendEvent("resume");
        // Throttle: resumes less than 2 seconds after the last refresh skip it.
        if (System.currentTimeMillis() - lastPushRefresh > 2000) {
            lastPushRefresh = System.currentTimeMillis();
            PushManager.refresh(this);
        }
        // Report permissions once more after the resume has settled.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Skipped if the activity was paused or destroyed during the one-second delay.
            if (visible && !isDestroyed()) {
                PermissionDiagnostics.record(this, "activity.resume.settled");
                sendEvent("permissions");
            }
        }, 1_000);
    }

    /**
     * Replaces the stored intent, so notification-open and notification-ack read the latest
     * notification extras, then tells the page to ask for them.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        sendEvent("notification");
    }

    /**
     * True only when the activity exists, is resumed and not destroyed, and the screen is not
     * locked; visible is volatile, so callers on other threads see the latest value.
     */
    static boolean isVisible() {
        MainActivity activity = current.get();
        return activity != null && activity.visible && !activity.isDestroyed()
                && !activity.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    /**
     * True when the app is visible and both ids equal the values last set by notification-chat;
     * profile and contact must not be null.
     */
    static boolean readingChat(String profile, String contact) {
        MainActivity activity = current.get();
        return isVisible() && activity != null && profile.equals(activity.chatProfile)
                && contact.equals(activity.chatContact);
    }

    /**
     * Does nothing when no activity is alive; the same holds for the other static event helpers.
     */
    static void pushChanged() {
        MainActivity activity = current.get();
        if (activity != null) activity.sendEvent("push");
    }

    /**
     * Back path before API 33; both paths end in handleBack.
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Back first closes an open keyboard and consumes the gesture; only when the keyboard is
     * hidden is back sent to the page as an event. The activity itself never finishes here.
     */
    private void handleBack() {
        if (keyboardVisible && web != null) {
            if (Build.VERSION.SDK_INT >= 30
                    && web.getWindowInsetsController() != null) {
                web.getWindowInsetsController().hide(WindowInsets.Type.ime());
            } else {
                getSystemService(InputMethodManager.class)
                        .hideSoftInputFromWindow(web.getWindowToken(), 0);
            }
            return;
        }
        sendEvent("back");
    }

    /**
     * Only changes are published, so repeated inset callbacks with the same state do not reach the
     * page.
     */
    private void updateKeyboardVisibility(boolean visible) {
        if (keyboardVisible == visible) return;
        keyboardVisible = visible;
        publishKeyboardVisibility();
    }

    /**
     * Posted to the view, so it runs on the UI thread; it sets a global flag and also fires a
     * keyboard event, giving the page both a value to read and an event to listen for.
     */
    private void publishKeyboardVisibility() {
        if (web == null) return;
        web.post(() -> {
            if (!isDestroyed()) {
                web.evaluateJavascript(
                        "window.fenvelioKeyboardVisible=" + keyboardVisible + ";"
                                + "window.dispatchEvent(new CustomEvent('fenvelio-keyboard',"
                                + "{detail:{visible:window.fenvelioKeyboardVisible}}))",
                        null);
            }
        });
    }

    /**
     * Releases what the activity owns: the pending file callback and web permission are answered,
     * the interface is removed before the view is destroyed, the network and image executors are
     * interrupted, and the disk queue is left to drain.
     */
    @Override
    protected void onDestroy() {
        PermissionDiagnostics.record(this, "activity.destroy");
        stopAudio();
        if (fileChooser != null) fileChooser.onReceiveValue(null);
        if (proximity != null) proximity.close();
        if (audioRoute != null) audioRoute.close();
        if (pendingWebPermission != null) pendingWebPermission.deny();
        if (web != null) {
            web.removeJavascriptInterface("FenveLioNative");
            web.destroy();
        }
        network.shutdownNow();
        transfers.shutdownNow();
        deadlines.shutdownNow();
        images.shutdownNow();
        // shutdown rather than shutdownNow, so queued saves and report writes still run.
        disk.shutdown();
        if (current.get() == this) current.clear();
        super.onDestroy();
    }

    /**
     * Lets notification code end a call by sending the page a hangup event.
     */
    static void endFromNotification() {
        MainActivity activity = current.get();
        if (activity != null) activity.sendEvent("hangup");
    }

    static void permissionsChanged() {
        MainActivity activity = current.get();
        if (activity != null) activity.sendEvent("permissions");
    }

    /**
     * One-way event to the page, posted to the UI thread from any caller; the name is JSON-quoted,
     * so it lands in the script as a string literal.
     */
    private void sendEvent(String name) {
        if (web == null) return;
        runOnUiThread(() -> {
            if (!isDestroyed()) {
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('fenvelio-native',"
                        + "{detail:" + JSONObject.quote(name) + "}))", null);
            }
        });
    }

    /**
     * Replies go back through window.__fenvelioReply. The guard skips them silently while the page
     * has not defined it yet.
     */
    private void resolve(String id, Object data, String error) {
        // Builds {id, data, error}; null data becomes JSON null, and the error key appears only
        // when an error is given. If the JSON cannot be built, no reply is sent at all.
        JSONObject result = new JSONObject();
        try {
            result.put("id", id);
            result.put("data", data == null ? JSONObject.NULL : data);
            if (error != null) result.put("error", error);
        } catch (JSONException ignored) {
            return;
        }
        // The reply object is written into the script as its JSON text, which JavaScript reads as
        // an object literal.
        String script = "window.__fenvelioReply && window.__fenvelioReply(" + result + ")";
        // Safe to call from any thread: the script runs on the UI thread and is dropped once the
        // activity is destroyed.
        runOnUiThread(() -> {
            if (!isDestroyed()) web.evaluateJavascript(script, null);
        });
    }

    /**
     * Turns timeouts and unknown hosts into fixed user messages; any other exception passes on its
     * own message, with a generic fallback when that message is null.
     */
    private String safeError(Exception error) {
        if (error instanceof SocketTimeoutException) {
            return "Сервер не ответил вовремя. Проверьте интернет.";
        }
        if (error instanceof UnknownHostException) {
            return "Нет соединения с сервером. Проверьте интернет.";
        }
        return error.getMessage() == null
                ? "Не удалось выполнить действие." : error.getMessage();
    }

    /**
     * Opens a settings screen for this package and replies true once the screen has launched; the
     * diagnostics record tells the full-screen-intent screen apart from the app details screen.
     */
    private void openSettings(String id, String action) {
        PermissionDiagnostics.record(this,
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT.equals(action)
                        ? "settings.full-screen.open" : "settings.application.open");
        try {
            startActivity(new Intent(action, Uri.parse("package:" + getPackageName())));
            resolve(id, true, null);
        } catch (ActivityNotFoundException error) {
            resolve(id, null, "Откройте настройки Android → Приложения → FenveLio.");
        }
    }

    /**
     * Shares the one-picker-at-a-time rule with the web file chooser and chooseFile; the id is
     * held until onActivityResult with code 204 writes the report.
     */
    private void savePermissionReport(String id) {
        if (permissionReportId != null || pendingFile != null || fileChooser != null) {
            resolve(id, null, "Сначала завершите выбор файла.");
            return;
        }
        permissionReportId = id;
        // The suggested file name includes the app version and the current time in milliseconds,
        // so successive reports get different names.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE,
                        "FenveLio-permissions-" + BuildConfig.VERSION_NAME + "-"
                                + System.currentTimeMillis() + ".txt");
        try {
            startActivityForResult(intent, 204);
        } catch (ActivityNotFoundException error) {
            permissionReportId = null;
            resolve(id, null, "На телефоне не найден выбор файла для сохранения.");
        }
    }

    /**
     * Paints the root, the WebView and both system bars with the theme background, then switches
     * the bar icons to dark for the light theme so they stay legible.
     */
    private void applyTheme(boolean light) {
        int background = light ? Color.rgb(246, 244, 252) : Color.rgb(12, 18, 29);
        root.setBackgroundColor(background);
        web.setBackgroundColor(background);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            // The mask covers both light flags, so passing 0 clears them for the dark theme.
            if (controller != null) controller.setSystemBarsAppearance(light
                    ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            // On older APIs only the two light flags are toggled; other visibility flags are kept.
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(light
                    ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : flags & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
        }
    }

    /**
     * Builds a request to the API server. Paths must be under /v1/chat/ with no "..", backslash or
     * fragment and at most 1500 characters, and only GET, POST and PUT are allowed. Redirects are
     * not followed, so a 3xx reaches readReply as it is. An empty token sends no token header; any
     * other token must be 64 hex characters.
     */
    private HttpURLConnection connection(String path, String method, String token)
            throws Exception {
        if (!path.startsWith("/v1/chat/") || path.contains("..") || path.contains("\\")
                || path.contains("#") || path.length() > 1500) {
            throw new IOException("Недопустимый адрес запроса.");
        }
        if (!method.equals("GET") && !method.equals("POST") && !method.equals("PUT")) {
            throw new IOException("Недопустимый запрос.");
        }
        HttpURLConnection result = (HttpURLConnection)
                new URL(SERVER + path).openConnection();
        result.setInstanceFollowRedirects(false);
        result.setConnectTimeout(12000);
        result.setReadTimeout(20000);
        result.setRequestMethod(method);
        if (!token.isEmpty()) {
            if (!token.matches("[a-fA-F0-9]{64}")) {
                throw new IOException("Некорректный профиль.");
            }
            result.setRequestProperty("X-FenveLio-Token", token);
        }
        result.setRequestProperty("Accept", "application/json");
        return result;
    }

    /**
     * Runs a request described by the page: path, verb (default GET), token, an optional
     * registration header and an optional JSON body of up to 192 KiB. The reply's Date header and
     * the local start and end times go to ServerClock, and the result carries status, body text
     * and the corrected server time.
     */
    private JSONObject http(JSONObject request) throws Exception {
        long requestStarted = SystemClock.elapsedRealtime();
        HttpURLConnection connection = connection(request.getString("path"),
                request.optString("verb", "GET"), request.optString("token"));
        try {
            if (request.has("registration")) {
                String registration = request.getString("registration");
                if (!registration.matches("[0-9a-fA-F]{64}")) {
                    throw new IOException("Некорректный запрос регистрации.");
                }
                connection.setRequestProperty("X-FenveLio-Registration", registration);
            }
            if (request.has("body") && !request.isNull("body")) {
                // body may be any JSON value; its toString form is sent, so an object or array
                // goes out as JSON text.
                byte[] body = request.get("body").toString().getBytes(StandardCharsets.UTF_8);
                if (body.length > 192 * 1024) throw new IOException("Слишком большой запрос.");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // Fixed-length mode declares the exact byte count up front, so the connection does
                // not have to buffer the whole body.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            // Completes the exchange before the Date header is read and before the end time is
            // taken, so the clock sample covers the full round trip.
            connection.getResponseCode();
            ServerClock.observe(this, connection.getDate(),
                    requestStarted, SystemClock.elapsedRealtime());
            JSONObject result = readReply(connection);
            result.put("serverTimeMs", ServerClock.now(this));
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Looks for the photo bytes in this order: a local outgoing file by localId, a sent outgoing
     * file by fileId, then the download cache, fetching into the cache when the file is absent.
     * Returns a JPEG data URL with a longest side of at most 640 px, or 2048 px when full is set.
     */
    private String imagePreview(JSONObject request) throws Exception {
        String token = request.getString("token");
        boolean full = request.optBoolean("full");
        if (request.has("localId")) {
            return decodePreview(() -> OutgoingFiles.open(this,
                    request.getString("localId"), token), full);
        }
        String fileId = request.getString("fileId");
        if (!fileId.matches("[a-f0-9]{32}")) throw new IOException("Invalid photo");
        File outgoing = OutgoingFiles.sentFile(this, fileId, token);
        if (outgoing != null) {
            return decodePreview(() -> new FileInputStream(outgoing), full);
        }
        File cacheRoot = new File(getCacheDir(), "chat-photos");
        if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
            throw new IOException("Photo cache unavailable");
        }
        // The cache name is the SHA-256 of token plus fileId, so the same file fetched under
        // different tokens is cached separately, and names stay fixed-length hex.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String name = TransferIO.hex(digest.digest((token + fileId)
                .getBytes(StandardCharsets.UTF_8)));
        File cached = new File(cacheRoot, name);
        // Requests for the same cached photo are handled one at a time.
        synchronized (photoLocks[(name.hashCode() & 0x7fffffff) % photoLocks.length]) {
            if (!cached.isFile()) {
                // Downloads into a .partial temp file first, so a failed or cut-off transfer never
                // leaves a truncated file under the cache name.
                File temporary = File.createTempFile("photo-", ".partial", cacheRoot);
                HttpURLConnection connection = connection(
                        "/v1/chat/files/" + fileId, "GET", token);
                connection.setReadTimeout(60_000);
                // Hard 15-minute cap: disconnecting from the scheduler thread makes a stuck
                // transfer fail.
                ScheduledFuture<?> deadline = deadlines.schedule(connection::disconnect,
                        15, TimeUnit.MINUTES);
                try {
                    if (connection.getResponseCode() != 200) {
                        throw new IOException("Photo unavailable");
                    }
                    long copied;
                    try (InputStream input = connection.getInputStream();
                            OutputStream output = new FileOutputStream(temporary)) {
                        copied = TransferIO.copy(input, output, FILE_LIMIT, null);
                        // Rejects an empty body, and a body whose length differs from
                        // Content-Length when the server sent one; a length of -1 means unknown
                        // and skips that check.
                        if (copied == 0
                                || (connection.getContentLengthLong() >= 0
                                && copied != connection.getContentLengthLong())) {
                            throw new IOException("Incomplete photo");
                        }
                    }
                    // Eviction and the move into place happen under one lock, so only one thread
                    // trims and inserts at a time.
                    synchronized (images) {
                        // Partial downloads are left out of both the size total and deletion.
                        File[] previews = cacheRoot.listFiles((ignored, child) ->
                                !child.endsWith(".partial"));
                        if (previews != null) {
                            // Oldest first by modification time, which every cache hit refreshes,
                            // so least recently used photos are deleted until the total plus the
                            // new file fits in 512 MiB. With 510 MiB used and a 5 MiB new file,
                            // old entries go until at most 507 MiB remains.
                            Arrays.sort(previews, Comparator.comparingLong(File::lastModified));
                            long used = 0;
                            for (File entry : previews) used += entry.length();
                            long limit = 512L * 1024 * 1024;
                            for (File entry : previews) {
                                if (used + temporary.length() <= limit) break;
                                used -= entry.length();
                                Files.deleteIfExists(entry.toPath());
                            }
                        }
                        // REPLACE_EXISTING overwrites any file already at the cache name.
                        Files.move(temporary.toPath(), cached.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                } finally {
                    deadline.cancel(false);
                    connection.disconnect();
                    // After a successful move the temp path no longer exists, so this only removes
                    // leftovers after a failure.
                    temporary.delete();
                }
            }
            // Touching the file marks it as recently used for eviction.
            cached.setLastModified(System.currentTimeMillis());
            return decodePreview(() -> new FileInputStream(cached), full);
        }
    }

    /**
     * Makes three passes over the source: bounds only, a downsampled decode, and an Exif read for
     * orientation. The result is re-encoded as JPEG at quality 86 and returned as a base64 data
     * URL.
     */
    private String decodePreview(PhotoSource source, boolean full) throws Exception {
        BitmapFactory.Options span = new BitmapFactory.Options();
        span.inJustDecodeBounds = true;
        try (InputStream input = source.open()) {
            BitmapFactory.decodeStream(input, null, span);
        }
        // Rejects input the decoder could not read (width or height below 1) and anything over
        // 30,000 px per side, before any pixels are allocated.
        if (span.outWidth < 1 || span.outHeight < 1
                || span.outWidth > 30_000 || span.outHeight > 30_000) {
            throw new IOException("Unsupported photo");
        }
        int target = full ? 2048 : 640;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Power-of-two sample size, doubled until the longer side fits the target. For 4000x3000
        // with target 640: 4000, 2000, 1000, then 500, so inSampleSize is 8.
        while (Math.max(span.outWidth, span.outHeight)
                / options.inSampleSize > target) options.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream input = source.open()) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) throw new IOException("Unsupported photo");
        try (InputStream input = source.open()) {
            int orientation = new ExifInterface(input)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            // Each Exif orientation maps to the matrix that makes the stored pixels upright;
            // transpose and transverse combine a rotation with a mirror. Normal and unlisted
            // values leave the identity matrix, so no copy is made.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
                case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
                case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(270);
                    matrix.postScale(-1, 1);
                }
            }
            if (!matrix.isIdentity()) {
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may return the same bitmap, so the old one is recycled only when a
                // new one was made.
                if (oriented != bitmap) bitmap.recycle();
                bitmap = oriented;
            }
        } catch (IOException ignored) {
            // Unreadable Exif data leaves the photo unrotated.
        }
        // The bitmap is recycled after encoding whether or not compress succeeds.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 86, output);
            return "data:image/jpeg;base64," + Base64.encodeToString(
                    output.toByteArray(), Base64.NO_WRAP);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * For status 400 and above the body is read from the error stream, so failure text still
     * reaches the page; a missing stream gives an empty body. A body over 12 MiB fails the call.
     */
    private JSONObject readReply(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        InputStream input = status >= 400 ? connection.getErrorStream()
                : connection.getInputStream();
        byte[] body = input == null ? new byte[0] : bounded(input, 12 * 1024 * 1024);
        JSONObject result = new JSONObject();
        result.put("status", status);
        result.put("body", new String(body, StandardCharsets.UTF_8));
        return result;
    }

    /**
     * Reads input to the end and closes it; any read that would push the total past limit throws
     * before its bytes are stored.
     */
    private static byte[] bounded(InputStream input, int limit) throws IOException {
        try (InputStream stream = input;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = stream.read(buffer)) != -1) {
                if (output.size() + length > limit) {
                    throw new IOException("Файл или ответ сервера слишком большой.");
                }
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }

    /**
     * Opens the system picker for an upload selection (code 202) or a save-as target for a
     * download (203). Only one picker may be open at a time, and the request and its id wait in
     * pendingFile until onActivityResult. upload-select requires a 32-character lowercase hex
     * contact, and download requires a fileId of the same form.
     */
    private void chooseFile(String id, JSONObject request) {
        if (pendingFile != null || fileChooser != null || permissionReportId != null) {
            resolve(id, null, "Сначала завершите выбор файла.");
            return;
        }
        boolean selectUpload = request.optString("method").equals("upload-select");
        if (!request.optString(selectUpload ? "contact" : "fileId")
                .matches("[0-9a-f]{32}")) {
            resolve(id, null, "Некорректный файл или контакт.");
            return;
        }
        pendingFile = request;
        pendingFileId = id;
        // Default intent: open-document for uploads and create-document for downloads; the gallery
        // case replaces it below.
        Intent intent = new Intent(selectUpload
                ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream");
        if (selectUpload) {
            // source chooses the gallery (the default, with multi-select), audio, or any type.
            String source = request.optString("source", "gallery");
            if (source.equals("gallery")) {
                intent = galleryIntent(false);
                if (Build.VERSION.SDK_INT >= 33) {
                    // The photo picker limit is the smaller of 10 and the platform maximum, in
                    // line with the 10-item check when results return.
                    intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                            Math.min(10, MediaStore.getPickImagesMaxLimit()));
                } else {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
            } else {
                intent.setType(source.equals("audio") ? "audio/*" : "*/*");
            }
        } else {
            // The suggested name goes through safeName, with a fallback when none is given.
            intent.putExtra(Intent.EXTRA_TITLE, safeName(request.optString("name", "attachment")));
        }
        int requestCode = selectUpload ? 202 : 203;
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ignored) {
            pendingFile = null;
            pendingFileId = null;
            resolve(id, null, "На телефоне не найден выбор файлов.");
        }
    }

    /**
     * API 33+ uses the system photo picker, limited to images when imagesOnly is set; earlier
     * versions use open-document with images only, or images plus videos.
     */
    private Intent galleryIntent(boolean imagesOnly) {
        if (Build.VERSION.SDK_INT >= 33) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (imagesOnly) intent.setType("image/*");
            return intent;
        }
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(imagesOnly ? "image/*" : "*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, imagesOnly
                        ? new String[]{"image/*"}
                        : new String[]{"image/*", "video/*"});
    }

    /**
     * A result counts only when it is RESULT_OK with data, and only content: URIs are kept;
     * anything else becomes null and is handled as a cancel. The branches then follow the request
     * code: 204 report, 201 web file input, 202 upload selection, 203 download target.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = (result == RESULT_OK && data != null) ? data.getData() : null;
        if (uri != null && !"content".equals(uri.getScheme())) uri = null;
        if (request == 204) {
            String id = permissionReportId;
            permissionReportId = null;
            // Without a saved id there is nothing to answer, so the result is dropped.
            if (id == null) return;
            if (uri == null) {
                // A cancelled save replies false rather than an error.
                resolve(id, false, null);
                return;
            }
            Uri document = uri;
            // The report is written on the disk thread; mode "wt" truncates whatever the chosen
            // document held before.
            disk.execute(() -> {
                try (OutputStream output = getContentResolver()
                        .openOutputStream(document, "wt")) {
                    if (output == null) throw new IOException("Cannot write report");
                    output.write(PermissionDiagnostics.report(this)
                            .getBytes(StandardCharsets.UTF_8));
                    resolve(id, true, null);
                } catch (Exception error) {
                    resolve(id, null, "Не удалось сохранить отчёт. Выберите другую папку.");
                }
            });
            return;
        }
        if (request == 201) {
            if (fileChooser != null) {
                fileChooser.onReceiveValue(uri == null ? null : new Uri[]{uri});
                fileChooser = null;
            }
            return;
        }
        // The saved request is taken and cleared before any early return, so a new picker can open
        // afterwards.
        if (request != 202 && request != 203) return;
        JSONObject target = pendingFile;
        String id = pendingFileId;
        pendingFile = null;
        pendingFileId = null;
        if (target == null) return;
        if (request == 202) {
            LinkedHashSet<Uri> uris = new LinkedHashSet<>();
            if (result == RESULT_OK && data != null) {
                // Multi-select returns ClipData, while a single pick may arrive only through
                // getData.
                if (data.getClipData() != null) {
                    for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                        uris.add(data.getClipData().getItemAt(index).getUri());
                    }
                } else if (uri != null) {
                    uris.add(uri);
                }
            }
            // A cancelled or empty selection replies JSON null, meaning nothing was chosen.
            if (uris.isEmpty()) { resolve(id, JSONObject.NULL, null); return; }
            // Also rejects clip items that are not content: URIs, because the earlier scheme check
            // covered only getData.
            if (uris.size() > 10 || uris.stream().anyMatch(item ->
                    item == null || !"content".equals(item.getScheme()))) {
                resolve(id, null, "Можно выбрать до 10 вложений за один раз.");
                return;
            }
            // Asks for confirmation before any file is copied; both Cancel and dismissing the
            // dialog reply null.
            new AlertDialog.Builder(this)
                    .setTitle(uris.size() == 1
                            ? "Отправить вложение?" : "Отправить вложения: " + uris.size() + "?")
                    .setMessage("Вложения сразу появятся в переписке и будут отправлены по очереди.")
                    .setPositiveButton("Отправить", (dialog, which) -> disk.execute(() -> {
                        // URIs are prepared in order on the disk thread; if one fails, those
                        // already prepared are discarded, so no partial batch remains, and the
                        // error is returned.
                        JSONArray prepared = new JSONArray();
                        try {
                            for (Uri item : uris) {
                                prepared.put(OutgoingFiles.select(this, item,
                                        target.getString("contact"), target.getString("token")));
                            }
                            resolve(id, prepared, null);
                        } catch (Exception error) {
                            for (int index = 0; index < prepared.length(); index++) {
                                try {
                                    OutgoingFiles.discard(this,
                                            prepared.getJSONObject(index).getString("localId"),
                                            target.getString("token"));
                                } catch (Exception ignored) {
                                }
                            }
                            resolve(id, null, safeError(error));
                        }
                    }))
                    .setNegativeButton("Отмена", (dialog, which) ->
                            resolve(id, JSONObject.NULL, null))
                    .setOnCancelListener(dialog -> resolve(id, JSONObject.NULL, null))
                    .show();
            return;
        }
        // A download needs a save target; without one it is treated as cancelled.
        if (uri == null) { resolve(id, JSONObject.NULL, null); return; }
        Uri destination = uri;
        // Runs on the transfer pool and replies true once the file is written.
        transfers.execute(() -> {
            try {
                resolve(id, download(target, destination), null);
            } catch (Exception error) {
                resolve(id, null, safeError(error));
            }
        });
    }

    /**
     * Replaces control and format characters and characters not allowed in file names with
     * underscores, falls back to a default when the result is blank, and cuts it to 180
     * characters; for example a/b:c.txt becomes a_b_c.txt.
     */
    private String safeName(String value) {
        String cleaned = value.replaceAll("[\\p{Cntrl}\\p{Cf}/\\\\<>:\"|?*]", "_").trim();
        if (cleaned.isEmpty()) cleaned = "attachment";
        return cleaned.substring(0, Math.min(180, cleaned.length()));
    }

    /**
     * Sends a prepared attachment. It checks that the stored grant names the same contact, streams
     * the cached copy at its exact length, and on status 200 records the server's attachment id,
     * so imagePreview can later find the sent file locally. Non-200 replies go back to the page
     * unchanged.
     */
    private JSONObject upload(JSONObject request) throws Exception {
        String localId = request.getString("localId");
        String token = request.getString("token");
        String contact = request.getString("contact");
        JSONObject grant = OutgoingFiles.get(this, localId, token);
        if (!contact.equals(grant.getString("contact"))) {
            throw new IOException("Неверный получатель вложения.");
        }
        File source = OutgoingFiles.cached(this, localId, token);
        HttpURLConnection connection = connection("/v1/chat/contacts/" + contact
                        + "/files?name=" + URLEncoder.encode(grant.getString("name"), "UTF-8")
                        + "&clientId=" + localId,
                "POST", token);
        connection.setReadTimeout(60_000);
        ScheduledFuture<?> deadline = deadlines.schedule(connection::disconnect,
                15, TimeUnit.MINUTES);
        try {
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setDoOutput(true);
            // Declared length comes from the cached file, and the copy is capped at FILE_LIMIT.
            connection.setFixedLengthStreamingMode(source.length());
            try (InputStream input = new FileInputStream(source);
                    OutputStream output = connection.getOutputStream()) {
                TransferIO.copy(input, output, FILE_LIMIT, null);
            }
            JSONObject result = readReply(connection);
            if (result.getInt("status") == 200) {
                JSONObject attachment = new JSONObject(result.getString("body"))
                        .getJSONObject("attachment");
                OutgoingFiles.sent(this, localId, token, attachment.getString("id"));
            }
            return result;
        } finally {
            deadline.cancel(false);
            connection.disconnect();
        }
    }

    /**
     * Downloads into a temp file while hashing, checks that the byte count equals the declared
     * size and that the SHA-256 matches, and only then copies into the user's document, so a
     * corrupt transfer never reaches the chosen file. Sizes below 1 or above the limit are refused
     * before connecting.
     */
    private boolean download(JSONObject request, Uri uri) throws Exception {
        long expected = request.getLong("size");
        if (expected < 1 || expected > FILE_LIMIT) {
            throw new IOException("Максимальный размер файла — 200 МБ.");
        }
        HttpURLConnection connection = connection("/v1/chat/files/"
                        + request.getString("fileId"), "GET", request.getString("token"));
        connection.setReadTimeout(60_000);
        ScheduledFuture<?> deadline = deadlines.schedule(connection::disconnect,
                15, TimeUnit.MINUTES);
        File staged = File.createTempFile("attachment-", ".partial", getCacheDir());
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Файл недоступен. Попробуйте позже.");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long length;
            try (InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(staged)) {
                // The copy limit is the expected size, and the digest takes in the bytes as they
                // are copied.
                length = TransferIO.copy(input, output, expected, digest);
            }
            if (length != expected || !TransferIO.hex(digest.digest())
                    .equalsIgnoreCase(request.getString("sha256"))) {
                throw new IOException(
                        "Файл повреждён при передаче. Повторите скачивание.");
            }
            try (InputStream input = new FileInputStream(staged);
                    OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) throw new IOException("Не удалось сохранить файл.");
                TransferIO.copy(input, output, FILE_LIMIT, null);
            }
            return true;
        } finally {
            deadline.cancel(false);
            connection.disconnect();
            // The staged copy is deleted on every path, success or failure.
            staged.delete();
        }
    }

    /**
     * Entry point for the page. WebView calls interface methods on its own background thread, so
     * each method is handed to the UI thread or an executor and answers later through resolve.
     */
    private final class Bridge {
        @JavascriptInterface
        public void request(String id, String raw) {
            // An invalid id (not 1 to 12 digits) or a payload over 14 MiB is dropped with no
            // reply, since a reply needs a usable id.
            if (id == null || !id.matches("[0-9]{1,12}")
                    || raw == null || raw.length() > 14 * 1024 * 1024) {
                return;
            }
            try {
                JSONObject json = new JSONObject(raw);
                String method = json.getString("method");
                // Routing: UI, permission and activity calls run on the UI thread; storage and
                // diagnostics on disk; server and notification calls on network; previews on
                // images; uploads and picked downloads on transfers.
                switch (method) {
                    case "prepare" -> runOnUiThread(() ->
                            prepare(id, json.optBoolean("video")));
                    // On failure, call audio is torn down, so a half-finished setup does not
                    // remain.
                    case "call" -> runOnUiThread(() -> {
                        try {
                            if (json.optBoolean("active")) startAudio();
                            else stopAudio();
                            resolve(id, true, null);
                        } catch (Exception error) {
                            stopAudio();
                            resolve(id, null, "Не удалось включить фоновое сопровождение звонка.");
                        }
                    });
                    case "speaker" -> runOnUiThread(() -> {
                        try {
                            speaker(json.optBoolean("enabled"));
                            resolve(id, audioRoute.status(), null);
                        } catch (Exception error) {
                            resolve(id, null, "Не удалось переключить звук.");
                        }
                    });
                    case "audio-route" -> runOnUiThread(() -> {
                        try {
                            resolve(id, audioRoute.status(), null);
                        } catch (Exception error) {
                            resolve(id, null, "Не удалось проверить устройство звука.");
                        }
                    });
                    case "proximity" -> runOnUiThread(() -> {
                        try {
                            audioRoute.refresh();
                            // Proximity treats the call as video when either the video or the
                            // screen flag is set.
                            proximity.state(json.optBoolean("enabled"),
                                    json.optBoolean("video") || json.optBoolean("screen"));
                            resolve(id, proximity.status(), null);
                        } catch (Exception error) {
                            resolve(id, null, "Не удалось проверить датчик приближения.");
                        }
                    });
                    case "notification-preference" -> disk.execute(() -> {
                        try {
                            // The value may be any JSON type and is passed to storage as it is.
                            storage.changeNotificationSetting(
                                    json.getString("key"), json.get("value"));
                            PermissionDiagnostics.record(MainActivity.this,
                                    "user.notification-preference");
                            resolve(id, true, null);
                        } catch (Exception error) {
                            resolve(id, null, safeError(error));
                        }
                    });
                    case "notification-permission" -> runOnUiThread(() -> {
                        // Asks only on API 33+, only when the permission is not yet granted and no
                        // other permission dialog is waiting; otherwise it refreshes push and
                        // replies true at once.
                        if (Build.VERSION.SDK_INT >= 33
                                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (notificationPermissionId != null || prepareId != null
                                    || pendingWebPermission != null
                                    || startupPermissionsId != null) {
                                resolve(id, null, "Дождитесь ответа на запрос разрешения.");
                                return;
                            }
                            notificationPermissionId = id;
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 103);
                            return;
                        }
                        PushManager.refresh(MainActivity.this);
                        resolve(id, true, null);
                    });
                    case "permissions-status" -> runOnUiThread(
                            () -> resolvePermissions(id));
                    case "permissions-startup" -> runOnUiThread(
                            () -> requestStartupPermissions(id,
                                    json.optBoolean("notifications", true)));
                    case "permissions-settings" -> runOnUiThread(() ->
                            openSettings(id, Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
                    // Battery settings open the same app details screen.
                    case "battery-settings" -> runOnUiThread(() ->
                            openSettings(id, Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
                    // The full-screen intent settings screen exists from API 34; older versions
                    // fall back to app details.
                    case "fullscreen-settings" -> runOnUiThread(() -> openSettings(id,
                            Build.VERSION.SDK_INT >= 34
                                    ? Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
                                    : Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
                    case "permission-report" -> runOnUiThread(
                            () -> savePermissionReport(id));
                    case "permission-incident" -> disk.execute(() -> {
                        PermissionDiagnostics.record(MainActivity.this,
                                "user.permission-reset");
                        resolve(id, true, null);
                    });
                    case "notification-settings" -> runOnUiThread(() -> {
                        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                        resolve(id, true, null);
                    });
                    // Opens the system page for the channel currently chosen for calls or knocks,
                    // which NotificationPreferences derives from the saved state.
                    case "call-channel-settings", "knock-channel-settings" -> runOnUiThread(() -> {
                        try {
                            JSONObject state = new JSONObject(storage.load());
                            String kind = json.getString("method")
                                    .equals("knock-channel-settings") ? "knocks" : "calls";
                            startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                                    .putExtra(Settings.EXTRA_CHANNEL_ID,
                                            NotificationPreferences.channel(kind,
                                                    NotificationPreferences.mode(state, kind))));
                            resolve(id, true, null);
                        } catch (Exception error) {
                            resolve(id, null, "Не удалось открыть настройки уведомлений.");
                        }
                    });
                    case "notification-status" -> runOnUiThread(() -> {
                        try {
                            resolve(id, PushManager.status(MainActivity.this), null);
                        } catch (Exception error) {
                            resolve(id, null, "Не удалось прочитать настройки.");
                        }
                    });
                    case "notification-register" -> runOnUiThread(() -> {
                        PushManager.refresh(MainActivity.this);
                        resolve(id, true, null);
                    });
                    case "notification-chat" -> runOnUiThread(() -> {
                        // Empty ids clear the tracked chat; opening a chat while visible also
                        // removes its message notification (tag message:<contact>, id 61).
                        chatProfile = json.optString("profileId");
                        chatContact = json.optString("contactId");
                        if (!chatContact.isEmpty() && isVisible()) {
                            getSystemService(NotificationManager.class)
                                    .cancel("message:" + chatContact, 61);
                        }
                        resolve(id, true, null);
                    });
                    case "notification-ringing" -> network.execute(() -> {
                        try {
                            PushManager.remember(MainActivity.this,
                                    json.getJSONObject("call"), json.getString("profileId"));
                            resolve(id, true, null);
                        } catch (Exception error) {
                            resolve(id, null, "Не удалось показать входящий звонок.");
                        }
                    });
                    case "notification-knock" -> network.execute(() -> {
                        try {
                            PushManager.polledKnock(MainActivity.this,
                                    json.getJSONObject("knock"), json.getString("profileId"));
                            resolve(id, true, null);
                        } catch (Exception error) {
                            resolve(id, null,
                                    "Не удалось показать стук. Повторим при следующем подключении.");
                        }
                    });
                    case "notification-test" -> network.execute(() -> {
                        try {
                            resolve(id, PushManager.test(MainActivity.this,
                                    json.optString("kind", "messages")), null);
                        } catch (Exception error) {
                            resolve(id, null, "Не удалось проверить уведомление. Откройте его настройки Android.");
                        }
                    });
                    case "notification-dismiss" -> runOnUiThread(() -> {
                        PushManager.dismiss(MainActivity.this, json.optString("callId"));
                        resolve(id, true, null);
                    });
                    // Reports which notification started or re-entered the activity. An intentId
                    // is assigned on the first call, so the page can acknowledge this exact
                    // intent, and later calls return the same id until notification-ack resets the
                    // action. Any other intent yields an empty object.
                    case "notification-open" -> runOnUiThread(() -> {
                        JSONObject result = new JSONObject();
                        Intent intent = getIntent();
                        try {
                            if (intent != null && ("open-notification".equals(intent.getAction())
                                    || "answer-notification".equals(intent.getAction()))) {
                                if (!intent.hasExtra("intentId")) {
                                    intent.putExtra("intentId", UUID.randomUUID().toString());
                                }
                                result.put("intentId", intent.getStringExtra("intentId"));
                                result.put("answer", "answer-notification".equals(intent.getAction()));
                                result.put("callId", intent.getStringExtra("callId"));
                                result.put("contactId", intent.getStringExtra("contactId"));
                                result.put("profileId", intent.getStringExtra("profileId"));
                            }
                            resolve(id, result, null);
                        } catch (JSONException error) {
                            resolve(id, null, "Не удалось открыть уведомление.");
                        }
                    });
                    // Acts only when the acknowledgement carries the matching intentId: the call
                    // notification (tag call:<callId>, id 60) is removed and the action reset, so
                    // the intent is not reported again.
                    case "notification-ack" -> runOnUiThread(() -> {
                        Intent intent = getIntent();
                        if (intent != null && json.optString("intentId")
                                .equals(intent.getStringExtra("intentId"))) {
                            getSystemService(NotificationManager.class)
                                    .cancel("call:" + intent.getStringExtra("callId"), 60);
                            intent.setAction(Intent.ACTION_MAIN);
                        }
                        resolve(id, true, null);
                    });
                    case "notification-reset" -> runOnUiThread(() -> {
                        PushManager.signedOut(MainActivity.this);
                        if (getIntent() != null) getIntent().setAction(Intent.ACTION_MAIN);
                        resolve(id, true, null);
                    });
                    case "load" -> disk.execute(() -> {
                        try {
                            resolve(id, new JSONObject(storage.load()), null);
                        } catch (Exception error) {
                            resolve(id, null, safeError(error));
                        }
                    });
                    case "save" -> disk.execute(() -> {
                        try {
                            storage.saveAppState(json.getJSONObject("data"));
                            resolve(id, true, null);
                        } catch (Exception error) {
                            resolve(id, null, safeError(error));
                        }
                    });
                    case "http" -> network.execute(() -> {
                        try {
                            resolve(id, http(json), null);
                        } catch (Exception error) {
                            resolve(id, null, safeError(error));
                        }
                    });
                    case "image" -> images.execute(() -> {
                        try {
                            resolve(id, imagePreview(json), null);
                        } catch (Exception error) {
                            resolve(id, null, "Не удалось загрузить фото.");
                        }
                    });
                    // Both open a picker through chooseFile; the selection or the transfer
                    // continues in onActivityResult.
                    case "download", "upload-select" -> runOnUiThread(
                            () -> chooseFile(id, json));
                    case "clipboard" -> runOnUiThread(() -> {
                        // Copies at most the first 2000 characters of the text.
                        getSystemService(ClipboardManager.class).setPrimaryClip(
                                ClipData.newPlainText("FenveLio", json.optString("text")
                                        .substring(0, Math.min(2000, json.optString("text").length()))));
                        resolve(id, true, null);
                    });
                    case "theme" -> runOnUiThread(() -> {
                        applyTheme(json.optBoolean("light"));
                        resolve(id, true, null);
                    });
                    // Replies before reloading, because the reloaded page would not receive the
                    // answer.
                    case "reload" -> runOnUiThread(() -> {
                        resolve(id, true, null);
                        web.reload();
                    });
                    case "upload-send" -> transfers.execute(() -> {
                        try {
                            resolve(id, upload(json), null);
                        } catch (Exception error) {
                            resolve(id, null, safeError(error));
                        }
                    });
                    // A failed discard replies false instead of an error.
                    case "upload-discard" -> disk.execute(() -> {
                        try {
                            OutgoingFiles.discard(MainActivity.this,
                                    json.getString("localId"), json.getString("token"));
                            resolve(id, true, null);
                        } catch (Exception error) {
                            resolve(id, false, null);
                        }
                    });
                    // Unknown methods get an error reply.
                    default -> resolve(id, null, "Неизвестное действие.");
                }
            } catch (Exception error) {
                // Malformed JSON, or a missing method field, ends here with a generic error.
                resolve(id, null, "Некорректный запрос.");
            }
        }
    }
}
