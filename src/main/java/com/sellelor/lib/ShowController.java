package com.sellelor.lib;

/** Java -&gt; native calls into the engine's show controller (see ShowControllerBridge for the other way).
 */
public interface ShowController {
    void updateEverything();
    /**
     * WhamActivity passes false in onResume and true in onPause.
     */
    void pauseAudio(boolean paused);
    void reset();
    void processCommand(String command);
    void setFinishedLoading(boolean webViewFinishedLoading);
    void putJsUserProperty(String propertyName, String propVal);
    void beaconUpdated(String beaconUUID, int major, int minor, double rssi, int state, double acc);
    /**
     * WhamActivity calls willAppear from onResume and willDisappear from onPause.
     */
    void willAppear();
    void willDisappear();
}
