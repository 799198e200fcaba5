package ru.fenvelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.fenvelio.host.ChatServer;

/** What reaches the chat server: requests, push registration, decline, attachments and photos. */
public class ServerTest extends AppCase {
    @Before
    public void documents() {
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    }

    @Test
    public void httpReachesTheServerOnlyUnderItsRules() throws Exception {
        launch();
        JSONObject get = call("{\"method\":\"http\",\"path\":\"/v1/chat/calls\",\"token\":\"" + TOKEN + "\"}").getJSONObject("data");
        assertEquals(200, get.getInt("status"));
        assertTrue(new JSONObject(get.getString("body")).has("calls"));
        // The reply carries the server's time, expected within a minute of the local clock.
        assertTrue(Math.abs(get.getLong("serverTimeMs") - System.currentTimeMillis()) < 60_000);
        JSONObject post = call("{\"method\":\"http\",\"verb\":\"POST\",\"path\":\"/v1/chat/mobile/device\",\"token\":\"" + TOKEN
                + "\",\"body\":{\"id\":\"d1\",\"token\":\"t1\"}}").getJSONObject("data");
        assertEquals("{\"available\":true}", post.getString("body"));
        // The device body that was posted is stored under the bearer token it was sent with.
        assertEquals("t1", ChatServer.devices.get(TOKEN).getString("token"));
        // Without a token the server answers 401; the three requests after it are refused by the
        // app with an error reply instead of a status.
        assertEquals(401, call("{\"method\":\"http\",\"path\":\"/v1/chat/calls\"}").getJSONObject("data").getInt("status"));
        assertEquals("Недопустимый адрес запроса.", call("{\"method\":\"http\",\"path\":\"/v1/admin\",\"token\":\"" + TOKEN + "\"}").getString("error"));
        assertEquals("Некорректный профиль.", call("{\"method\":\"http\",\"path\":\"/v1/chat/calls\",\"token\":\"xyz\"}").getString("error"));
        assertEquals("Некорректный запрос регистрации.", call("{\"method\":\"http\",\"path\":\"/v1/chat/calls\",\"token\":\"" + TOKEN
                + "\",\"registration\":\"12\"}").getString("error"));
    }

