/*
 * Turns server push data and polled events into Android notifications, and keeps this device
 * registered with the server for pushes. refresh fetches a messaging token. connect runs register
 * on the shared IO pool and falls back to a scheduled job when registration cannot finish.
 * register then posts the token, with per-kind opt-ins, through request. Incoming data enters
 * through receiveRemote, remember or polledKnock, and all of it meets in receive, which filters
 * it, deduplicates it with timestamped "seen:" markers in the "push" preferences and posts the
 * notification; status reads those preferences back as a diagnostics report.
 */
package ru.fenvelio.mobile;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushManager {
  static final String CALLS = "incoming-calls-v1";
  static final String MESSAGES = "messages-v1";
  static final String KNOCKS = "knocks-v1";
  /**
   * Shared two-thread pool for network and notification work, so callers on the main thread never
   * block on registration or redelivery.
   */
  static final ExecutorService IO = Executors.newFixedThreadPool(2);
  /**
   * Lock that serialises register, so two concurrent attempts cannot both create a device id or
   * interleave their preference writes.
   */
  private static final Object REGISTRATION = new Object();
  /**
   * Last incoming call built by remember, guarded by the class monitor; background hands it to
   * receive again and clears it, and dismiss and signedOut clear it too.
   */
  private static Map<String, String> pendingCall;

  /**
   * Tears down call UI and all notifications, then clears the registration flags; removing
   * "registeredProfile" makes status report unregistered until register succeeds again.
   */
  static synchronized void signedOut(Context context) {
    Map<String, String> currentCall = pendingCall;
    if (currentCall != null) {
      IncomingCallActivity.dismiss(currentCall.get("callId"));
    }
    pendingCall = null;
    context.getSystemService(NotificationManager.class).cancelAll();
    prefs(context).edit().putBoolean("registered", false).remove("registeredProfile").apply();
  }

  /**
   * Cancels the ringing notification under the same "call:" tag and id 60 that receive posts it
   * with. For a well-formed call id it also writes a "closed:" timestamp, which makes receive
   * refuse a late incoming-call push for that call.
   */
  static synchronized void dismiss(Context context, String callId) {
    context.getSystemService(NotificationManager.class).cancel("call:" + callId, 60);
    if (callId != null && callId.matches("[a-f0-9]{32}")) {
      prefs(context).edit().putLong("closed:" + callId, ServerClock.now(context)).apply();
    }
    IncomingCallActivity.dismiss(callId);
    // The pending call is forgotten only when it is the one being dismissed, so dismissing an
    // older call leaves a newer ringing call in place.
    if (pendingCall != null && callId.equals(pendingCall.get("callId"))) {
      pendingCall = null;
    }
  }

  /**
   * Moves the remembered call to the IO pool with the application context, so the work does not
   * hold on to an activity that may be going away; the field is cleared first, so a second call
   * finds nothing to do. Its "seen:" marker is dropped, so receive shows the call again, now with
   * the full-screen call screen.
   */
  static synchronized void background(Context context) {
    Map<String, String> call = pendingCall;
    if (call == null) {
      return;
    }
    pendingCall = null;
    prefs(context).edit().remove("seen:" + call.get("eventId")).apply();
    IO.execute(() -> receive(context.getApplicationContext(), call));
  }

  /**
   * Converts a polled ringing-call event into the same string map that push data uses, then stores
   * it and shows it through receive. The "<id>:ringing:callee" event id keeps its "seen:" marker
   * apart from other events about the same call. Missing fields make the JSON getters throw to the
   * caller.
   */
  static synchronized void remember(Context context, JSONObject event, String profileId)
      throws Exception {
    Map<String, String> incoming = new HashMap<>();
    incoming.put("eventId", event.getString("id") + ":ringing:callee");
    incoming.put("profileId", profileId);
    incoming.put("kind", "incoming-call");
    incoming.put("callId", event.getString("id"));
    incoming.put("contactId", event.getJSONObject("caller").getString("id"));
    JSONObject caller = event.getJSONObject("caller");
    String displayName = caller.optString("displayName", "");
    // A blank or missing display name falls back to the caller's plain name, which must be present
    // or getString throws.
    incoming.put("title", displayName.isEmpty() ? caller.getString("name") : displayName);
    incoming.put("video", String.valueOf(event.optBoolean("video")));
    // The UTC expiry string is turned into epoch milliseconds, because receive parses "expires"
    // with Long.parseLong.
    incoming.put("expires", String.valueOf(OffsetDateTime.parse(event.getString("expiresUtc"))
      .toInstant().toEpochMilli()));
    pendingCall = incoming;
    receive(context, incoming);
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("push", Context.MODE_PRIVATE);
  }

  /**
   * Both ids must be 32 lowercase hex characters before anything is shown. Unlike push delivery, a
   * false result from receive is turned into an exception here, so the caller can tell that a
   * polled knock was not displayed.
   */
  static void polledKnock(Context context, JSONObject knock, String profileId) throws Exception {
    String eventId = knock.getString("id");
    if (!eventId.matches("[a-f0-9]{32}") || !profileId.matches("[a-f0-9]{32}")) {
      throw new IOException("Invalid knock");
    }
    JSONObject sender = knock.getJSONObject("sender");
    String displayName = sender.optString("displayName", "");
    Map<String, String> notification = new HashMap<>();
    notification.put("eventId", eventId);
    notification.put("kind", "knock");
    notification.put("profileId", profileId);
    notification.put("contactId", sender.getString("id"));
    notification.put("title", displayName.isEmpty() ? sender.getString("name") : displayName);
    notification.put("expires", String.valueOf(OffsetDateTime.parse(knock.getString("expiresUtc"))
      .toInstant().toEpochMilli()));
    if (!receive(context, notification)) {
      throw new IOException("Could not show knock");
    }
  }

  static void channels(Context context) {
    NotificationPreferences.create(context);
  }

  static void refresh(Context context) {
    Context application = context.getApplicationContext();
    channels(application);
    // The token listener runs later on the main thread; it saves the token before connect, so
    // register can read it from preferences.
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
      prefs(application).edit().putString("token", token).apply();
      connect(application);
    }).addOnFailureListener(error -> {
      prefs(application).edit().putBoolean("registered", false).putString("error",
        "Не удалось подключиться к Google Play. Проверьте интернет и сервисы Google Play, "
          + "затем повторите проверку.").apply();
      MainActivity.pushChanged();
    });
  }

  /**
   * Runs register off the calling thread; only a false result, meaning no token yet or a failed
   * attempt, leads to a retry job.
   */
  static void connect(Context context) {
    IO.execute(() -> {
      if (!register(context)) {
        schedule(context);
      }
    });
  }

  /**
   * Job id 52 is fixed, so scheduling again replaces any pending registration job instead of
   * stacking them. The job waits at least 500 ms for any network. The exponential backoff from 30
   * s applies only when the job asks to be rescheduled.
   */
  static void schedule(Context context) {
    context.getSystemService(JobScheduler.class).schedule(
      new JobInfo.Builder(52, new ComponentName(context, PushRegistrationJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setMinimumLatency(500)
        .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        .build());
  }

  /**
   * Returns true when nothing more is needed, either because no one is signed in or because the
   * server answered. It returns false when no token is stored yet or any step throws, so that
   * connect schedules a retry. A server reply with "available" false still returns true, but
   * stores an error text.
   */
  static boolean register(Context context) {
    synchronized (REGISTRATION) {
      try {
        // The stored state is parsed on every attempt, so a sign-out made since the last try is
        // seen here.
        JSONObject state = new JSONObject(new SecureState(context).load());
        JSONObject identity = state.optJSONObject("identity");
        if (identity == null) {
          prefs(context).edit().putBoolean("registered", false).apply();
          return true;
        }
        SharedPreferences preferences = prefs(context);
        String token = preferences.getString("token", "");
        if (token.isEmpty()) {
          return false;
        }
        String id = preferences.getString("deviceId", "");
        if (id.isEmpty()) {
          // A device id is made once as 32 hex characters and written with commit, so it is on
          // disk before it is sent and every later registration reuses it.
          id = UUID.randomUUID().toString().replace("-", "");
          preferences.edit().putString("deviceId", id).commit();
        }
        // Every per-kind flag is gated by both the in-app master switch and the system setting.
        // For example, with system notifications off the body carries calls, messages and knocks
        // all false.
        boolean notifications = state.optBoolean("notifications", true)
          && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
        boolean available = request(context, "/v1/chat/mobile/device", identity.getString("token"),
          "POST", new JSONObject().put("id", id)
            .put("token", token)
              .put("calls", notifications)
              .put("messages", notifications && state.optBoolean(
                "messageNotifications",
                true))
              .put("knocks", notifications && state.optBoolean("knocks", true)))
          .optBoolean("available");
        // "callsRegistered" records the calls flag actually sent, and status needs it true before
        // it reports the device as registered.
        preferences.edit().putBoolean("registered", available)
          .putBoolean("callsRegistered", notifications)
          .putString("registeredProfile", identity.getString("id"))
          .putLong("registeredAt", System.currentTimeMillis())
            .putString(
                "error",
                available
                    ? ""
                    : "Сервер уведомлений пока недоступен. Повторите проверку позже.")
          .apply();
        MainActivity.pushChanged();
        return true;
      } catch (Exception ignored) {
        prefs(context).edit().putBoolean("registered", false).putString("error",
          "Телефон пока не подключён к уведомлениям сервера. "
            + "Проверьте интернет и нажмите «Проверить подключение уведомлений».").apply();
        MainActivity.pushChanged();
        return false;
      }
    }
  }

  /**
   * Builds the diagnostics object for the settings screen from system services and the "push"
   * preferences. If the stored state cannot be loaded, an empty object is used, so the report
   * still comes back with the identity-dependent fields false.
   */
  static JSONObject status(Context context) throws JSONException {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    JSONObject state;
    try {
      state = new JSONObject(new SecureState(context).load());
    } catch (Exception ignored) {
      state = new JSONObject();
    }
    // The calls channel is looked up under the name that NotificationPreferences gives for the
    // current calls mode, the same way receive picks it.
    NotificationChannel calls = manager.getNotificationChannel(NotificationPreferences.channel(
        "calls",
        NotificationPreferences.mode(state, "calls")));
    // Registration counts only for the profile now signed in, so a device registered under a
    // previous profile reports false.
    boolean currentProfile = state.optJSONObject("identity") != null && state.optJSONObject(
        "identity")
      .optString("id").equals(prefs(context).getString("registeredProfile", ""));
    return new JSONObject()
      .put("allowed", manager.areNotificationsEnabled())
        .put("registered", prefs(context).getBoolean("registered", false))
      .put("registered", currentProfile && prefs(context).getBoolean("registered", false)
          && prefs(context).getBoolean("callsRegistered", false))
      .put("registeredAt", prefs(context).getLong("registeredAt", 0))
      .put("error", prefs(context).getString("error", ""))
      .put("callsEnabled", calls != null && calls.getImportance() != NotificationManager.IMPORTANCE_NONE)
      .put(
          "callsPopup",
          calls != null && calls.getImportance() >= NotificationManager.IMPORTANCE_HIGH)
      .put("playServices",
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context)
          == ConnectionResult.SUCCESS)
      .put(
          "backgroundRestricted",
          Build.VERSION.SDK_INT >= 28 && context.getSystemService(ActivityManager.class)
              .isBackgroundRestricted())
      .put(
          "batteryUnrestricted",
          context.getSystemService(PowerManager.class)
              .isIgnoringBatteryOptimizations(context.getPackageName()))
      .put("quiet", manager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL
          || context.getSystemService(AudioManager.class).getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
      .put("fullScreen", Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent())
      .put("permissionDiagnostics", true)
      .put("knockSound", NotificationPreferences.knockStatus(context, state));
  }

  /**
   * Finds the contact's stored avatar and decodes it, returning null when there are no contacts,
   * no match, no image, an image that is too large, or a decode error.
   */
  static Bitmap avatar(JSONObject state, String contactId) {
    JSONArray contacts = state.optJSONArray("contacts");
    if (contacts == null) {
      return null;
    }
    try {
      for (int index = 0; index < contacts.length(); index++) {
        JSONObject contact = contacts.optJSONObject(index);
        if (contact == null || !contactId.equals(contact.optString("id"))) {
          continue;
        }
        String encoded = contact.optString("avatarBase64", "");
        // Encoded strings longer than 87,384 characters are rejected before any decoding work is
        // done.
        if (encoded.isEmpty() || encoded.length() > 87_384) {
          return null;
        }
        byte[] image = Base64.decode(encoded, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image bounds, without pixel memory, so images wider or
        // taller than 1024 pixels are refused before a full bitmap is made.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        if (options.outWidth > 1024 || options.outHeight > 1024) {
          return null;
        }
        return BitmapFactory.decodeByteArray(image, 0, image.length);
      }
    } catch (Exception ignored) {
      return null;
    }
    return null;
  }

  /**
   * Posts a sample knock or message notification through the real channel for the current mode, so
   * the user hears that channel's sound and vibration. It returns false, without posting, when the
   * master switch, the system setting or that kind's switch is off.
   */
  static boolean test(Context context, String kind) throws Exception {
    if (!kind.equals("knocks") && !kind.equals("messages")) {
      throw new IllegalArgumentException("Invalid notification test");
    }
    JSONObject state = new JSONObject(new SecureState(context).load());
    channels(context);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (!state.optBoolean("notifications", true) || !manager.areNotificationsEnabled()
        || !state.optBoolean(kind.equals(
        "knocks")
        ? "knocks"
        : "messageNotifications",
        true)) {
      return false;
    }
    // Tag "notification-test:<kind>" with id 62 keeps each test apart from real notifications, and
    // the 8 s timeout removes it by itself.
    manager.notify("notification-test:" + kind, 62, new Notification.Builder(context,
      NotificationPreferences.channel(kind, NotificationPreferences.mode(state, kind)))
        .setSmallIcon(R.drawable.logo_mark)
        .setContentTitle("FenveLio")
        .setContentText(
            kind.equals("knocks")
                ? "Проверка звука и вибрации стука"
                : "Проверка звука и вибрации сообщений")
        .setAutoCancel(true)
        .setTimeoutAfter(8_000)
        .build());
    PermissionDiagnostics.record(context, "test." + kind);
    return true;
  }

  /**
   * Sends one JSON request and returns the parsed response. The path must match "/v1/chat/..." and
   * the token must be 64 hex characters, or the call throws before any connection is opened. Any
   * status outside 2xx throws, and with redirects off a 3xx response also throws.
   */
  static JSONObject request(Context context, String path, String bearer, String method, JSONObject body)
      throws Exception {
    if (!path.matches("/v1/chat/[a-zA-Z0-9/_-]+") || !bearer.matches("[a-fA-F0-9]{64}")) {
      throw new IOException("Invalid push request");
    }
    // The time is taken before connecting, so ServerClock gets both ends of the round trip to go
    // with the response Date header.
    long startedAt = SystemClock.elapsedRealtime();
    HttpURLConnection connection = (HttpURLConnection) new URL("https://messenger.example" + path)
      .openConnection();
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
      connection.setRequestProperty("X-FenveLio-Token", bearer);
      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Fixed-length streaming sends the body with a Content-Length set to its UTF-8 byte count.
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(data);
        }
      }
      int status = connection.getResponseCode();
      // The server clock is updated before the status check, so even a rejected response can set
      // the clock.
      ServerClock.observe(
          context,
          connection.getDate(),
          startedAt,
          SystemClock.elapsedRealtime());
      if (status / 100 != 2) {
        throw new IOException("Push request not accepted");
      }
      try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Reading stops with an error once the body would grow past 2,097,152 bytes, for example
          // 2,097,000 already buffered plus an 8,192-byte read.
          if (output.size() + read > 2_097_152) {
            throw new IOException("Response too large");
          }
          output.write(buffer, 0, read);
        }
        return new JSONObject(output.toString("UTF-8"));
      }
    } finally {
      // The connection is released whether the request succeeded or threw.
      connection.disconnect();
    }
  }

  /**
   * Entry point for push payloads. When the server clock is still unknown (now returns 0), any
   * kind except call-ended first makes an authenticated GET only so that request records the
   * server Date, which the expiry checks in receive then depend on.
   */
  static void receiveRemote(Context context, Map<String, String> data) {
    if (!"call-ended".equals(data.get("kind")) && ServerClock.now(context) == 0) {
      try {
        JSONObject state = new JSONObject(new SecureState(context).load());
        JSONObject identity = state.optJSONObject("identity");
        // Payloads for another profile, or sent while signed out, are dropped silently, and no
        // clock sync is attempted for them.
        if (identity == null || !identity.optString("id").equals(data.get("profileId"))) {
          return;
        }
        request(context, "/v1/chat/calls", identity.getString("token"), "GET", null);
      } catch (Exception ignored) {
        // If the clock cannot be synced, the payload is dropped and a diagnostic is recorded
        // instead of showing something whose expiry cannot be checked.
        PermissionDiagnostics.record(context, "push.server-time-unavailable");
        MainActivity.pushChanged();
        return;
      }
    }
    receive(context, data);
  }

  /**
   * Validates one event and posts or updates its notification. It returns true when the event is
   * handled or deliberately dropped, and false only when processing throws, so callers treat false
   * as a failure to show. Checks run from cheap to costly: profile match, event id and kind,
   * expiry, opt-in switches, the duplicate marker, then ids and title.
   */
  static boolean receive(Context context, Map<String, String> data) {
    synchronized (PushManager.class) {
      try {
      JSONObject state = new JSONObject(new SecureState(context).load());
      JSONObject identity = state.optJSONObject("identity");
      if (identity == null || !identity.optString("id").equals(data.get("profileId"))) {
        return true;
      }
      String eventId = data.getOrDefault("eventId", "");
      String kind = data.getOrDefault("kind", "");
      String callId = data.getOrDefault("callId", "");
      // Event ids must be 1 to 150 characters, since each one becomes a "seen:" preference key.
      if (eventId.isEmpty() || eventId.length() > 150) {
        return true;
      }
      if (!Arrays.asList("call-ended", "incoming-call", "missed-call", "message", "knock").contains(
          kind)) {
        return true;
      }
      MainActivity.pushChanged();
      channels(context);
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      // Call-ended needs only a valid call id; it cancels the ringing notification and marks the
      // call closed, and never posts anything.
      if (kind.equals("call-ended")) {
        if (!callId.matches("[a-f0-9]{32}")) {
          return true;
        }
        dismiss(context, callId);
        MainActivity.pushChanged();
        return true;
      }
      // The remaining lifetime in milliseconds comes from the server clock; the extra argument is
      // 30,000 for incoming calls and Long.MAX_VALUE for the other kinds. A value of zero or less
      // drops the event, and for calls it is later used as the notification timeout.
      long deadline = ServerClock.remaining(
          context,
          Long.parseLong(data.getOrDefault("expires", "0")),
          kind.equals("incoming-call") ? 30_000 : Long.MAX_VALUE);
      if (deadline <= 0) {
          if (kind.equals("incoming-call")) PermissionDiagnostics.record(context, "incoming.expired");
        return true;
      }
      if (!state.optBoolean("notifications", true) || !manager.areNotificationsEnabled()) {
          if (kind.equals("incoming-call") || kind.equals("knock"))
              PermissionDiagnostics.record(context, kind + ".notifications-disabled");
        return true;
      }
      if ((kind.equals("message") && !state.optBoolean("messageNotifications", true))
          || (kind.equals("knock") && !state.optBoolean("knocks", true))) {
        return true;
      }
      SharedPreferences preferences = prefs(context);
      boolean visible = MainActivity.isVisible();
      synchronized (PushManager.class) {
        // A stored "seen:" marker means this event was already shown or consumed, so redelivery of
        // the same event id does nothing.
        if (preferences.contains("seen:" + eventId)) {
          return true;
        }
        // Drop markers older than a day and reset ones dated in the future or unset.
        SharedPreferences.Editor editor = preferences.edit();
        long now = ServerClock.now(context);
        // Both "seen:" and "closed:" markers are swept, because dismiss writes "closed:" keys with
        // the same timestamp format. Example: with now at 100,000,000 ms, a marker at 10,000,000
        // falls below 13,600,000 and is removed, and a marker at 0 is restamped to 100,000,000.
        for (Map.Entry<String, ?> seenEntry : preferences.getAll().entrySet()) {
          if ((seenEntry.getKey().startsWith("seen:") || seenEntry.getKey().startsWith("closed:"))
              && seenEntry.getValue() instanceof Long) {
            long created = (Long) seenEntry.getValue();
            if (created <= 0 || created > now + 86_400_000L) {
              editor.putLong(seenEntry.getKey(), now);
            } else if (created < now - 86_400_000L) {
              editor.remove(seenEntry.getKey());
            }
          }
        }
        editor.apply();
      }

      boolean incoming = kind.equals("incoming-call");
      boolean missed = kind.equals("missed-call");
      String contactId = data.getOrDefault("contactId", "");
      if (missed) {
        if (!callId.matches("[a-f0-9]{32}")) {
          return true;
        }
        // A missed call first tears down any ringing notification for the same call and marks it
        // closed, before the missed-call notice is posted.
        dismiss(context, callId);
      }
      // A call already closed locally, for example declined before a late push arrives, is not
      // shown again.
      if (incoming && (!callId.matches("[a-f0-9]{32}") || preferences.contains(
          "closed:" + callId))) {
        return true;
      }
      String title = data.getOrDefault("title", "FenveLio");
      // Blank titles and titles over 64 characters drop the event rather than being cut.
      if (!contactId.matches("[a-f0-9]{32}") || title.trim().isEmpty()) {
        return true;
      }
      if (title.length() > 64) {
        return true;
      }
      // When the user is already reading this chat, the message's notification is removed and the
      // event is marked seen, so a later redelivery does not pop it up.
      if (kind.equals("message") && MainActivity.readingChat(
          identity.getString("id"),
          contactId)) {
        manager.cancel("message:" + contactId, 61);
        preferences.edit().putLong("seen:" + eventId, ServerClock.now(context)).apply();
        return true;
      }
      String preview = data.getOrDefault("preview", "");
      if (preview.length() > 1_600) {
        preview = preview.substring(0, 1_600);
      }
      if (missed) {
        preview = "true".equals(data.get("video")) ? "Пропущенный видеозвонок" : "Пропущенный звонок";
      } else if (incoming) {
        preview = "true".equals(data.get("video")) ? "Входящий видеозвонок" : "Входящий звонок";
      } else if (kind.equals("knock")) {
        preview = "Друг стучится к вам";
      } else if (preview.isEmpty()) {
        preview = "Новое сообщение";
      }

      // The event id goes into the data URI, so each notification's PendingIntent stays distinct:
      // intents that differ only in extras would share one PendingIntent, and FLAG_UPDATE_CURRENT
      // would overwrite the extras of the earlier one.
      Intent open = new Intent(context, MainActivity.class).setAction("open-notification")
        .setData(Uri.parse("fenvelio://notification/" + Uri.encode(
            eventId)))
        .putExtra("callId", callId)
        .putExtra("contactId", contactId)
        .putExtra("profileId", identity.getString("id"));
      PendingIntent openPending = PendingIntent.getActivity(
          context,
          0,
          open,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // Missed calls get their own channel name but take the calls mode, so they follow the user's
      // call sound settings.
      String type = incoming ? "calls" : missed ? "missed" : kind.equals("knock") ? "knocks" : "messages";
      Notification.Builder builder = new Notification.Builder(context, NotificationPreferences
        .channel(type, NotificationPreferences.mode(
            state,
            missed ? "calls" : type)))
        .setSmallIcon(R.drawable.logo_mark)
        .setContentTitle(title)
        .setContentText(preview)
        .setContentIntent(openPending)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setAutoCancel(!incoming)
        .setOnlyAlertOnce(incoming)
        .setCategory(
            incoming
                ? Notification.CATEGORY_CALL
                : missed ? Notification.CATEGORY_MISSED_CALL : Notification.CATEGORY_MESSAGE);
      if (missed && avatar(state, contactId) != null) builder.setLargeIcon(avatar(
          state,
          contactId));
      if (kind.equals("message")) {
        builder.setStyle(new Notification.BigTextStyle().bigText(preview));
      }
      if (incoming) {
        PendingIntent answer = PendingIntent.getActivity(
            context,
            1,
            new Intent(open).setAction("answer-notification"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent decline = PendingIntent.getBroadcast(
            context,
            2,
            new Intent(context, NotificationActionReceiver.class).setAction("decline")
              .setData(Uri.parse("fenvelio://call/" + callId))
                .putExtra("callId", callId)
                .putExtra("profileId", identity.getString("id")),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing keeps the ringing notification from being swiped away, and the timeout removes
        // it when the call's remaining time runs out.
        builder.setTimeoutAfter(deadline).setOngoing(true);
        Bitmap avatar = avatar(state, contactId);
        if (avatar != null) {
          builder.setLargeIcon(avatar);
        }
        // API 31 and later get the system call style with a caller Person; older versions get
        // plain decline and answer actions.
        if (Build.VERSION.SDK_INT >= 31) {
          Person.Builder personBuilder = new Person.Builder()
            .setName(title)
            .setImportant(true);
          if (avatar != null) {
            personBuilder.setIcon(Icon.createWithBitmap(avatar));
          }
          Person caller = personBuilder.build();
          builder.setStyle(Notification.CallStyle.forIncomingCall(caller, decline, answer)
            .setIsVideo("true".equals(data.get("video"))));
        } else {
          builder.addAction(new Notification.Action.Builder(null, "Отклонить", decline).build())
            .addAction(new Notification.Action.Builder(null, "Ответить", answer).build());
        }
        // The full-screen call screen is attached only while MainActivity is not visible; the
        // in-app UI handles the visible case. The screen gets an elapsed-realtime deadline, so its
        // timer is not affected by wall-clock changes.
        if (!visible) {
          builder.setFullScreenIntent(PendingIntent.getActivity(
                  context,
                  3,
                  new Intent(context, IncomingCallActivity.class).setData(open.getData())
              .putExtras(open)
              .putExtra("title", title)
              .putExtra("video", "true".equals(data.get("video")))
              .putExtra(
                  "deadlineElapsed",
                  SystemClock.elapsedRealtime() + deadline),
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT),
        true);
        }
      }
      Notification notification = builder.build();
      if (incoming) {
        // FLAG_INSISTENT makes the call sound repeat until the notification is cancelled or the
        // user acts on it.
        notification.flags |= Notification.FLAG_INSISTENT;
      }
      // Tags decide what replaces what: one ringing and one missed notice per call, and one
      // message or knock per contact, so a newer message from the same contact replaces the older
      // one. The "call:" tag with id 60 must match what dismiss cancels.
      String tag = incoming
          ? "call:" + callId
          : missed
            ? "missed-call:" + callId
            : kind + ":" + contactId;
      manager.notify(tag, incoming ? 60 : 61, notification);
      if (incoming) {
          PermissionDiagnostics.record(context, visible ? "incoming.notification.foreground" : "incoming.notification.background");
      }
      // The "seen:" marker is written only after posting succeeds, so an exception before this
      // point leaves the event free to be tried again.
      preferences.edit().putLong("seen:" + eventId, ServerClock.now(context)).apply();
        if (kind.equals("knock")) PermissionDiagnostics.record(context, visible ? "knock.notification.foreground" : "knock.notification.background");
      MainActivity.pushChanged();
      return true;
      } catch (Exception ignored) {
          PermissionDiagnostics.record(context, "notification.processing-failed");
      return false;
      }
    }
  }
}
