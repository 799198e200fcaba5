/*
 * Holds a proximity screen-off wake lock only while a call is marked connected and audio is going
 * to the built-in earpiece. state() sets the connected flag. Audio device changes, and on Android
 * 12 and later communication-device changes, call update() again. update() then takes or releases
 * the lock to match. close() releases the lock and removes both listeners. status() reports the
 * same conditions as JSON.
 */
package ru.fenvelio.mobile;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import org.json.JSONException;
import org.json.JSONObject;

final class ProximityController {
    private final AudioManager audio;
    private final PowerManager.WakeLock wake;
    /**
     * Plugging in or removing a headset re-runs update(), so the lock is dropped when audio leaves
     * the earpiece.
     */
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { update(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { update(); }
    };
    /**
     * Set only on Android 12 and later; the same instance is kept so close() can remove it.
     */
    private AudioManager.OnCommunicationDeviceChangedListener route;
    private boolean connected;
    
    ProximityController(Context context) {
        audio = context.getSystemService(AudioManager.class);

        PowerManager power = context.getSystemService(PowerManager.class);
        // Null when the device has no proximity lock level; update() then does nothing and
        // status() reports "available" false.
        wake = power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
                ? power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "FenveLio:ear") : null;
        if (wake != null) wake.setReferenceCounted(false);

        audio.registerAudioDeviceCallback(devices, new Handler(Looper.getMainLooper()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            route = device -> update();
            audio.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), route);
        }
}
    
    void state(boolean wanted, boolean open) {
        // Video or screen sharing keeps the screen lit, so proximity never blanks it then.
        connected = wanted && !open;
        update();
    }
    
    JSONObject status() throws JSONException {
        return new JSONObject()
                .put("available", wake != null)
                .put("earpiece", earpiece())
                .put("active", wake != null && wake.isHeld());
    }
    
    private boolean earpiece() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = audio.getCommunicationDevice();
            return device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        }
        // Before Android 12 there is no communication-device query, so the earpiece is assumed
        // when speaker, Bluetooth SCO and wired headset are all off.
        return !audio.isSpeakerphoneOn() && !audio.isBluetoothScoOn() && !audio.isWiredHeadsetOn();
    }
    
    void update() {
        if (wake == null) return;
        boolean enabled = connected && earpiece();
        // The timeout is 12 * 60 * 60 * 1000 = 43,200,000 ms (12 hours), so the lock ends by
        // itself if it is never released.
        if (enabled && !wake.isHeld()) wake.acquire(12 * 60 * 60 * 1000L);
        else if (!enabled && wake.isHeld()) wake.release();
}
    
    void close() {
        // Clearing the flag before update() releases the lock while the listeners are still
        // registered.
        connected = false;
        update();
        audio.unregisterAudioDeviceCallback(devices);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && route != null) {
            audio.removeOnCommunicationDeviceChangedListener(route);
}
    }
}
