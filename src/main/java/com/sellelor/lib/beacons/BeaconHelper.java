package com.sellelor.lib.beacons;

import android.content.Context;

import com.sellelor.lib.ShowController;

/** Ranges beacons while the show is on screen and hands them to the show controller. */
public interface BeaconHelper {
    void setContext(Context context);
    void setShowController(ShowController showController);
    /**
     * WhamActivity starts ranging in onResume and stops it in onPause.
     */
    void start();
    void stop();
}
