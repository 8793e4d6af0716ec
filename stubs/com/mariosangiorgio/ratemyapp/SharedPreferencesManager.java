// Stand-in for the RateMyApp library's SharedPreferencesManager (no registry here serves it): keeps
// the rating prompt's counts in the app's SharedPreferences file "ratemyapp".
package com.mariosangiorgio.ratemyapp;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager implements PreferencesManager {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private final SharedPreferences preferences;

    public SharedPreferencesManager(Context context) {
        preferences = context.getSharedPreferences("ratemyapp", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isAlertEnabled() {
        return preferences.getBoolean("enabled", true);
    }

    @Override
    public void setAlertEnabled(boolean enabled) {
        preferences.edit().putBoolean("enabled", enabled).apply();
    }

    @Override
    public int getLaunchCount() {
        return preferences.getInt("launches", 0);
    }

    @Override
    public int getDaysSinceFirstLaunch() {
        long now = System.currentTimeMillis();
        return (int) ((now - preferences.getLong("firstLaunch", now)) / DAY_MILLIS);
    }

    @Override
    public void recordLaunch() {
        SharedPreferences.Editor editor = preferences.edit().putInt("launches", getLaunchCount() + 1);
        if (!preferences.contains("firstLaunch")) editor.putLong("firstLaunch", System.currentTimeMillis());
        editor.apply();
    }

    @Override
    public void resetCounts() {
        preferences.edit().remove("launches").remove("firstLaunch").apply();
    }
}
