/*
 * Stores each refreshed messaging token in PushManager's preferences, then calls connect, and
 * passes incoming message data to PushManager.receiveRemote.
 */
package ru.fenvelio.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushManager.prefs(this).edit().putString("token", token).apply();
        PushManager.connect(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushManager.receiveRemote(this, message.getData());
    }
}
