/*
 * Reads and writes the show, client and user keys and the last floor plan draw time in the GLOBAL
 * preferences. Each getInstance call makes a new object over the same file, and each value is ""
 * until stored.
 */
package com.jalralor.showcase.persistent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The keys of the current show, client and user, and when the floor plan was last drawn.
 */
public class KeyKeeper {
    private final SharedPreferences preferences;

    private KeyKeeper(Context context) {
        preferences = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
    }

    public static KeyKeeper getInstance(Context context) {
        return new KeyKeeper(context);
    }

    public String getShowKey() {
        return preferences.getString("show_key", "");
    }

    /**
     * apply makes the new key visible to readers at once, though it reaches disk later.
     */
    public void setShowKey(String showKey) {
        preferences.edit().putString("show_key", showKey).apply();
    }

    public String getClientKey() {
        return preferences.getString("client_key", "");
    }

    public String getUserKey() {
        return preferences.getString("user_key", "");
    }

    /**
     * FloorPlanActivity writes this value with Formatter.convertDateToString, so it reads back in
     * that pattern.
     */
    public String getFloorPlanDateTime() {
        return preferences.getString("floor_plan_date_time", "");
    }

    public void setFloorPlanDateTime(String dateTime) {
        preferences.edit().putString("floor_plan_date_time", dateTime).apply();
    }
}
