/*
 * Tracks how the app's notification and full-screen-intent permissions change over time, so they
 * can be put into a text report. record snapshots the permission, power, lock and call-channel
 * state and appends it to a rolling log of up to 320 entries. It also writes separate logs when
 * fullScreen flips between entries or when the user marks a reset. An instance watches the
 * full-screen app-op on API 34 and later, logging each change and posting a callback to the main
 * thread until close unregisters it. All log writes go through record and its helpers, stored with
 * AtomicFile in the app's files directory.
 */
package ru.fenvelio.mobile;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PermissionDiagnostics implements AutoCloseable {
    /**
     * A random 8-character tag fixed for as long as the class stays loaded. It is stored in every
     * entry so that two entries can be recognised as coming from the same process.
     */
    private static final String RUN =
            UUID.randomUUID().toString().substring(0, 8);
    /**
     * The maximum number of routine entries kept in notification-permissions.json; the oldest
     * entries are dropped from the front.
     */
    private static final int LIMIT = 320;
    private final Context context;
    private final AppOpsManager appOps;
    /**
     * Non-null only while an app-op watch is registered; close uses it to unregister.
     */
    private AppOpsManager.OnOpChangedListener listener;

    PermissionDiagnostics(Context source, Runnable onChanged) {
        context = source.getApplicationContext();
        appOps = context.getSystemService(AppOpsManager.class);
        record(source, "observer.started");
        if (Build.VERSION.SDK_INT >= 34) {
            String op = AppOpsManager.permissionToOp(
                    "android.permission.USE_FULL_SCREEN_INTENT"
            );
            if (op != null) {
                listener = (changedOp, changedPackage) -> {
                    // A null package counts as a change for this app; only a non-null package that
                    // differs from this app is skipped.
                    if (changedPackage != null
                            && !context.getPackageName().equals(changedPackage)) {
                        return;
                    }
                    record(context, "android.full-screen-appop.changed");
                    // onChanged runs on the main looper, whatever thread delivers the app-op
                    // callback.
                    new Handler(Looper.getMainLooper()).post(onChanged);
                };
                try {
                    appOps.startWatchingMode(
                            op,
                            context.getPackageName(),
                            listener
                    );
                } catch (RuntimeException unavailable) {
                    // If the system refuses the watch, the instance keeps working without one and
                    // close then does nothing.
                    listener = null;
                    record(source, "appop-watcher.unavailable");
                }
            }
        }
    }

    /**
     * Below API 34 fullScreen is reported as true, because canUseFullScreenIntent only exists from
     * that level. Below API 29 the manifest permission counts as granted, and backgroundRestricted
     * is false below API 28.
     */
    static JSONObject snapshot(Context context) throws JSONException {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        JSONObject object = new JSONObject()
                .put("fullScreen", Build.VERSION.SDK_INT < 34
                        || manager.canUseFullScreenIntent())
                .put("manifestPermission", Build.VERSION.SDK_INT < 29
                        || context.checkSelfPermission(
                        "android.permission.USE_FULL_SCREEN_INTENT"
                ) == PackageManager.PERMISSION_GRANTED)
                .put("notifications", manager.areNotificationsEnabled())
                .put("interruptionFilter", manager.getCurrentInterruptionFilter())
                .put("screenInteractive", context.getSystemService(PowerManager.class).isInteractive())
                .put("screenLocked", context.getSystemService(KeyguardManager.class).isKeyguardLocked())
                .put("backgroundRestricted", Build.VERSION.SDK_INT >= 28
                        && context.getSystemService(ActivityManager.class).isBackgroundRestricted())
                .put("batteryUnrestricted",
                        context.getSystemService(PowerManager.class)
                                .isIgnoringBatteryOptimizations(context.getPackageName())
                );
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                String op = AppOpsManager.permissionToOp(
                        "android.permission.USE_FULL_SCREEN_INTENT"
                );
                // The raw check reads the mode without throwing. If the platform cannot map the
                // permission to an op, the field is "unavailable" instead of a mode name.
                int mode = op == null
                        ? AppOpsManager.MODE_ERRORED
                        : context.getSystemService(AppOpsManager.class)
                        .unsafeCheckOpRawNoThrow(
                                op,
                                android.os.Process.myUid(),
                                context.getPackageName()
                        );
                object.put("fullScreenAppOp", op == null ? "unavailable" : mode(mode));
            } catch (RuntimeException unavailable) {
                object.put("fullScreenAppOp", "unavailable");
            }
        }
        // Only channels whose id starts with the PushManager.CALLS prefix are listed, each with
        // its importance, whether a sound is set, and whether it vibrates.
        JSONArray channels = new JSONArray();
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            if (channel.getId().startsWith(PushManager.CALLS)) {
                channels.put(new JSONObject()
                        .put("id", channel.getId())
                        .put("importance", channel.getImportance())
                        .put("sound", channel.getSound() != null)
                        .put("vibrate", channel.shouldVibrate()));
            }
        }
        // Stored preferences are optional: any failure while loading or reading them sets
        // appPreferencesUnavailable, and the rest of the snapshot is kept.
        try {
            JSONObject stored = new JSONObject(new SecureState(context).load());
            object.put("appNotifications", stored.optBoolean("notifications", true))
                    .put("callAlertMode", NotificationPreferences.mode(stored, "calls"));
            object.put("knockSound", NotificationPreferences.knockStatus(context, stored));
        } catch (Exception ignored) {
            object.put("appPreferencesUnavailable", true);
        }
        return object.put("callChannels", channels);
    }

    /**
     * Unknown modes are kept as their decimal number, so the report still shows them.
     */
    private static String mode(int value) {
        switch (value) {
            case AppOpsManager.MODE_ALLOWED:
                return "allowed";
            case AppOpsManager.MODE_IGNORED:
                return "ignored";
            case AppOpsManager.MODE_ERRORED:
                return "denied";
            case AppOpsManager.MODE_DEFAULT:
                return "default";
            case AppOpsManager.MODE_FOREGROUND:
                return "foreground";
            default:
                return Integer.toString(value);
        }
    }

    private static AtomicFile file(Context context, String name) {
        return new AtomicFile(new File(context.getFilesDir(), name));
    }

    /**
     * A missing, unreadable or corrupt log reads as an empty array, so logging starts over instead
     * of failing.
     */
    private static JSONArray read(Context context, String name) {
        try {
            return new JSONArray(new String(
                    file(context, name).readFully(),
                    StandardCharsets.UTF_8
            ));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * stream stays null if startWrite itself throws; in that case there is nothing to roll back
     * before the error is rethrown.
     */
    private static void write(Context context, String name, JSONArray value)
            throws IOException {
        AtomicFile output = file(context, name);
        FileOutputStream stream = null;
        try {
            stream = output.startWrite();
            stream.write(value.toString().getBytes(StandardCharsets.UTF_8));
            output.finishWrite(stream);
        } catch (IOException error) {
            if (stream != null) {
                output.failWrite(stream);
            }
            throw error;
        }
    }

    /**
     * Keeps the last capacity elements in order. For example, 5 items with capacity 3 copies
     * indices 2, 3 and 4, and a capacity at or above the length copies everything.
     */
    private static JSONArray tail(JSONArray source, int capacity)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = Math.max(0, source.length() - capacity); i < source.length(); i++) {
            result.put(source.get(i));
        }
        return result;
    }

    /**
     * Trims to capacity - 1 before adding, so the file holds at most capacity entries. With
     * capacity 64, that is 63 old entries plus the new one.
     */
    private static void append(
            Context context, String name, JSONObject value, int capacity
    ) throws Exception {
        JSONArray items = tail(read(context, name), capacity - 1);
        items.put(value);
        write(context, name, items);
    }

    /**
     * Synchronized so that the read-modify-write of the three logs does not interleave between
     * threads. Any failure, from the snapshot to the write, is swallowed, so callers never see an
     * exception.
     */
    static synchronized void record(Context context, String event) {
        try {
            JSONObject current = snapshot(context)
                    .put("event", event)
                    .put("utc", Instant.now().toString())
                    .put("elapsedMs", SystemClock.elapsedRealtime())
                    .put("pid", android.os.Process.myPid())
                    .put("run", RUN)
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("bootCount", Settings.Global.getInt(
                            context.getContentResolver(),
                            Settings.Global.BOOT_COUNT,
                            -1
                    ));
            JSONArray items = read(context, "notification-permissions.json");
            JSONArray retained = tail(items, LIMIT - 1);
            // previous comes from the untrimmed list, so the comparison is with the latest stored
            // entry. An empty log, or a last element that is not an object, yields null and no
            // transition is logged.
            JSONObject previous = items.optJSONObject(items.length() - 1);
            // A previous entry without fullScreen reads as false, so a current true still counts
            // as a change.
            if (previous != null
                    && previous.optBoolean("fullScreen")
                    != current.getBoolean("fullScreen")) {
                // Transitions go to their own 64-entry file, so they outlive rotation out of the
                // 320-entry routine log. sameProcess tells whether both entries carry the current
                // RUN tag.
                append(context, "notification-permission-changes.json",
                        new JSONObject()
                                .put("from", previous)
                                .put("to", current)
                                .put("sameProcess", RUN.equals(
                                        previous.optString("run")
                                ))
                                .put("observation", "State changed between these observations; Android does not identify the responsible app."),
                        64);
            }
            // The new entry is added after the transition check, so the routine log holds at most
            // 320 entries, with this one last.
            retained.put(current);
            write(context, "notification-permissions.json", retained);
            // A user-marked reset stores the current entry together with the last 40 routine
            // entries, this one included, in a file capped at 8 incidents.
            if ("user.permission-reset".equals(event)) {
                append(context, "notification-permission-incidents.json",
                        new JSONObject()
                                .put("marked", current)
                                .put("recentEvents", tail(retained, 40)),
                        8);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Records a report.saved event first, so the log contains a fresh entry. It then writes a
     * header of build, device and install details, the current snapshot, and the transition,
     * incident and routine logs, each oldest first.
     */
    static synchronized String report(Context context) throws Exception {
        record(context, "report.saved");
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        String installer;
        // API 30 and later use getInstallSourceInfo, and older releases use
        // getInstallerPackageName. Any exception from either call reports "unavailable".
        try {
            installer = Build.VERSION.SDK_INT >= 30
                    ? context.getPackageManager()
                    .getInstallSourceInfo(context.getPackageName())
                    .getInstallingPackageName()
                    : context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName());
        } catch (Exception unavailable) {
            installer = "unavailable";
        }
        StringBuilder output = new StringBuilder()
                .append("FenveLio — диагностика разрешения экрана звонка\n")
                .append("Version: ").append(BuildConfig.VERSION_NAME)
                .append(" (code ").append(BuildConfig.VERSION_CODE).append(")\n")
                .append("Package: ").append(context.getPackageName()).append('\n')
                .append("Phone: ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append('\n')
                .append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
                .append("Security patch: ").append(Build.VERSION.SECURITY_PATCH).append('\n')
                .append("Build: ").append(Build.DISPLAY).append('\n')
                .append("Installer: ").append(installer).append('\n')
                .append("Installed: ").append(Instant.ofEpochMilli(info.firstInstallTime)).append('\n')
                .append("Updated: ").append(Instant.ofEpochMilli(info.lastUpdateTime)).append('\n')
                .append("No names, email, messages, call contents, tokens, files or network addresses are recorded.\n")
                .append("Diagnostics format: 2; transitions retained independently from routine events.\n")
                .append("Current state:\n").append(snapshot(context).toString(2))
                .append("\nObserved full-screen permission changes (oldest first):\n");
        JSONArray transitions = read(
                context,
                "notification-permission-changes.json"
        );
        for (int i = 0; i < transitions.length(); i++) {
            output.append(transitions.getJSONObject(i)).append('\n');
        }
        output.append("\nUser-marked incidents (oldest first):\n");
        JSONArray incidents = read(
                context,
                "notification-permission-incidents.json"
        );
        for (int i = 0; i < incidents.length(); i++) {
            output.append(incidents.getJSONObject(i)).append('\n');
        }
        output.append("\nEvents (oldest first):\n");
        JSONArray events = read(context, "notification-permissions.json");
        for (int i = 0; i < events.length(); i++) {
            output.append(events.getJSONObject(i).toString()).append('\n');
        }
        return output.toString();
    }

    /**
     * Unregisters only when a watch exists and ignores a RuntimeException from the system.
     * Clearing the listener makes later calls do nothing.
     */
    @Override
    public void close() {
        if (listener != null) {
            try {
                appOps.stopWatchingMode(listener);
            } catch (RuntimeException ignored) {
            }
            listener = null;
        }
    }
}
