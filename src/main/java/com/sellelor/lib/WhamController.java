package com.sellelor.lib;

import android.content.Context;

/** The app's entry into the show-mode library; one per process. */
public class WhamController {
    private static WhamController instance = null;

    private final Context context;

    private WhamController(Context context) {
        this.context = context;
    }

    public static synchronized WhamController getInstance(Context context) {
        // The application context is kept, so the instance holds no activity. Only the first
        // caller's context is used.
        if (instance == null) instance = new WhamController(context.getApplicationContext());
        return instance;
    }

    /** Asks the engine to look for new lightshows, unless a check is already running. */
    public void checkForLightshowUpdates() {
        FFTEngine engine = FFTEngine.getInstance(context);
        // Skipped while a check is running, so two checks do not overlap.
        if (!engine.isCheckingForUpdates()) {
            engine.checkForUpdates();
        }
    }
}
