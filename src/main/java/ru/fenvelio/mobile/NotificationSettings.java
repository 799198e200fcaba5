/*
 * Keeps notification preferences inside a fixed set of keys. preserve copies three on/off flags
 * and three alert modes from one JSON object into another, filling in true or "sound" for anything
 * absent or invalid. change accepts a single update only when the key and value type match. Both
 * rely on validMode for the accepted modes.
 */
package ru.fenvelio.mobile;

import org.json.JSONException;
import org.json.JSONObject;

final class NotificationSettings {
    private static final String[] FLAGS = {
            "notifications", "messageNotifications", "knocks"
    };
    private static final String[] MODES = {
            "callsAlert", "messagesAlert", "knocksAlert"
    };

    /**
     * Missing flags default to true, and a mode outside the three accepted values, such as "loud",
     * becomes "sound", so each of the six keys is written to target.
     */
    static void preserve(JSONObject source, JSONObject target)
            throws JSONException {
        for (String key : FLAGS) {
            target.put(key, source.optBoolean(key, true));
        }
        for (String key : MODES) {
            String value = source.optString(key, "sound");
            target.put(key, validMode(value) ? value : "sound");
        }
    }

    static void change(JSONObject store, String key, Object value)
            throws JSONException {
        for (String name : FLAGS) {
            if (name.equals(key) && value instanceof Boolean) {
                store.put(key, value);
                return;
            }
        }
        for (String name : MODES) {
            if (name.equals(key) && value instanceof String
                    && validMode((String) value)) {
                store.put(key, value);
                return;
            }
        }
        // Reached for an unknown key, a non-Boolean flag value, a non-String mode, or a mode
        // string outside sound, vibrate and silent.
        throw new IllegalArgumentException(
                "Недопустимая настройка уведомлений."
        );
    }

    private static boolean validMode(String value) {
        return "sound".equals(value)
                || "vibrate".equals(value)
                || "silent".equals(value);
    }
}
