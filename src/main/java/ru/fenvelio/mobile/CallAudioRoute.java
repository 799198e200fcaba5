/*
 * Keeps call audio in communication mode and routes it to a headset, the earpiece or the
 * loudspeaker. Device, playback, route and mode callbacks all go through refresh, which debounces
 * them into one apply on the main looper 100 ms later; apply sets the mode and device and then
 * always runs the changed callback. Nothing happens until start is called, because refresh and
 * apply return early while inactive. stop releases the route but keeps the listeners, so start can
 * be called again; close stops for good and unregisters them. status reports the route that is
 * actually in use, next to the requested one.
 */
package ru.fenvelio.mobile;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class CallAudioRoute implements AutoCloseable {
    private final AudioManager audio;
    /**
     * Callbacks registered with this handler and the debounced apply run on the main looper; the
     * API 31+ listeners use the main executor, so the flags below are only touched from the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable instance, so removeCallbacks in refresh can cancel a pending apply
     * before posting it again.
     */
    private final Runnable settle = this::apply;
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { refresh(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { refresh(); }
    };
    private final AudioManager.AudioPlaybackCallback playback = new AudioManager.AudioPlaybackCallback() {
        @Override public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) { refresh(); }
    };
    /**
     * Run after every apply attempt, including attempts where routing threw.
     */
    private final Runnable changed;
    /**
     * Set only on API 31+, and close removes them only under the same version check.
     */
    private AudioManager.OnCommunicationDeviceChangedListener route;
    private AudioManager.OnModeChangedListener mode;
    /**
     * Set by start and cleared by stop, while closed is one-way; either one makes refresh and
     * apply return early.
     */
    private boolean active;
    private boolean closed;
    /**
     * The speaker state the user asked for, which can differ from the route status reports.
     */
    private boolean loudspeaker;

    CallAudioRoute(Context context, Runnable changed) {
        this.changed = changed;
        audio = context.getSystemService(AudioManager.class);
        audio.registerAudioDeviceCallback(devices, handler);
        audio.registerAudioPlaybackCallback(playback, handler);
        if (Build.VERSION.SDK_INT >= 31) {
            route = device -> refresh();
            mode = newMode -> refresh();
            audio.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), route);
            audio.addOnModeChangedListener(context.getMainExecutor(), mode);
        }
    }

    /**
     * Each call begins with speaker off, so a headset or the earpiece is preferred; apply runs now
     * and refresh schedules a second pass that catches devices that change while the route
     * settles.
     */
    void start() {
        active = true;
        loudspeaker = false;
        apply();
        refresh();
    }

    void speaker(boolean enabled) {
        loudspeaker = enabled;
        apply();
        refresh();
    }

    /**
     * Debounce: every event restarts the 100 ms delay, so events at 0, 40 and 90 ms lead to one
     * apply at about 190 ms.
     */
    void refresh() {
        if (closed || !active) return;
        handler.removeCallbacks(settle);
        handler.postDelayed(settle, 100);
    }

    /**
     * On API 31+, without the speaker it keeps the current communication device if it is a headset
     * that is still listed, otherwise it takes the first listed headset. Next it looks for the
     * built-in speaker or earpiece as requested, then falls back to the built-in speaker, and
     * returns null when none of these is listed.
     */
    private AudioDeviceInfo target() {
        if (Build.VERSION.SDK_INT < 31) return null;
        List<AudioDeviceInfo> devices = audio.getAvailableCommunicationDevices();
        if (!loudspeaker) {
            AudioDeviceInfo current = audio.getCommunicationDevice();
            // The id match confirms that the current device is still among the available ones.
            if (current != null && headset(current.getType()) && devices.stream()
                .anyMatch(device -> device.getId() == current.getId())) return current;
            for (AudioDeviceInfo device : devices) if (headset(device.getType())) return device;
        }
        int type = loudspeaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        for (AudioDeviceInfo device : devices) if (device.getType() == type) return device;
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return device;
        }
        return null;
    }

    private void apply() {
        if (closed || !active) return;
        try {
            if (audio.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo device = target();
                AudioDeviceInfo current = audio.getCommunicationDevice();
                // Compared by id so a device already in use is not set again; a real change fires
                // the route listener, and the apply it schedules then finds nothing to do.
                if (device != null && (current == null || device.getId() != current.getId())) {
                    audio.setCommunicationDevice(device);
                }
            } else if (audio.isSpeakerphoneOn() != loudspeaker) {
                audio.setSpeakerphoneOn(loudspeaker);
            }
        } catch (RuntimeException ignored) {
        } finally {
            changed.run();
        }
    }

    /**
     * On API 31+ with a communication device set, speaker and earpiece come from its type.
     * Otherwise they come from the speakerphone, Bluetooth SCO and wired headset flags. The label
     * picks the speakerphone, at-the-ear or headphones text.
     */
    JSONObject status() throws JSONException {
        AudioDeviceInfo current = Build.VERSION.SDK_INT >= 31
            ? audio.getCommunicationDevice() : null;
        boolean speaker = current == null
            ? audio.isSpeakerphoneOn()
            : current.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        boolean earpiece = current == null
            ? !speaker && !audio.isBluetoothScoOn() && !audio.isWiredHeadsetOn()
            : current.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        return new JSONObject().put("active", active).put("speaker", speaker)
            .put("earpiece", earpiece).put("requestedSpeaker", loudspeaker)
            .put("label", speaker ? "Громкая связь" : earpiece ? "У уха" : "Наушники");
    }

    /**
     * Only releases the route and cancels any pending apply; the listeners stay registered.
     */
    void stop() {
        active = false;
        handler.removeCallbacks(settle);
        if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
        else audio.setSpeakerphoneOn(false);
    }

    /**
     * closed is set first, so a callback that arrives later cannot schedule or run apply.
     */
    @Override public void close() {
        closed = true;
        stop();
        audio.unregisterAudioDeviceCallback(devices);
        audio.unregisterAudioPlaybackCallback(playback);
        if (Build.VERSION.SDK_INT >= 31) {
            audio.removeOnCommunicationDeviceChangedListener(route);
            audio.removeOnModeChangedListener(mode);
        }
    }

    /**
     * These types are preferred over the built-in devices when speaker is not requested: Bluetooth
     * SCO, BLE headset, wired headset or headphones, USB headset and hearing aid.
     */
    static boolean headset(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || type == AudioDeviceInfo.TYPE_BLE_HEADSET
            || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || type == AudioDeviceInfo.TYPE_USB_HEADSET
            || type == AudioDeviceInfo.TYPE_HEARING_AID;
    }
}
