/*
 * An Anchor pairs an estimated server UTC time with an elapsedRealtime reading and the boot count.
 * now() extrapolates from it and returns 0 when unknown. observe() replaces it from each accepted
 * request timing and persists it to preferences per boot. remaining() builds countdowns on top of
 * now().
 */
package ru.fenvelio.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

/** Converts current elapsed time into server time without trusting the wall clock. */
final class ServerClock {
    static final class Anchor {
        long utc, elapsed, started = -1;
        int boot = -1;
        long now(long elapsed, int boot) {
            // Example: utc 1,000,000 at elapsed 5,000, read at elapsed 8,000 in the same boot,
            // gives 1,003,000.
            return utc <= 0 || boot != this.boot || elapsed < this.elapsed ? 0 : utc + elapsed - this.elapsed;
        }
        boolean observe(long sent, long start, long end, int boot) {
            long trip = end - start;
            // The checks reject old or invalid sent values, reversed times, round trips over 20 s,
            // and responses started before the current anchor's request in the same boot.
            if (sent < 946684800000L || start < 0 || end < start || trip > 20000 || this.boot == boot && start < this.started) {
                return false;
            }
            // Example: start 10,000 and end 10,400 give trip 400, so utc = sent + 700, anchored at
            // elapsed 10,400.
            utc = sent + 500 + trip / 2;
            elapsed = end;
            started = start;
            this.boot = boot;
            return true;
        }
    }

    static final String STORE = "server-clock";
    private static Anchor anchor;
    private static long savedAt;

    private static int boot(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private static Anchor load(Context context) {
        if (anchor != null) return anchor;
        anchor = new Anchor();
        SharedPreferences preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        int boot = boot(context);
        // The default of -2 never matches, so a stored anchor is reused only when the boot count
        // is readable and unchanged.
        if (boot >= 0 && preferences.getInt("boot", -2) == boot) {
            anchor.utc = preferences.getLong("utc", 0);
            anchor.elapsed = preferences.getLong("elapsed", 0);
            anchor.boot = boot;
        }
        savedAt = anchor.elapsed;
        return anchor;
    }

    static synchronized long now(Context context) {
        return load(context).now(SystemClock.elapsedRealtime(), boot(context));
    }

    static synchronized void observe(Context context, long sent, long start, long end) {
        Anchor value = load(context);
        // This is checked before observe() replaces the anchor, so the first good sample after an
        // unknown state is saved at once.
        boolean unknown = value.now(end, boot(context)) == 0;
        if (!value.observe(sent, start, end, boot(context))) return;
        // Otherwise writes happen at most once per 60,000 ms of elapsed time.
        if (unknown || end - savedAt >= 60_000) {
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                    .putLong("utc", value.utc).putLong("elapsed", value.elapsed).putInt("boot", value.boot).apply();
            savedAt = value.elapsed;
        }
    }

    static long remaining(Context context, long end, long stableMs) {
        long now = now(context);
        // Example: end - now = 90,000 with stableMs 30,000 returns 30,000.
        return now == 0 ? 0 : Math.max(0, Math.min(stableMs, end - now));
    }

    static synchronized void reload() {
        anchor = null;
        savedAt = 0;
    }
}
