/*
 * Keeps two strings, a device token and an NID, in one private SharedPreferences store; each
 * setter writes one key through an editor, and each getter reads it back, returning null until a
 * value has been set.
 */
package com.jalmevia.missouri.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SFPreferences {

    /**
     * Used as the SharedPreferences file name by all four accessors, so every value here lands in
     * the same store; changing it makes values saved earlier unreachable.
     */
    private static final String KEY_PREFERENCE_STORE_NAME = "com.jalmevia.missouri.preferences.";

    public static final String GCM_TOKEN = "GCM_TOKEN";
    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";

    private static final String KEY_DEVICE_TOKEN = "DEVICE_TOKEN";
    private static final String KEY_NID = "NID";

    public static void setDeviceToken(final Context context, final String value) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_PREFERENCE_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_DEVICE_TOKEN, value);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following getDeviceToken already sees the new value.
        editor.apply();
    }

    public static String getDeviceToken(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_PREFERENCE_STORE_NAME, Context.MODE_PRIVATE);
        return preferences.getString(KEY_DEVICE_TOKEN, null);
    }

    public static void setNID(final Context context, final String value) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_PREFERENCE_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_NID, value);
        editor.apply();
    }

    public static String getNID(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_PREFERENCE_STORE_NAME, Context.MODE_PRIVATE);
        return preferences.getString(KEY_NID, null);
    }
}
