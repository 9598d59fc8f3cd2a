/*
 * Implements the JNI callback bridge with no behaviour except the two JS user-property calls,
 * which persist bytes through DDUtil's SharedPreferences store. Every other callback does nothing,
 * and evalJs always returns an empty string.
 */
package com.sellelor.lib;

import android.content.Context;

public class DefaultShowControllerBridge implements ShowControllerBridge {
    /**
     * Kept only so the property calls can reach SharedPreferences.
     */
    private Context context;

    public DefaultShowControllerBridge(Context context) {
        this.context = context;
    }

    @Override
    public void reloadLightshowHtml() {
        // do nothing
    }

    @Override
    public String evalJs(String js, boolean needReturnValue) {
        return "";
    }

    @Override
    public void handleUnknownJsCommand(String[] args) {
        // do nothing
    }

    @Override
    public void quitShowMode() {
        // do nothing
    }

    @Override
    public void putJsUserProperty(String propertyName, byte propertyData[]) {
        // The wcljs- prefix keeps JS properties apart from other keys in the same store;
        // getJsUserProperty must use the same prefix to read them back.
        DDUtil.setUserPropertyStatic(context, "wcljs-" + propertyName, propertyData);
    }

    @Override
    public byte[] getJsUserProperty(String propertyName) {
        // Returns null when the property was never stored or the read fails.
        return DDUtil.getUserPropertyStatic(context, "wcljs-" + propertyName);
    }

    @Override
    public void continuePlayingSong(String filename, double position) {

    }

    @Override
    public void setSongVolume(double i) {

    }

    @Override
    public void pauseSong(boolean paused) {

    }

    @Override
    public void stopSong() {

    }

    @Override
    public void showStatusBar(boolean show) {

    }

    @Override
    public void setScreenBrightness(double brightness) {

    }

    @Override
    public void installJsUserProperties() {

    }

    @Override
    public void scheduleReminderNotification() {

    }

    @Override
    public void vibratePhone() {

    }

    @Override
    public void positionView(String viewName, int x, int y, int w, int h) {

    }

    @Override
    public void setOpacity(String viewName, double alpha) {

    }

    @Override
    public void openUrl(String url) {

    }

    @Override
    public void showMultiAlert(String groupName, String message, String[] buttons) {

    }
}
