/*
 * Robolectric checks of the app's start. Launching yields the application, a
 * notification-permissions file, the notification channels, the FenveLioNative bridge and the
 * page's URL. The WebView client then serves the page's assets and answers other requests with 403
 * or null. Profile state saved over the bridge stays encrypted on disk, while the knocks setting
 * follows notification-preference rather than saved data. Each test starts with launch() from
 * AppCase, and request() builds the bare WebResourceRequest the client is given.
 */
package ru.fenvelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class StartTest extends AppCase {
    @Test
    public void launcherStartsTheShellAndItsPage() throws Exception {
        launch();
        assertTrue(context instanceof FenveLioApplication);
        assertTrue(new String(Files.readAllBytes(new File(context.getFilesDir(), "notification-permissions.json").toPath()))
                .contains("process.create"));
        assertEquals(12, context.getSystemService(NotificationManager.class).getNotificationChannels().size());
        assertNotNull(shadowOf(web).getJavascriptInterface("FenveLioNative"));
        assertEquals("https://micbutton.local/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageAssetsAreServedAndEverythingElseRefused() throws Exception {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, request("GET", "https://micbutton.local/index.html"));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(page.getData().readAllBytes()).contains("FenveLio"));
        // Refused in turn: a path with a .. segment, a page asset that does not exist, another
        // host, a POST to the page, and a server.example path outside the calls endpoint.
        for (String[] refused : new String[][] {{"GET", "https://micbutton.local/a/../index.html"},
                {"GET", "https://micbutton.local/missing.html"}, {"GET", "https://other.example/index.html"},
                {"POST", "https://micbutton.local/index.html"}, {"GET", "https://server.example/other"}}) {
            // The URL is the assertion message, so a failure names the request that was let
            // through.
            assertEquals(refused[1], 403, client.shouldInterceptRequest(web, request(refused[0], refused[1])).getStatusCode());
        }
        // A null response hands the request back to WebView to load itself, so this POST to the
        // chat server's calls path is not refused.
        assertEquals(null, client.shouldInterceptRequest(web, request("POST", "https://server.example/v1/chat/calls")));
    }

    @Test
    public void profileStateIsKeptEncryptedWithItsNotificationSettings() throws Exception {
        launch();
        // The knocks:false in saved data does not take effect: the next load still reports knocks
        // as true.
        assertEquals(true, call("{\"method\":\"save\",\"data\":{\"identity\":{\"id\":\"p1\"},\"knocks\":false}}").get("data"));
        assertTrue(call("{\"method\":\"load\"}").getJSONObject("data").getBoolean("knocks"));
        // The encrypted file in the no-backup directory must not hold the profile id as plain
        // text.
        assertTrue(!new String(Files.readAllBytes(new File(context.getNoBackupFilesDir(), "profile-state.enc").toPath()))
                .contains("p1"));
        assertEquals(true, call("{\"method\":\"notification-preference\",\"key\":\"knocks\",\"value\":false}").get("data"));
        // A key that is not a notification setting, such as identity, is refused with this
        // message.
        assertEquals("Недопустимая настройка уведомлений.",
                call("{\"method\":\"notification-preference\",\"key\":\"identity\",\"value\":false}").getString("error"));
        // This save has no knocks field, and it must not reset the preference set just above.
        call("{\"method\":\"save\",\"data\":{\"identity\":{\"id\":\"p2\"}}}");
        // Compared as text, so both the values and the key order are fixed: the saved identity,
        // the defaults, and knocks false from notification-preference.
        assertEquals("{\"identity\":{\"id\":\"p2\"},\"notifications\":true,\"messageNotifications\":true,\"knocks\":false,"
                + "\"callsAlert\":\"sound\",\"messagesAlert\":\"sound\",\"knocksAlert\":\"sound\"}",
                call("{\"method\":\"load\"}").getJSONObject("data").toString());
    }

    private static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
