/*
 * Foreground service that keeps the app running during a call, showing an ongoing notification
 * with an end action and holding a partial wake lock. A start command with the "end" action (sent
 * by that notification button), or removal of the task, ends the call through MainActivity and
 * stops the service. Any other start command shows notification 41 and takes the wake lock once;
 * onDestroy releases the lock.
 */
package ru.fenvelio.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class CallService extends Service {
    private PowerManager.WakeLock wake;

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating the channel on every onCreate does no harm, because Android keeps an existing
        // channel's settings.
        manager.createNotificationChannel(new NotificationChannel(
            "call", "Активный звонок", NotificationManager.IMPORTANCE_LOW
        ));
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && "end".equals(intent.getAction())) {
            MainActivity.endFromNotification();
            stopSelf();
            return START_NOT_STICKY;
        }
        Intent open = new Intent(this, MainActivity.class);
        // Request codes 0 and 1 keep the open and end PendingIntents apart.
        PendingIntent content = PendingIntent.getActivity(
            this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent end = new Intent(this, CallService.class).setAction("end");
        PendingIntent stop = PendingIntent.getService(
            this, 1, end, PendingIntent.FLAG_IMMUTABLE
        );
        Notification value = new Notification.Builder(this, "call")
            .setSmallIcon(R.drawable.logo_mark)
            .setContentTitle("Звонок FenveLio")
            .setContentText("Нажмите, чтобы вернуться к разговору")
            .setOngoing(true)
            .setContentIntent(content)
            .setCategory(Notification.CATEGORY_CALL)
            .addAction(new Notification.Action.Builder(
                null, "Завершить", stop
            ).build())
            .build();
        // The microphone type is declared only on API 30+ and only while RECORD_AUDIO is granted;
        // API 29 declares media playback alone.
        if (Build.VERSION.SDK_INT >= 29) {
            boolean microphone = Build.VERSION.SDK_INT >= 30 && checkSelfPermission(
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED;
            startForeground(41, value, microphone
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(41, value);
        }
        // A repeat start command keeps the lock it already holds; the timeout caps it at 12 h,
        // which is 43,200,000 ms.
        if (wake == null) {
            PowerManager power = getSystemService(PowerManager.class);
            wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenveLio:call");
            wake.acquire(12 * 60 * 60 * 1000L);
        }
        // Not sticky: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Swiping the app away ends the call as the notification action does.
     */
    @Override public void onTaskRemoved(Intent intent) {
        MainActivity.endFromNotification();
        stopSelf();
    }

    @Override public void onDestroy() {
        // isHeld guards against a lock that its 12-hour timeout has already released.
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }
}
