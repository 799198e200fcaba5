/*
 * Plays the page against a launched activity. Bridge calls go out through call() when the answer
 * is immediate, or through ask() and reply() when the answer waits on a dialog or picker. The test
 * stands in for Android by answering each intent the activity started for a result: answer()
 * handles permission dialogs and onActivityResult handles pickers. Request codes tie each answer
 * to its intent: 101 to 104 for permission dialogs, 201 for the page's file chooser and 204 for
 * the report document. Later steps in a test rely on state left by earlier ones, such as a granted
 * permission or a pending request.
 */
package ru.fenvelio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import ru.fenvelio.host.Page;

/** Permissions, settings screens, diagnostics, the page file chooser and the window. */
public class WindowTest extends AppCase {
    @Test
    public void permissionsAreAskedOnlyForWhatIsMissing() throws Exception {
        // The microphone is already granted, so the prepare call below asks only for camera and
        // notifications.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        // Left pending until the dialog is answered; a second prepare made meanwhile gets the
        // waiting error.
        String request50 = ask("{\"method\":\"prepare\",\"video\":true}");
        assertEquals("Дождитесь ответа на запрос разрешения.", call("{\"method\":\"prepare\"}").getString("error"));
        // Both asked permissions are denied, one -1 (PackageManager.PERMISSION_DENIED) per name,
        // in order.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS}, answer(102, -1, -1));
        assertEquals(0, reply(request50).getJSONObject("data").length());
        assertEquals("{\"microphone\":true,\"camera\":false,\"notifications\":true}",
                call("{\"method\":\"permissions-status\"}").getJSONObject("data").toString());

        // The startup check opens its own dialog with code 104. Denying it leaves camera false,
        // and the page is sent a permissions event.
        String request51 = ask("{\"method\":\"permissions-startup\"}");
        answer(104, -1, -1);
        assertFalse(reply(request51).getJSONObject("data").getBoolean("camera"));
        assertTrue(sent("permissions"));
        // Asked again, the startup check replies at once and starts no further dialog.
        String request52 = ask("{\"method\":\"permissions-startup\"}");
        assertTrue(reply(request52).getJSONObject("data").getBoolean("microphone"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        String request53 = ask("{\"method\":\"notification-permission\"}");
        // Granted before the answer arrives, so the result 0 (PERMISSION_GRANTED) agrees with what
        // the app then finds.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer(103, 0);
        assertTrue(reply(request53).getJSONObject("data").has("registered"));

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The page's own origin asks for both audio and video capture.
        Asked page = new Asked("https://micbutton.local/", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(page);
        // One denied result, so the grant holds only audio capture, whose permission the app
        // already has.
        answer(101, -1);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, page.granted);
        // A request from any other origin is denied.
        Asked other = new Asked("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
        // Once the activity is paused, even the page's own origin is denied.
        controller.pause();
        Asked hidden = new Asked("https://micbutton.local", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(hidden);
        assertTrue(hidden.denied);
    }

    @Test
    public void settingsScreensOpenForThisApp() throws Exception {
        launch();
        // Saved state is created first and calls alert is set to silent, so the call channel
        // opened below is the silent one.
        call("{\"method\":\"save\",\"data\":{}}");
        call("{\"method\":\"notification-preference\",\"key\":\"callsAlert\",\"value\":\"silent\"}");
        // Each pair is a bridge method and the settings action it must start, checked below
        // against this package's details URI.
        String[][] screens = {{"permissions-settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"battery-settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"fullscreen-settings", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT}};
        for (String[] screen : screens) {
            assertEquals(true, call("{\"method\":\"" + screen[0] + "\"}").get("data"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen[1], started.getAction());
            assertEquals("package:ru.fenvelio.mobile", started.getDataString());
        }
        // Notification settings name the app through the EXTRA_APP_PACKAGE extra rather than a
        // package URI.
        assertEquals(true, call("{\"method\":\"notification-settings\"}").get("data"));
        assertEquals("ru.fenvelio.mobile", shadowOf(activity).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        call("{\"method\":\"call-channel-settings\"}");
        assertEquals("incoming-calls-v1-silent-v2", shadowOf(activity).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
        call("{\"method\":\"knock-channel-settings\"}");
        assertEquals("knocks-v1", shadowOf(activity).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // From here Robolectric fails any start whose intent no activity resolves, so each method
        // falls back to its error text.
        shadowOf(context).checkActivities(true);
        assertEquals("Откройте настройки Android → Приложения → FenveLio.", call("{\"method\":\"battery-settings\"}").getString("error"));
        assertEquals("Не удалось открыть настройки уведомлений.", call("{\"method\":\"knock-channel-settings\"}").getString("error"));
    }

    @Test
    public void permissionReportIsWrittenToThePickedDocument() throws Exception {
        launch();
        // Registers the test's Documents provider so the content URI returned by the picker below
        // can be written.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        // Marks an incident, which the report must list in its user-marked section.
        assertEquals(true, call("{\"method\":\"permission-incident\"}").get("data"));
        String request60 = ask("{\"method\":\"permission-report\"}");
        // A second report request while the picker is open is refused.
        assertEquals("Сначала завершите выбор файла.", call("{\"method\":\"permission-report\"}").getString("error"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(204, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        File document = Documents.file(context, "report.txt");
        activity.onActivityResult(204, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/report.txt")));
        assertEquals(true, reply(request60).get("data"));
        String report = new String(Files.readAllBytes(document.toPath()));
        assertTrue(report.contains("Version: 1.2.6 (code 16)"));
        assertTrue(report.contains("\"event\":\"user.permission-reset\""));
        // Only the text between the User-marked incidents and Events headings is checked for the
        // marked entry.
        assertTrue(report.split("User-marked incidents")[1].split("Events")[0].contains("\"marked\""));
        assertTrue(report.contains("\"event\":\"report.saved\""));

        String request61 = ask("{\"method\":\"permission-report\"}");
        // Cancelling the picker replies false to the pending request.
        activity.onActivityResult(204, Activity.RESULT_CANCELED, null);
        assertEquals(false, reply(request61).get("data"));
    }

    @Test
    public void pageFileInputGetsThePickedContentOnly() throws Exception {
        launch();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A one-slot array, because the lambda cannot assign a local variable.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        assertTrue(chrome.onShowFileChooser(web, callback, null));
        // A second chooser while the first is still open is refused with false.
        assertFalse(chrome.onShowFileChooser(web, value -> { }, null));
        assertEquals(201, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(201, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/a.jpg")));
        assertEquals("content://documents/a.jpg", picked[0][0].toString());
        assertTrue(chrome.onShowFileChooser(web, callback, null));
        // A file: URI is not passed on; the callback gets null instead.
        activity.onActivityResult(201, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///etc/passwd")));
        assertNull(picked[0]);
    }

    @Test
    public void windowFollowsThePage() throws Exception {
        launch();
        // 2100 characters go in and the clipboard gets 2000.
        call("{\"method\":\"clipboard\",\"text\":\"" + "x".repeat(2100) + "\"}");
        assertEquals(2000, context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().length());
        call("{\"method\":\"theme\",\"light\":true}");
        // The light theme colours both the WebView background and the status bar.
        assertEquals(Color.rgb(246, 244, 252), shadowOf(web).getBackgroundColor());
        assertEquals(Color.rgb(246, 244, 252), activity.getWindow().getStatusBarColor());
        call("{\"method\":\"theme\",\"light\":false}");
        assertEquals(Color.rgb(12, 18, 29), activity.getWindow().getNavigationBarColor());
        assertEquals(true, call("{\"method\":\"reload\"}").get("data"));
        assertEquals(1, shadowOf(web).getReloadInvocations());

        ((View) web.getParent()).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600)).setVisible(WindowInsets.Type.ime(), true).build());
        // With the keyboard shown as a 600-pixel bottom IME inset, back sends nothing to the page.
        activity.onBackPressed();
        assertFalse(sent("back"));
        ((View) web.getParent()).dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        // With the insets cleared, back reaches the page; the main looper is idled before the
        // check because the event may be posted to it.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(sent("back"));
        // A script naming fenvelio-keyboard was evaluated in the page during these inset changes.
        assertTrue(Page.scripts.stream().anyMatch(script -> script.contains("fenvelio-keyboard")));
        Page.scripts.clear();
        // Pausing and resuming send the page background and then resume.
        controller.pause();
        assertTrue(sent("background"));
        controller.resume();
        assertTrue(sent("resume"));
    }

    /** Answers the permission dialog that the activity opened with code, as Android returns its result; gives the names it asked. */
    private String[] answer(int code, int... results) {
        // The permission dialog is the next intent started for a result, and its request code must
        // match.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(code, dialog.requestCode);
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Feeds the names back with one result per name, in order, as Android's permission
        // activity returns them: 0 grants and -1 denies.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    /** A page's request for the camera or microphone, as WebView hands it to the app. */
    private static final class Asked extends PermissionRequest {
        private final String origin;
        private final String[] resources;
        /**
         * Set by grant; stays null when the request is never granted.
         */
        String[] granted;
        /**
         * Set by deny; stays false otherwise.
         */
        boolean denied;

        Asked(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] value) { granted = value; }
        @Override public void deny() { denied = true; }
    }
}
