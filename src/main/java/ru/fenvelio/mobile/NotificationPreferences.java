/*
 * Maps each kind's alert setting to a notification channel id, creates a channel for every kind
 * and mode pair, and reports the knock channel's state. mode normalizes a setting to sound,
 * vibrate or silent; channel turns a kind and mode into an id. create and knockStatus both build
 * their ids through these two, so a new kind or mode has to be handled in all three places.
 * knockStatus combines the channel with audio and interruption state into JSON.
 */
package ru.fenvelio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

final class NotificationPreferences {
    /**
     * Reads "<kind>Alert", such as "knocksAlert"; a missing key or any other value gives "sound".
     */
    static String mode(JSONObject settings, String kind) {
        String value = settings.optString(kind + "Alert", "sound");
        return value.equals("silent") || value.equals("vibrate") ? value : "sound";
    }

    /**
     * Any unknown kind maps to messages. Sound mode uses the base id, so kind "missed" with mode
     * "vibrate" gives "missed-calls-v1-vibrate-v2".
     */
    static String channel(String kind, String mode) {
        String base = kind.equals("calls") ? PushManager.CALLS
            : kind.equals("missed") ? "missed-calls-v1"
            : kind.equals("knocks") ? PushManager.KNOCKS : PushManager.MESSAGES;
        return mode.equals("sound") ? base : base + "-" + mode + "-v2";
    }

    static Uri knockSound(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/knock");
    }

    /**
     * When the channel does not exist, channelEnabled, soundConfigured and vibrate are all false.
     */
    static JSONObject knockStatus(Context context, JSONObject settings) throws JSONException {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        AudioManager audio = context.getSystemService(AudioManager.class);
        NotificationChannel channel = notifications.getNotificationChannel(
            channel("knocks", mode(settings, "knocks"))
        );
        Uri sound = channel == null ? null : channel.getSound();
        JSONObject status = new JSONObject()
            .put("enabled", settings.optBoolean("knocks", true))
            .put("mode", mode(settings, "knocks"))
            .put("channelEnabled", channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE)
            .put("soundConfigured", channel != null
                && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
                && sound != null)
            .put("vibrate", channel != null && channel.shouldVibrate())
            .put("volume", audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
            .put("volumeMax", audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION))
            .put("ringerMode", audio.getRingerMode())
            .put("interruptionFilter", notifications.getCurrentInterruptionFilter());
        // Only a sound stored as an android.resource of this package is opened; it counts as
        // readable when it opens and is longer than 44 bytes, any failure gives false, and in
        // every other case the key is left out.
        if (sound != null && ContentResolver.SCHEME_ANDROID_RESOURCE.equals(sound.getScheme())
            && context.getPackageName().equals(sound.getAuthority())) {
            try (AssetFileDescriptor file = context.getContentResolver()
                .openAssetFileDescriptor(sound, "r")) {
                status.put("soundReadable", file != null && file.getLength() > 44);
            } catch (Exception error) {
                status.put("soundReadable", false);
            }
        }
        // For a settings default sound, the check is whether the device has an actual default tone
        // of that type; an exception leaves the key out.
        if (sound != null && RingtoneManager.isDefault(sound)) {
            try {
                status.put("defaultTonePresent", RingtoneManager.getActualDefaultRingtoneUri(
                    context,
                    RingtoneManager.getDefaultType(sound)
                ) != null);
            } catch (RuntimeException ignored) {
            }
        }
        return status;
    }

    /**
     * Existing channels are skipped, so the settings a user has changed on them are not touched.
     */
    static void create(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (String kind : new String[] { "calls", "missed", "messages", "knocks" }) {
            for (String mode : new String[] { "sound", "vibrate", "silent" }) {
                if (manager.getNotificationChannel(channel(kind, mode)) != null) continue;
                String label = kind.equals("calls") ? "Входящие звонки"
                    : kind.equals("missed") ? "Пропущенные звонки"
                    : kind.equals("knocks") ? "Стуки друзей" : "Сообщения";
                NotificationChannel item = new NotificationChannel(
                    channel(kind, mode),
                    label + (mode.equals("vibrate") ? " · вибрация"
                        : mode.equals("silent") ? " · без звука" : ""),
                    NotificationManager.IMPORTANCE_HIGH
                );
                item.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                // Patterns alternate delay and on/off times in ms: calls use 0 delay with 550 on,
                // 450 off, 550 on; the other kinds use 100, 90, 100.
                item.setVibrationPattern(kind.equals("calls")
                    ? new long[] { 0, 550, 450, 550 }
                    : new long[] { 0, 100, 90, 100 });
                item.enableVibration(!mode.equals("silent"));
                Uri sound = kind.equals("calls")
                    ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    : kind.equals("knocks")
                    ? knockSound(context)
                    : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Only sound mode gets a sound; calls play as a ringtone and the other kinds as
                // notifications.
                item.setSound(mode.equals("sound") ? sound : null,
                    new AudioAttributes.Builder().setUsage(kind.equals("calls")
                        ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                        : AudioAttributes.USAGE_NOTIFICATION).build());
                manager.createNotificationChannel(item);
            }
        }
    }
}
