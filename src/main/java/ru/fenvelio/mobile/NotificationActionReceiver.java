/*
 * Handles the decline action from a call notification. It checks the action and the 32-hex call
 * id, dismisses the call locally right away, then on PushManager.IO posts the decline to the
 * server with the stored token. goAsync keeps the broadcast open until that work ends.
 */
package ru.fenvelio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra("callId");
        String profileId = intent.getStringExtra("profileId");
        if (!"decline".equals(intent.getAction()) || callId == null
            || !callId.matches("[a-f0-9]{32}")) return;
        // Closes the call locally as the call screen's decline does, so a late push does not ring
        // it again.
        PushManager.dismiss(context, callId);
        // Without goAsync the broadcast could end before the network request on the IO executor
        // finishes.
        PendingResult result = goAsync();
        PushManager.IO.execute(() -> {
            try {
                JSONObject data = new JSONObject(new SecureState(context).load())
                    .optJSONObject("identity");
                // The server is told only when the stored identity matches the profile in the
                // intent; MainActivity is notified either way.
                if (data != null && data.optString("id").equals(profileId)) {
                    PushManager.request(
                        context,
                        "/v1/chat/calls/" + callId + "/decline",
                        data.getString("token"),
                        "POST",
                        new JSONObject()
                    );
                }
                MainActivity.pushChanged();
            } catch (Exception ignored) {
            } finally {
                // The pending result is always finished, even after an exception, so the broadcast
                // never stays open.
                result.finish();
            }
        });
    }
}
