package com.sellelor.lib;

/** An interface representing the callbacks from c++ to the Java app.
 * These are called by JNI.  Java -&gt; Java calls should just add methods to ShowController.
 */
public interface ShowControllerBridge {
    // === Javascript interface
    void reloadLightshowHtml();
    /**
     * When waitForResult is true, the caller expects the script's result string back.
     */
    String evalJs(String js, boolean waitForResult);
    void handleUnknownJsCommand(String[] components);
    /**
     * Property values are passed as raw bytes; the default bridge stores them as UTF-8 text.
     */
    void putJsUserProperty(String propertyName, byte[] propertyVal);
    byte[] getJsUserProperty(String propertyName);
    void quitShowMode();

    // === ShowController Methods
    void continuePlayingSong(String songName, double position);
    void setSongVolume(double ratio);
    void pauseSong(boolean pause);
    void stopSong();
    void showStatusBar(boolean showIt);
    void setScreenBrightness(double ratio);
    void installJsUserProperties();
    void vibratePhone();

    void scheduleReminderNotification();

    void positionView(String viewName, int leftCoord, int topCoord, int width, int height);

    void setOpacity(String viewName, double alpha);

    void openUrl(String uri);

    void showMultiAlert(String title, String message, String[] buttons);
}
