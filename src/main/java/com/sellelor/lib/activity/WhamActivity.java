/*
 * Sets this activity as the engine's show-controller bridge, then keeps the controller it gets
 * back. It builds a WebView that reports page load to the controller, sets up beacon ranging, and
 * loads lightshow.html from the engine's score folder. onResume and onPause pass visibility and
 * audio pause to the controller and start or stop the beacons. onDestroy releases any song and
 * gives the engine a default bridge. The song player is created, replaced and released only inside
 * UI-thread runnables.
 */
package com.sellelor.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sellelor.lib.DDUtil;
import com.sellelor.lib.DefaultShowControllerBridge;
import com.sellelor.lib.FFTEngine;
import com.sellelor.lib.ShowController;
import com.sellelor.lib.ShowControllerBridge;
import com.sellelor.lib.beacons.BeaconHelper;
import com.sellelor.lib.beacons.EstimoteBeaconHelper;
import com.sellelor.lib.helpers.LedFlashHelper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The show screen: a full screen WebView on the show page, joined to the engine as its ShowControllerBridge.
 * The engine calls the bridge from its own thread, so each callback is carried out on the UI thread.
 */
public class WhamActivity extends Activity implements ShowControllerBridge {
    private static final String TAG = "WhamActivity";
    /**
     * Marks stored preferences that belong to the page; for example "wcljs-seat" is handed to the
     * controller as "seat".
     */
    private static final String JS_PROPERTY_PREFIX = "wcljs-";
    /** The tag that positionView and setOpacity name the show's view by. */
    public static final String SHOW_VIEW_NAME = "lightshow";

    private FFTEngine engine;
    private ShowController showController;
    private BeaconHelper beaconHelper;
    /**
     * The JS user property calls are only forwarded here; this object does the storing.
     */
    private ShowControllerBridge userProperties;
    private final LedFlashHelper ledFlashHelper = new LedFlashHelper();
    private WebView webView;
    /**
     * Holds at most one player, and is null when no song is loaded.
     */
    private MediaPlayer songPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DDUtil.makeFullscreenWindow(this, true);

        userProperties = new DefaultShowControllerBridge(this);
        engine = FFTEngine.getInstance(this);
        // Must come before getShowController so the controller is set up with this activity as its
        // bridge.
        engine.initShowController(this);
        showController = engine.getShowController();

