/*
 * Checks how the app handles call audio and the ongoing call, all driven through bridge requests
 * from the launched MainActivity's WebView. The first test starts a call and expects audio focus,
 * in-communication mode, a started CallService and the keep-screen-on flag. It then checks the
 * proximity and speaker requests, ends the call and expects each of those to be undone. The second
 * test runs CallService directly and replays its notification's action into it, expecting a hangup
 * event for the page and the service to stop itself.
 */
package ru.fenvelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Call audio and the ongoing call. */
public class CallTest extends AppCase {
    @Test
    public void callAudioIsTakenAndGivenBack() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // The proximity wake lock level is marked as supported before launch, because the
        // proximity request later is expected to report itself active.
        shadowOf(context.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        // Two communication devices, the earpiece with id 1 and the speaker with id 2; device()
        // gives each its own id so the app can tell them apart.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(
                device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2)));
        // Starting from ringtone mode lets the test see the switch to in-communication, and later
        // check that ending the call restores exactly this mode.
        audio.setMode(AudioManager.MODE_RINGTONE);
        launch();
        assertEquals(true, call("{\"method\":\"call\",\"active\":true}").get("data"));
        assertTrue(shadowOf(audio).getLastAudioFocusRequest() != null);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(CallService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Moves the main looper clock on 200 ms, so that route work the app posted with a delay
        // runs before the route is queried.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("У уха", call("{\"method\":\"audio-route\"}").getJSONObject("data").getString("label"));
        assertTrue(sent("audio-route"));

        assertTrue(call("{\"method\":\"proximity\",\"enabled\":true}").getJSONObject("data").getBoolean("active"));
        // The same request with video set is expected to leave proximity inactive.
        assertFalse(call("{\"method\":\"proximity\",\"enabled\":true,\"video\":true}").getJSONObject("data").getBoolean("active"));
        // Turning the speaker on and then off should switch the reported label between the two
        // built-in routes.
        assertEquals("Громкая связь", call("{\"method\":\"speaker\",\"enabled\":true}").getJSONObject("data").getString("label"));
        assertEquals("У уха", call("{\"method\":\"speaker\",\"enabled\":false}").getJSONObject("data").getString("label"));

        // Each assertion after ending the call checks that one of the effects seen at the start
        // has been undone.
        call("{\"method\":\"call\",\"active\":false}");
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertEquals(CallService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(audio).getLastAbandonedAudioFocusRequest() != null);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void ongoingCallNotificationEndsTheCall() throws Exception {
        launch();
        // Starts the service with flags 0 and start id 1, without an intent, and reads the
        // notification it put in the foreground.
        ServiceController<CallService> service = Robolectric.buildService(CallService.class).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(41, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Завершить", ongoing.actions[0].title);
        // The intent saved in the action's PendingIntent is fed back to the same service as start
        // id 2, as a tap on the action would deliver it.
        Intent end = shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();
        service.withIntent(end).startCommand(0, 2);
        // Idling the main looper lets the hangup event the service posts reach the page's scripts
        // before sent() looks for it.
        ShadowLooper.idleMainLooper();
        assertTrue(sent("hangup"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** A built-in audio device with its own id, as a phone gives each of its devices. */
    private static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // Writes the id by reflection into the nested mPort.mHandle.mId field of the built device.
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mPort"), "mHandle"), "mId", id);
        return device;
    }
}
