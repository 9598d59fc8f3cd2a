package com.estimote.sdk.utils;

import android.util.Log;

/**
 * Stand-in for the Estimote beacon SDK, which no registry here serves: its debug log switch.
 */
public final class L {
    private static boolean debugLogging;

    private L() {}

    public static void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public static void d(String message) {
        if (debugLogging) {
            Log.d("EstimoteSDK", message);
        }
    }
}
