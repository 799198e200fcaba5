/*
 * Full-screen incoming call window that can show over the lock screen and turn the screen on.
 * onCreate checks the call id, the deadline and that the profile matches the stored identity, and
 * finishes otherwise; the UI is built in code with an avatar or initial. Decline sends a broadcast
 * to NotificationActionReceiver and answer opens MainActivity. A 500 ms poll closes the window
 * once the "call:<id>" notification is gone or the deadline passes, and a static weak reference
 * lets dismiss close it from elsewhere.
 */
package ru.fenvelio.mobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class IncomingCallActivity extends Activity {
    /**
     * Weak, so this static field does not keep a finished window alive; onCreate replaces it and
     * onDestroy clears it only when it still points here.
     */
    private static WeakReference<IncomingCallActivity> current = new WeakReference<>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override public void run() {
            NotificationManager manager = getSystemService(NotificationManager.class);
            boolean alive = false;
            for (StatusBarNotification item : manager.getActiveNotifications()) {
                // Only a notification tagged "call:" plus this call id counts as the call still
                // ringing.
                if (("call:" + callId).equals(item.getTag())) alive = true;
            }
            // elapsedRealtime is monotonic, so changes to the wall clock do not move the deadline.
            if (!alive || SystemClock.elapsedRealtime() >= deadlineElapsed) {
                finish();
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };
    private String callId;
    private long deadlineElapsed;

    /**
     * Finishes only when the ids match, so a dismiss for another call leaves this window open; id
     * must not be null.
     */
    static void dismiss(String id) {
        IncomingCallActivity active = current.get();
        if (active != null && id.equals(active.callId)) {
            active.runOnUiThread(active::finish);
        }
    }

    /**
     * Converts dp to pixels; at density 2.5, dp(24) is 60.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color) {
        TextView item = new TextView(this);
        item.setText(value);
        item.setTextSize(size);
        item.setTextColor(color);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, dp(12), 0, dp(12));
        return item;
    }

    private Button button(String value, int color) {
        Button item = new Button(this);
        item.setText(value);
        item.setTextColor(Color.WHITE);
        item.setAllCaps(false);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(24));
        item.setBackground(shape);
        item.setMinHeight(dp(56));
        return item;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        current = new WeakReference<>(this);
        PermissionDiagnostics.record(this, "incoming.window.created");
        callId = getIntent().getStringExtra("callId");
        // The deadline comes from the intent when given; otherwise it comes from the expires extra
        // through ServerClock.remaining, with 30_000 passed in.
        deadlineElapsed = getIntent().getLongExtra("deadlineElapsed", 0);
        if (deadlineElapsed == 0) {
            deadlineElapsed = SystemClock.elapsedRealtime() + ServerClock.remaining(
                this, getIntent().getLongExtra("expires", 0), 30_000
            );
        }
        // The id must be exactly 32 lowercase hex characters, and an expired deadline closes the
        // window before anything is shown.
        if (callId == null || !callId.matches("[a-f0-9]{32}")
            || deadlineElapsed <= SystemClock.elapsedRealtime()) {
            finish();
            return;
        }
        // API 27+ has activity methods for this; older versions use the window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(28), dp(40), dp(28), dp(40));
        root.setBackgroundColor(Color.rgb(12, 18, 29));

        root.addView(text("FenveLio", 24, 0xffaa96ff));
        String title = getIntent().getStringExtra("title");
        if (title == null) title = "Друг";
        Bitmap bitmap;
        try {
            // A missing profileId extra throws here and falls into the catch, so the window also
            // closes when the extra is absent, when the stored state fails to load or parse, or
            // when the avatar lookup throws.
            JSONObject data = new JSONObject(new SecureState(this).load());
            if (!getIntent().getStringExtra("profileId")
                .equals(data.getJSONObject("identity").getString("id"))) {
                finish();
                return;
            }
            bitmap = PushManager.avatar(data, getIntent().getStringExtra("contactId"));
        } catch (Exception error) {
            finish();
            return;
        }
        // With no avatar, shows the first code point of the title, so a surrogate pair such as an
        // emoji stays whole; an empty title shows "?".
        if (bitmap != null) {
            ImageView avatar = new ImageView(this);
            avatar.setImageBitmap(bitmap);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable border = new GradientDrawable();
            border.setCornerRadius(dp(64));
            border.setColor(0xff1d293d);
            avatar.setBackground(border);
            avatar.setClipToOutline(true);
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(128), dp(128));
            size.gravity = Gravity.CENTER;
            size.topMargin = dp(36);
            size.bottomMargin = dp(24);
            root.addView(avatar, size);
        } else {
            root.addView(text(
                title.isEmpty() ? "?" : title.substring(0, title.offsetByCodePoints(0, 1)),
                64,
                0xffaa96ff
            ));
        }
        root.addView(text(title, 28, 0xffeef2ff));
        root.addView(text(
            getIntent().getBooleanExtra("video", false)
                ? "Входящий видеозвонок"
                : "Входящий звонок",
            17,
            0xff97a6bd
        ));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, dp(44), 0, 0);
        Button decline = button("Отклонить", 0xffa4314e);
        Button answer = button("Ответить", 0xff6550ce);
        // Zero width with weight 1 on both buttons splits the row equally.
        LinearLayout.LayoutParams leftButton =
            new LinearLayout.LayoutParams(0, dp(56), 1);
        leftButton.setMargins(0, 0, dp(8), 0);
        actions.addView(decline, leftButton);
        LinearLayout.LayoutParams rightButton =
            new LinearLayout.LayoutParams(0, dp(56), 1);
        rightButton.setMargins(dp(8), 0, 0, 0);
        actions.addView(answer, rightButton);
        root.addView(actions);

        // Declines through the receiver, dismisses the call notification locally, then closes.
        decline.setOnClickListener(ignored -> {
            Intent action = new Intent(this, NotificationActionReceiver.class)
                .setAction("decline")
                .putExtra("callId", callId)
                .putExtra("profileId", getIntent().getStringExtra("profileId"));
            sendBroadcast(action);
            PushManager.dismiss(this, callId);
            finish();
        });
        answer.setOnClickListener(ignored -> {
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a
            // new one.
            startActivity(new Intent(this, MainActivity.class)
                .setAction("answer-notification")
                .putExtra("callId", callId)
                .putExtra("contactId", getIntent().getStringExtra("contactId"))
                .putExtra("profileId", getIntent().getStringExtra("profileId"))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });

        setContentView(root);
        // The first check runs 500 ms after creation and reposts itself until it finishes.
        handler.postDelayed(check, 500);
    }

    @Override protected void onDestroy() {
        // Stops the poll so it never runs on a destroyed window.
        handler.removeCallbacks(check);
        if (current.get() == this) current.clear();
        super.onDestroy();
    }

    /**
     * A new call intent replaces the old one, and recreate runs the checks and builds the UI again
     * for it.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recreate();
    }
}
