/*
 * Keeps string settings in the private SharedPreferences file "settings" behind one shared
 * instance. getInstance answers null until init has created that instance.
 */
package com.VelsaTo.FREEProxy;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
    private static SettingsStore instance;
    private final SharedPreferences preferences;

    private SettingsStore(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context is kept, so the store never holds on to the activity passed in.
        instance = new SettingsStore(context.getApplicationContext());
    }

    public static SettingsStore getInstance() {
        return instance;
    }

    // answers the literal "" for a missing or empty value: callers compare with == ""
    public String get(String key) {
        String value = preferences.getString(key, "");
        return value.isEmpty() ? "" : value;
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
