package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The client's stored values, kept in SharedPreferences.
 */
public final class LocalSettings {
    public final SharedPreferences preferences;

    public LocalSettings(Context context) {
        preferences = context.getSharedPreferences("milatro", Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences keeps one copy of the values per app, so each call may build a new reader.
     */
    public static LocalSettings getInstance(Context context) {
        return new LocalSettings(context.getApplicationContext());
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void set(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
