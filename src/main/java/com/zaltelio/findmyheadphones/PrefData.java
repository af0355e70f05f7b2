package com.zaltelio.findmyheadphones;

import android.content.Context;

/**
 * The app's own records, kept in SharedPreferences.
 */
public class PrefData {
    private static final String PREFS_NAME = "PrefData";
    private static final String KEY_PURCHASED = "isPurchased";

    /**
     * Returns whether a purchase is recorded; false unless one is.
     */
    public static boolean isPurchased(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PURCHASED, false);
    }
}
