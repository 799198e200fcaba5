/*
 * Drives the app's notification paths: FCM pushes fed straight into PushService.onMessageReceived,
 * calls and knocks that the page reports through bridge requests, and actions taken from posted
 * notifications or from the incoming-call screen. Each push goes through deliver, which keeps the
 * message in last and then waits on settle, so the notification has been posted before find or
 * posted look it up by tag. Tags join a kind with a contact or call id, and posted also checks the
 * notification id expected for that kind: 60 for ringing calls, 61 for messages, knocks and missed
 * calls, 62 for test notifications. Most tests sign in PROFILE first, because every payload
 * carries that profile id.
 */
package ru.fenvelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Pushes, polled events, notification actions and the incoming-call screen. */
public class PushTest extends AppCase {
    static final String PROFILE = "f0".repeat(16);
    /**
     * Every assertion about posted notifications reads active notifications through this manager.
     */
    final NotificationManager manager = context.getSystemService(NotificationManager.class);
    /**
     * One PushService per test object, built when the object is made; deliver hands every message
     * to it.
     */
    private final PushService service = Robolectric.setupService(PushService.class);
    /**
     * The message most recently delivered, kept so a test can hand the exact same message, with
     * the same eventId, to the service again.
     */
    private RemoteMessage last;

    @Test
    public void pushesBecomeTheirNotifications() throws Exception {
        launch();
        signIn(PROFILE);
        // Chosen before any knock arrives, so the knock posted below should land on the channel
        // that carries this setting.
        call("{\"method\":\"notification-preference\",\"key\":\"knocksAlert\",\"value\":\"vibrate\"}");
        // The pushes below arrive with the activity paused, as they would while the app is in the
        // background.
        controller.pause();
        push("message", null, "preview", "привет");
        // Receiving the push is expected to leave the server clock set, so now no longer returns
        // zero.
        assertTrue(ServerClock.now(context) != 0);
        Notification message = posted("message:" + CONTACT, 61);
        assertEquals("привет", message.extras.getString(Notification.EXTRA_TEXT));
        // After cancelling everything, the same message is given to the service again; nothing may
        // be reposted, so a repeated eventId counts as already handled.
        manager.cancelAll();
        service.onMessageReceived(last);
        assertEquals(0, manager.getActiveNotifications().length);
        push("knock", null);
        // The channel id carries the vibrate setting chosen above.
        assertEquals("knocks-v1-vibrate-v2", posted("knock:" + CONTACT, 61).getChannelId());

        String call = hex();
        push("incoming-call", call);
        // A ringing call carries answer and decline intents and a full-screen intent that opens
        // IncomingCallActivity.
        Notification ringing = posted("call:" + call, 60);
        assertNotNull(ringing.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT));
        assertNotNull(ringing.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT));
        assertEquals(IncomingCallActivity.class.getName(),
                shadowOf(ringing.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // The missed-call push replaces the ringing notification for the same call id with its own
        // under the missed-call tag.
        push("missed-call", call);
        assertNull(find("call:" + call));
        assertEquals("Пропущенный звонок", posted("missed-call:" + call, 61).extras.getString(Notification.EXTRA_TEXT));

        String ended = hex();
        push("incoming-call", ended);
        // Once call-ended has cancelled the ringing, a repeated incoming-call push for that call
        // id must stay hidden as well.
        push("call-ended", ended);
        assertNull(find("call:" + ended));
        push("incoming-call", ended);
        assertNull(find("call:" + ended));
    }

    @Test
    public void pushesOutsideTheRulesShowNothing() throws Exception {
        launch();
        signIn(PROFILE);
        Map<String, String> data = payload("message", null);
        // Each of the three payloads breaks one rule: a profile other than the signed-in one, an
        // expiry a second in the past, and a 65-character title.
        data.put("profileId", "ee".repeat(16));
        deliver(data);
        data = payload("message", null);
        data.put("expires", String.valueOf(System.currentTimeMillis() - 1000));
        deliver(data);
        data = payload("message", null);
        data.put("title", "x".repeat(65));
        deliver(data);
        // None of the three may leave a notification behind.
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void polledRingingAndKnockAreShown() throws Exception {
        launch();
        String call = hex();
        // An ISO-8601 UTC instant 25 seconds ahead, as Instant.toString writes it, for the knock's
        // expiresUtc.
        String expires = Instant.now().plusSeconds(25).toString();
        signIn(PROFILE);
        // The page polls the server through http first, which teaches the app the server's time.
        call("{\"method\":\"http\",\"path\":\"/v1/chat/calls\",\"token\":\"" + TOKEN + "\"}");
        ring(call);
        // A ringing call is titled with the caller's displayName, while the knock below is titled
        // with the sender's name.
        assertEquals("Аня", posted("call:" + call, 60).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(true, call("{\"method\":\"notification-knock\",\"profileId\":\"" + PROFILE + "\",\"knock\":{\"id\":\"" + hex()
                + "\",\"sender\":{\"id\":\"" + CONTACT + "\",\"name\":\"anna\"},\"expiresUtc\":\"" + expires + "\"}}").get("data"));
        assertEquals("anna", posted("knock:" + CONTACT, 61).extras.getString(Notification.EXTRA_TITLE));
        // A knock whose id is not a 32-digit hex string like hex() gives is expected back as an
        // error reply instead of data.
        assertEquals("Не удалось показать стук. Повторим при следующем подключении.",
                call("{\"method\":\"notification-knock\",\"profileId\":\"" + PROFILE + "\",\"knock\":{\"id\":\"bad\",\"sender\":{\"id\":\""
                        + CONTACT + "\",\"name\":\"anna\"},\"expiresUtc\":\"" + expires + "\"}}").getString("error"));
    }

    @Test
    public void callDeclinedFromItsNotificationDoesNotRingAgain() throws Exception {
        launch();
        signIn(PROFILE);
        String call = hex();
        push("incoming-call", call);
        ((PendingIntent) posted("call:" + call, 60).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).send();
        settle();
        push("incoming-call", call);
        assertNull(find("call:" + call));
    }

    @Test
    public void callRungOnScreenGetsItsCallScreenOnceHidden() throws Exception {
        launch();
        signIn(PROFILE);
        call("{\"method\":\"http\",\"path\":\"/v1/chat/calls\",\"token\":\"" + TOKEN + "\"}");
        String call = hex();
        ring(call);
        // While the activity is on screen the ringing notification has no full-screen intent;
        // after pause and settle it is expected to be reposted with one.
        assertNull(posted("call:" + call, 60).fullScreenIntent);
        controller.pause();
        settle();
        assertEquals(IncomingCallActivity.class.getName(),
                shadowOf(posted("call:" + call, 60).fullScreenIntent).getSavedIntent().getComponent().getClassName());

        controller.resume();
        String dismissed = hex();
        ring(dismissed);
        // Dismissed while still on screen, this call must not be reposted when the app goes to the
        // background.
        call("{\"method\":\"notification-dismiss\",\"callId\":\"" + dismissed + "\"}");
        controller.pause();
        settle();
        assertNull(find("call:" + dismissed));
    }

    @Test
    public void notificationActionsFromThePage() throws Exception {
        launch();
        signIn(PROFILE);
        // A test notification reports true when posted and false once message notifications are
        // switched off.
        assertEquals(true, call("{\"method\":\"notification-test\",\"kind\":\"messages\"}").get("data"));
        posted("notification-test:messages", 62);
        call("{\"method\":\"notification-preference\",\"key\":\"messageNotifications\",\"value\":false}");
        assertEquals(false, call("{\"method\":\"notification-test\",\"kind\":\"messages\"}").get("data"));

        String call = hex();
        push("incoming-call", call);
        // The notification's content intent is handed to the running activity as a new intent, as
        // a tap would; the page then gets a notification event.
        controller.newIntent(shadowOf(posted("call:" + call, 60).contentIntent).getSavedIntent());
        assertTrue(sent("notification"));
        JSONObject open = call("{\"method\":\"notification-open\"}").getJSONObject("data");
        // A second notification-open returns the same intentId, so the open stays pending until
        // the page acks it.
        assertEquals(open.getString("intentId"), call("{\"method\":\"notification-open\"}").getJSONObject("data").getString("intentId"));
        assertEquals(false, open.get("answer"));
        // Joining the three fields checks call, contact and profile in one assertion.
        assertEquals(call + CONTACT + PROFILE, open.getString("callId") + open.getString("contactId") + open.getString("profileId"));
        // After the ack the ringing notification is gone and notification-open answers with an
        // empty object.
        call("{\"method\":\"notification-ack\",\"intentId\":\"" + open.getString("intentId") + "\"}");
        assertNull(find("call:" + call));
        assertEquals(0, call("{\"method\":\"notification-open\"}").getJSONObject("data").length());

        String other = hex();
        push("incoming-call", other);
        call("{\"method\":\"notification-dismiss\",\"callId\":\"" + other + "\"}");
        assertNull(find("call:" + other));
        call("{\"method\":\"notification-preference\",\"key\":\"messageNotifications\",\"value\":true}");
        controller.pause();
        push("message", null);
        controller.resume();
        // Opening the chat for that contact is expected to clear its message notification.
        call("{\"method\":\"notification-chat\",\"profileId\":\"" + PROFILE + "\",\"contactId\":\"" + CONTACT + "\"}");
        assertNull(find("message:" + CONTACT));
        push("knock", null);
        // Reset is expected to clear every notification and leave the device unregistered.
        call("{\"method\":\"notification-reset\"}");
        assertEquals(0, manager.getActiveNotifications().length);
        assertFalse(call("{\"method\":\"notification-status\"}").getJSONObject("data").getBoolean("registered"));
    }

    @Test
    public void incomingCallScreenAnswersDeclinesAndCloses() throws Exception {
        launch();
        signIn(PROFILE);
        // Paused, so the ringing notification carries the full-screen intent the call screen is
        // built from.
        controller.pause();
        String call = hex();
        push("incoming-call", call);
        Intent screen = shadowOf(posted("call:" + call, 60).fullScreenIntent).getSavedIntent();
        IncomingCallActivity window = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
        // The first four views of the screen's layout, joined with "|" by texts().
        assertEquals("FenveLio|А|Аня|Входящий звонок", texts(root(window)));
        // Answering starts the app with the answer-notification action and the call id, then
        // finishes the screen.
        button(window, 1).performClick();
        Intent answer = shadowOf(window).getNextStartedActivity();
        assertEquals("answer-notification", answer.getAction());
        assertEquals(call, answer.getStringExtra("callId"));
        assertTrue(window.isFinishing());

        window = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
        button(window, 0).performClick();
        // Declining goes out as a broadcast; the last one sent must carry the decline action.
        assertEquals("decline", shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1).getAction());
        assertNull(find("call:" + call));
        assertTrue(window.isFinishing());

        String next = hex();
        push("incoming-call", next);
        screen = shadowOf(posted("call:" + next, 60).fullScreenIntent).getSavedIntent();
        // A screen whose profileId or callId does not match the ringing call finishes at once.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, new Intent(screen).putExtra("profileId", "other")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, new Intent(screen).putExtra("callId", "bad")).setup().get().isFinishing());
        window = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
        // Cancelling the ringing notification must close an open call screen within 600 ms of
        // looper time.
        manager.cancel("call:" + next, 60);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(window.isFinishing());
    }

    /** The page reports a ringing call that it polled from the server. */
    private void ring(String call) throws Exception {
        // The call expires 25 seconds ahead; the page's request must be answered with data true.
        assertEquals(true, call("{\"method\":\"notification-ringing\",\"profileId\":\"" + PROFILE + "\",\"call\":{\"id\":\"" + call
                + "\",\"caller\":{\"id\":\"" + CONTACT + "\",\"name\":\"anna\",\"displayName\":\"Аня\"},\"expiresUtc\":\"" + Instant.now().plusSeconds(25) + "\"}}").get("data"));
    }

    private void push(String kind, String callId, String... extra) throws Exception {
        Map<String, String> data = payload(kind, callId);
        // Extras come as key, value pairs; an odd count would throw on the missing value.
        for (int index = 0; index < extra.length; index += 2) data.put(extra[index], extra[index + 1]);
        deliver(data);
    }

    private void deliver(Map<String, String> data) throws Exception {
        // Keeps the message in last before handing it over, so a test can redeliver it unchanged.
        last = new RemoteMessage.Builder("fcm").setData(data).build();
        service.onMessageReceived(last);
        // Waits for the IO work the push queued, so its notification is posted before the caller
        // looks for it.
        settle();
    }

    private static Map<String, String> payload(String kind, String callId) {
        Map<String, String> data = new HashMap<>();
        // A fresh eventId each time, so no payload is taken for an earlier one.
        data.put("eventId", hex());
        data.put("kind", kind);
        data.put("profileId", PROFILE);
        data.put("contactId", CONTACT);
        data.put("title", "Аня");
        // Expiry in epoch milliseconds, 25 seconds from now.
        data.put("expires", String.valueOf(System.currentTimeMillis() + 25_000));
        if (callId != null) data.put("callId", callId);
        return data;
    }

    private static String hex() {
        // 32 lowercase hex digits, the form the app expects for call and event ids.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private StatusBarNotification find(String tag) {
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            // Returns the first active notification with this tag, whatever its id.
            if (tag.equals(item.getTag())) return item;
        }
        return null;
    }

    private Notification posted(String tag, int id) {
        StatusBarNotification item = find(tag);
        assertNotNull(tag, item);
        // The tag alone could match a notification of another kind; the id pins it down.
        assertEquals(id, item.getId());
        return item.getNotification();
    }

    private static LinearLayout root(IncomingCallActivity window) {
        // The first child of the content view is the call screen's root layout.
        return (LinearLayout) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** 0 declines, 1 answers. */
    private static Button button(IncomingCallActivity window, int index) {
        // The fifth child of the root holds the two buttons side by side.
        return (Button) ((LinearLayout) root(window).getChildAt(4)).getChildAt(index);
    }

    private static String texts(LinearLayout root) {
        StringBuilder result = new StringBuilder();
        // The first four children are TextViews, read in order.
        for (int index = 0; index < 4; index++) {
            result.append(index == 0 ? "" : "|").append(((TextView) root.getChildAt(index)).getText());
        }
        return result.toString();
    }
}