        webView = new WebView(this);
        webView.setTag(SHOW_VIEW_NAME);
        // Needed both for the show page itself and for evalJs to get values back.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires for every finished page, including each reload through
                // reloadLightshowHtml.
                showController.setFinishedLoading(true);
            }
        });
        setContentView(webView);

        beaconHelper = new EstimoteBeaconHelper();
        beaconHelper.setContext(this);
        beaconHelper.setShowController(showController);

        // Called on the UI thread, so runOnUiThread runs the load at once.
        reloadLightshowHtml();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The order is appear, unpause audio, then start beacons; onPause does the reverse.
        showController.willAppear();
        showController.pauseAudio(false);
        beaconHelper.start();
    }

    @Override
    protected void onPause() {
        // Beacons are stopped first, so no beacon updates reach the controller after it is told
        // the screen is disappearing.
        beaconHelper.stop();
        showController.pauseAudio(true);
        showController.willDisappear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // onDestroy is on the UI thread, so the player is released right away rather than later.
        stopSong();
        // After this, the engine's callbacks go to a bridge on the application context instead of
        // this destroyed activity.
        engine.initShowController(new DefaultShowControllerBridge(getApplicationContext()));
        super.onDestroy();
    }

    // === Javascript interface

    @Override
    public void reloadLightshowHtml() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The path is rebuilt on each call, so a reload picks up whatever is now in the
                // score folder.
                webView.loadUrl("file://" + engine.getScoreFolder() + "/lightshow.html");
            }
        });
    }

    @Override
    public String evalJs(final String js, boolean waitForResult) {
        // A one-element array lets the callback write a value this method can return; it stays ""
        // if no value arrives in time.
        final String[] result = {""};
        final CountDownLatch done = new CountDownLatch(1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        result[0] = value;
                        done.countDown();
                    }
                });
            }
        });
        // The result arrives on the UI thread, so only another thread can wait for it.
        if (waitForResult && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                // Waits five seconds at most. await's result is not checked, so after a timeout
                // the method returns whatever result holds, usually "".
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted waiting for " + js, e);
            }
        }
        return result[0];
    }

    @Override
    public void handleUnknownJsCommand(String[] components) {
        // ["flash", "on"] turns the LED on, and any other second value turns it off. ["flash"]
        // alone is only logged.
        if (components.length > 1 && components[0].equals("flash")) {
            ledFlashHelper.enable(components[1].equals("on"));
        } else {
            Log.i(TAG, "Unknown JS command: " + Arrays.toString(components));
        }
    }

    @Override
    public void putJsUserProperty(String propertyName, byte[] propertyVal) {
        userProperties.putJsUserProperty(propertyName, propertyVal);
    }

    @Override
    public byte[] getJsUserProperty(String propertyName) {
        return userProperties.getJsUserProperty(propertyName);
    }

    @Override
    public void quitShowMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // finish runs on the UI thread even when the engine calls from its own thread.
                finish();
            }
        });
    }

    // === ShowController Methods

    @Override
    public void continuePlayingSong(final String songName, final double position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Because this already runs on the UI thread, the old player is released before
                // the new one is created, so only one exists.
                stopSong();
                songPlayer = MediaPlayer.create(WhamActivity.this, Uri.parse("file://" + engine.getScoreFolder() + "/" + songName));
                if (songPlayer == null) {
                    Log.e(TAG, "Cannot play " + songName);
                    return;
                }
                // The position is in seconds and seekTo takes milliseconds: 12.5 becomes 12500.
                songPlayer.seekTo((int) (position * 1000));
                songPlayer.start();
            }
        });
    }

    @Override
    public void setSongVolume(final double ratio) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same ratio goes to both channels. With no song loaded the value is dropped,
                // not kept for later.
                if (songPlayer != null) songPlayer.setVolume((float) ratio, (float) ratio);
            }
        });
    }

    @Override
    public void pauseSong(final boolean pause) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (songPlayer == null) return;
                // Passing false resumes playback through start.
                if (pause) songPlayer.pause();
                else songPlayer.start();
            }
        });
    }

    @Override
    public void stopSong() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (songPlayer != null) {
                    songPlayer.stop();
                    songPlayer.release();
                    // null tells the other song methods there is nothing to act on.
                    songPlayer = null;
                }
            }
        });
    }

    @Override
    public void showStatusBar(final boolean showIt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // FLAG_FULLSCREEN hides the status bar, so clearing it shows the bar.
                if (showIt) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
    }

    @Override
    public void setScreenBrightness(final double ratio) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                // 0 to 1 sets this window's brightness; a negative value goes back to the system
                // setting.
                attributes.screenBrightness = (float) ratio;
                getWindow().setAttributes(attributes);
            }
        });
    }

    @Override
    public void installJsUserProperties() {
        // Runs on the caller's thread. Every stored value, whatever its type, becomes a string
        // through String.valueOf, so an int 3 is passed as "3".
        Map<String, ?> stored = getSharedPreferences(DDUtil.PREFS_NAME, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> property : stored.entrySet()) {
            if (property.getKey().startsWith(JS_PROPERTY_PREFIX)) {
                showController.putJsUserProperty(property.getKey().substring(JS_PROPERTY_PREFIX.length()), String.valueOf(property.getValue()));
            }
        }
    }

    @Override
    public void vibratePhone() {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
    }

    @Override
    public void scheduleReminderNotification() {
        Intent showIntent = new Intent(this, WhamActivity.class);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, which reopens
        // this activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Posted at once; nothing here delays it. The fixed id TAG.hashCode() means each new
        // reminder replaces the previous one.
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("The show is on: tap to join")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(TAG.hashCode(), notification);
    }

    @Override
    public void positionView(final String viewName, final int leftCoord, final int topCoord, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Finds the view by tag from the window's root; an unknown name does nothing.
                View view = getWindow().getDecorView().findViewWithTag(viewName);
                if (view == null) return;
                // Values are taken as pixels, with the margins placing the view's top-left corner.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                params.leftMargin = leftCoord;
                params.topMargin = topCoord;
                view.setLayoutParams(params);
            }
        });
    }

    @Override
    public void setOpacity(final String viewName, final double alpha) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = getWindow().getDecorView().findViewWithTag(viewName);
                // Alpha 0 is fully transparent and 1 fully opaque.
                if (view != null) view.setAlpha((float) alpha);
            }
        });
    }

    @Override
    public void openUrl(String uri) {
        // Runs on the caller's thread and opens the URI in whatever app handles it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Override
    public void showMultiAlert(final String title, final String message, final String[] buttons) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Buttons have no listeners, so each one only dismisses the dialog. Labels past
                // the third are ignored, and an empty array gives no buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(WhamActivity.this).setTitle(title).setMessage(message);
                if (buttons.length > 0) builder.setPositiveButton(buttons[0], null);
                if (buttons.length > 1) builder.setNegativeButton(buttons[1], null);
                if (buttons.length > 2) builder.setNeutralButton(buttons[2], null);
                builder.show();
            }
        });
    }
}