    @Test
    public void newTokenRegistersTheDeviceAndRetriesThroughTheJob() throws Exception {
        launch();
        // Two hex UUIDs give a 64-digit token shaped like TOKEN but unique, so the devices entry
        // read below belongs to this test only.
        String token = UUID.randomUUID().toString().replace("-", "").repeat(2);
        call("{\"method\":\"save\",\"data\":{\"identity\":{\"id\":\"p1\",\"token\":\"" + token + "\"},\"knocks\":false}}");
        // Knocks are off both in the saved data and as a preference, so the registration should
        // report knocks as false.
        call("{\"method\":\"notification-preference\",\"key\":\"knocks\",\"value\":false}");
        PushService service = Robolectric.setupService(PushService.class);
        service.onNewToken("fcm-1");
        settle();
        JSONObject device = ChatServer.devices.get(token);
        assertEquals("fcm-1", device.getString("token"));
        // Calls and messages are on by default, while knocks follow the preference set above.
        assertTrue(device.getBoolean("calls") && device.getBoolean("messages") && !device.getBoolean("knocks"));
        assertTrue(call("{\"method\":\"notification-status\"}").getJSONObject("data").getBoolean("registered"));

        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications disabled and the server down, the next registration fails and is
        // expected to be left to a scheduled job with id 52.
        ChatServer.down(true);
        service.onNewToken("fcm-2");
        settle();
        assertEquals(52, context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        ChatServer.down(false);
        PushRegistrationJob job = Robolectric.setupService(PushRegistrationJob.class);
        // true means the job goes on in the background; settle waits for it, and no reschedule
        // request means it finished after the server took the token.
        assertTrue(job.onStartJob(null));
        settle();
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        device = ChatServer.devices.get(token);
        assertEquals("fcm-2", device.getString("token"));
        // Notifications being disabled by then turns all three kinds off in what the job
        // registers.
        assertFalse(device.getBoolean("calls") || device.getBoolean("messages") || device.getBoolean("knocks"));
    }

    @Test
    public void declineCancelsTheRingingAndTellsTheServerForItsProfile() throws Exception {
        launch();
        signIn("p1");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String call = UUID.randomUUID().toString().replace("-", "");
        String other = UUID.randomUUID().toString().replace("-", "");
        for (String id : new String[] {call, other}) {
            // Posts two ringing notifications directly, under the call tag and id 60, without any
            // push.
            manager.notify("call:" + id, 60, new Notification.Builder(context, "incoming-calls-v1").setSmallIcon(R.drawable.logo_mark).build());
        }
        // The first decline names the signed-in profile p1, the second an unknown p2.
        context.sendBroadcast(new Intent(context, NotificationActionReceiver.class).setAction("decline")
                .putExtra("callId", call).putExtra("profileId", "p1"));
        context.sendBroadcast(new Intent(context, NotificationActionReceiver.class).setAction("decline")
                .putExtra("callId", other).putExtra("profileId", "p2"));
        settle();
        // Both ringing notifications are cancelled, whatever profile the decline named.
        assertEquals(0, manager.getActiveNotifications().length);
        // Only the decline for the signed-in profile reaches the server, recorded as its token and
        // the call id.
        assertTrue(ChatServer.declines.contains(TOKEN + " " + call));
        assertFalse(ChatServer.declines.contains(TOKEN + " " + other));
    }

    @Test
    public void attachmentsAreSelectedSentAndDiscarded() throws Exception {
        launch();
        signIn("p1");
        // Both documents come back in picker order, each with a localId used below.
        JSONArray selected = select(Documents.put(context, "a.txt", "first".getBytes()), Documents.put(context, "b.txt", "second".getBytes()));
        assertEquals(2, selected.length());
        assertEquals("a.txt", selected.getJSONObject(0).getString("name"));
        String first = selected.getJSONObject(0).getString("localId");
        String second = selected.getJSONObject(1).getString("localId");

        // A contact other than the one the upload was selected for is refused.
        assertEquals("Неверный получатель вложения.", call("{\"method\":\"upload-send\",\"localId\":\"" + first
                + "\",\"token\":\"" + TOKEN + "\",\"contact\":\"" + "d0".repeat(16) + "\"}").getString("error"));
        JSONObject sent = call("{\"method\":\"upload-send\",\"localId\":\"" + first + "\",\"token\":\"" + TOKEN
                + "\",\"contact\":\"" + CONTACT + "\"}").getJSONObject("data");
        assertEquals(200, sent.getInt("status"));
        String remote = new JSONObject(sent.getString("body")).getJSONObject("attachment").getString("id");
        assertEquals("first", new String(ChatServer.files.get(remote)));
        // The local record of the upload now holds the id the server gave it.
        assertEquals(remote, OutgoingFiles.get(context, first, TOKEN).getString("remoteId"));

        assertEquals(true, call("{\"method\":\"upload-discard\",\"localId\":\"" + second + "\",\"token\":\"" + TOKEN + "\"}").get("data"));
        // Discard succeeds once; the second time the upload is already gone and reports false.
        assertEquals(false, call("{\"method\":\"upload-discard\",\"localId\":\"" + second + "\",\"token\":\"" + TOKEN + "\"}").get("data"));
    }

    @Test
    public void downloadWritesTheDocumentOnlyWhenSizeAndDigestMatch() throws Exception {
        launch();
        byte[] bytes = "attachment body".getBytes();
        String id = UUID.randomUUID().toString().replace("-", "");
        ChatServer.files.put(id, bytes);
        // The hex SHA-256 of the bytes matches, so the document is written and data is true.
        assertEquals(true, download(id, TransferIO.hex(MessageDigest.getInstance("SHA-256").digest(bytes)), "good.txt").get("data"));
        assertEquals("attachment body", new String(Files.readAllBytes(Documents.file(context, "good.txt").toPath())));
        // A wrong digest gives an error, and the target file must not be left behind.
        assertEquals("Файл повреждён при передаче. Повторите скачивание.", download(id, "00".repeat(32), "bad.txt").getString("error"));
        assertFalse(Documents.file(context, "bad.txt").exists());
    }

    @Test
    public void photosComeBackScaledTurnedAndCached() throws Exception {
        launch();
        signIn("p1");
        // A 1600 by 800 JPEG whose EXIF marks it as turned 90 degrees.
        Bitmap wide = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File photo = Documents.file(context, "photo.jpg");
        Files.write(photo.toPath(), jpeg.toByteArray());
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        String id = UUID.randomUUID().toString().replace("-", "");
        ChatServer.files.put(id, Files.readAllBytes(photo.toPath()));
        String image = "{\"method\":\"image\",\"fileId\":\"" + id + "\",\"token\":\"" + TOKEN + "\"}";
        Bitmap preview = preview(call(image));
        assertEquals(200, preview.getWidth());
        // Turned upright, 1600 by 800 becomes 800 by 1600, then scaled to 200 by 400, a quarter on
        // each side.
        assertEquals(400, preview.getHeight());
        ChatServer.files.remove(id);
        // The same preview still comes back after the server dropped the file, so the app serves
        // it from its own copy.
        assertEquals(200, preview(call(image)).getWidth());

        // These JPEG bytes carry no orientation, since the EXIF tag was written only to the photo
        // file.
        String localId = select(Documents.put(context, "a.jpg", jpeg.toByteArray()), Documents.put(context, "b.txt", new byte[1]))
                .getJSONObject(0).getString("localId");
        JSONObject sent = call("{\"method\":\"upload-send\",\"localId\":\"" + localId + "\",\"token\":\"" + TOKEN
                + "\",\"contact\":\"" + CONTACT + "\"}").getJSONObject("data");
        String remote = new JSONObject(sent.getString("body")).getJSONObject("attachment").getString("id");
        ChatServer.files.remove(remote);
        // With the server's copy gone, the preview comes from the local upload; width 400 is a
        // quarter of 1600, not turned.
        assertEquals(400, preview(call("{\"method\":\"image\",\"fileId\":\"" + remote + "\",\"token\":\"" + TOKEN + "\"}")).getWidth());
    }

    private static Bitmap preview(JSONObject reply) throws Exception {
        String url = reply.getString("data");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of the data-url prefix checked above.
        byte[] bytes = Base64.decode(url.substring(23), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private JSONObject download(String id, String sha, String name) throws Exception {
        String json = "{\"method\":\"download\",\"fileId\":\"" + id + "\",\"size\":15,\"sha256\":\"" + sha
                + "\",\"token\":\"" + TOKEN + "\",\"name\":\"" + name + "\"}";
        String request = ask(json);
        // The download opens a create-document picker; the test answers it with a documents uri
        // under the requested name.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri target = Uri.parse("content://" + Documents.AUTHORITY + "/" + name);
        // The size in the request is 15, the byte length of the body every caller stores.
        activity.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(target));
        return reply(request);
    }

    /** The page's upload-select, the picker's two documents and the confirm dialog's "Отправить". */
    JSONArray select(Uri first, Uri second) throws Exception {
        String request = ask("{\"method\":\"upload-select\",\"contact\":\"" + CONTACT + "\",\"token\":\"" + TOKEN + "\"}");
        int picker = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        Intent result = new Intent();
        // Two ClipData items, as a picker returns when several documents are chosen.
        result.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(first)));
        result.getClipData().addItem(new ClipData.Item(second));
        activity.onActivityResult(picker, Activity.RESULT_OK, result);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return reply(request).getJSONArray("data");
    }
}
