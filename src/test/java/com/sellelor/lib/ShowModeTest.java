/*
 * Runs the show-mode library on Robolectric with two shadows. ShadowFFTEngine replaces the native
 * engine and records each native call as a string in a static list that the tests match against.
 * BusyCamera can make Camera.open fail. FFTEngine and WhamController are singletons and the
 * shadows keep static state, so newEngine clears both before and after every test. Without that,
 * one test's engine and records would carry into the next.
 */
package com.sellelor.lib;

import static com.jalmevia.missouri.AppTestSupport.advertise;
import static com.jalmevia.missouri.AppTestSupport.app;
import static com.jalmevia.missouri.AppTestSupport.launchMain;
import static com.jalmevia.missouri.AppTestSupport.navigate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.WindowManager;
import android.webkit.WebView;

import com.jalmevia.missouri.MainActivity;
import com.jalmevia.missouri.host.HostFFTEngine;
import com.sellelor.lib.activity.WhamActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShowModeTest.ShadowFFTEngine.class, ShowModeTest.BusyCamera.class})
public class ShowModeTest {

    /** Stands in for the native engine's side: records what the Java side hands it. */
    @Implements(FFTEngine.class)
    public static class ShadowFFTEngine extends HostFFTEngine {
        /**
         * Native calls in the order made, e.g. "pauseAudio false"; static, so shared by every
         * engine and emptied only by newEngine.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * Set by the first checkForUpdates and left true until newEngine, so within a test a check
         * never seems to finish.
         */
        static boolean checking;
        /**
         * The bridge the Java side last registered: the activity while the show screen lives, a
         * DefaultShowControllerBridge once it is destroyed.
         */
        static ShowControllerBridge bridge;

        @Implementation
        protected void checkForUpdates() {
            calls.add("checkForUpdates");
            checking = true;
        }

        @Implementation
        protected boolean isCheckingForUpdates() {
            return checking;
        }

        @Implementation
        protected void SCinitShowController(ShowControllerBridge showControllerBridge) {
            bridge = showControllerBridge;
        }

        @Implementation
        protected void SCwillAppear() {
            calls.add("willAppear");
        }

        @Implementation
        protected void SCpauseAudio(boolean paused) {
            calls.add("pauseAudio " + paused);
        }

        @Implementation
        protected void SCbeaconUpdated(String uuid, int major, int minor, double rssi, int state, double acc) {
            // Only UUID, major and minor are recorded; RSSI, state and accuracy are left out so a
            // test matches on the beacon's identity alone.
            calls.add("beacon " + uuid + " " + major + " " + minor);
        }

        @Implementation
        protected void SCsetFinishedLoading(boolean webViewFinishedLoading) {
            calls.add("finishedLoading " + webViewFinishedLoading);
        }

        @Implementation
        protected void SCputJsUserProperty(String propertyName, String propVal) {
            calls.add("property " + propertyName + "=" + propVal);
        }
    }

    /** A camera that another app may hold: opening it then fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        static boolean busy;
        static Camera opened;

        @Implementation
        protected static Camera open() {
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return opened = ShadowCamera.open();
        }
    }

    /** The engine and its controller are made anew for this test's app, under this test's shadow (and again without it after). */
    @Before
    @After
    public void newEngine() throws Exception {
        // Clears each singleton's private static instance field so the next getInstance builds a
        // new object under the current shadows; getDeclaredField throws if either class lacks a
        // field named instance.
        for (Class<?> singleton : new Class<?>[] {FFTEngine.class, WhamController.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowFFTEngine.calls.clear();
        ShadowFFTEngine.checking = false;
        ShadowFFTEngine.bridge = null;
        BusyCamera.busy = false;
        BusyCamera.opened = null;
    }

    @Test
    public void fftOfASinePeaksAtItsBin() {
        // Bin 100 of a 2048-point FFT at 44100 Hz is 100 * 44100 / 2048 = 2153.3 Hz, so the sine
        // sits exactly on that bin.
        int bin = 100;
        float[] decibels = FFTEngine.getInstance(app()).doJTransformFFT(DDUtil.fillSamples(2048, bin * 44100.0 / 2048), 2048);
        int peak = 0;
        // Scans bins 1 to 1023, below half the size, with bin 0 as the starting best.
        for (int i = 1; i < 1024; i++) {
            if (decibels[i] > decibels[peak]) peak = i;
        }
        assertEquals(bin, peak);
        // The tone reaches near 0 dB at its own bin, while bin 150, 50 bins away, stays below -60
        // dB.
        assertTrue(decibels[bin] > -1);
        assertTrue(decibels[bin + 50] < -60);
    }

    @Test
    public void realFftThenInverseGivesTheSamplesBack() {
        FFTEngine engine = FFTEngine.getInstance(app());
        for (int size : new int[] {4096, 65536}) {
            float[] samples = DDUtil.fillSamples(size, 1000);
            float[] back = engine.doJTransformComplexCartesianIFFT(engine.doJTransformRealCartesianFFT(samples, size), size);
            // The forward transform is scaled by 1 / (2 * size), the inverse normalised.
            for (int n = 0; n < size; n += 7) {
                // The inverse output interleaves real and imaginary parts: sample n is back[2n],
                // times 2 * size, and back[2n + 1] must be near 0.
                assertEquals(samples[n], back[2 * n] * 2 * size, 1e-3);
                assertEquals(0, back[2 * n + 1], 1e-6);
            }
        }
    }

    @Test
    public void decibelsAreClampedToMinus128AndZero() {
        // Zero amplitude is floored at -128 rather than minus infinity, and amplitude 10 is capped
        // at 0; 0.1 gives -6.
        assertEquals(-128, DDUtil.amplitudeToDecibels(0), 0);
        assertEquals(0, DDUtil.amplitudeToDecibels(10), 0);
        assertEquals(-6, DDUtil.amplitudeToDecibels(0.1f), 1e-4);
    }

    @Test
    public void storedPropertiesAndPackageFactsReachTheEngine() {
        ShowControllerBridge bridge = new DefaultShowControllerBridge(app());
        UpdateCheckBridgeImpl updateCheck = new UpdateCheckBridgeImpl(app());
        // Stored through the show bridge as "seat" and read through the update-check bridge as
        // "wcljs-seat", so both reach one store with that prefix added.
        bridge.putJsUserProperty("seat", "A-12".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals("A-12".getBytes(StandardCharsets.UTF_8), updateCheck.getUserProperty("wcljs-seat"));
        assertNull(bridge.getJsUserProperty("row"));
        assertEquals("com.jalmevia.missouri", updateCheck.getPackageName());
        assertEquals("1.0", updateCheck.getPackageVersion());
        assertEquals(1, updateCheck.getPackageVersionCode());
    }

    @Test
    public void lightshowUpdatesAreAskedOnceWhileACheckRuns() {
        // Called twice while the shadow's check never ends; only the first call may reach the
        // engine.
        WhamController.getInstance(app()).checkForLightshowUpdates();
        WhamController.getInstance(app()).checkForLightshowUpdates();
        assertEquals("[checkForUpdates]", ShadowFFTEngine.calls.toString());
    }

    @Test
    public void showScreenFromTheWebShell() throws Exception {
        MainActivity main = launchMain(null).get();
        navigate(main, "startwhamcity:");
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(WhamActivity.class.getName(), show.getComponent().getClassName());

        ActivityController<WhamActivity> controller = Robolectric.buildActivity(WhamActivity.class, show).setup();
        WhamActivity activity = controller.get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertSame(activity, ShadowFFTEngine.bridge);
        assertTrue(ShadowFFTEngine.calls.contains("willAppear"));
        assertTrue(ShadowFFTEngine.calls.contains("pauseAudio false"));
        WebView page = activity.getWindow().getDecorView().findViewWithTag(WhamActivity.SHOW_VIEW_NAME);
        String showPage = "file://" + app().getFilesDir() + "/wcl/lightshow.html";
        assertEquals(showPage, shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the page-finished callback is driven by hand;
        // the client must then tell the engine that loading finished.
        shadowOf(page).getWebViewClient().onPageFinished(page, showPage);
        assertTrue(ShadowFFTEngine.calls.contains("finishedLoading true"));

        // A property stored as UTF-8 bytes reaches the engine as the string A-12 once
        // installJsUserProperties runs.
        ShadowFFTEngine.bridge.putJsUserProperty("seat", "A-12".getBytes(StandardCharsets.UTF_8));
        ShadowFFTEngine.bridge.installJsUserProperties();
        assertTrue(ShadowFFTEngine.calls.contains("property seat=A-12"));

        UUID beacon = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");
        // A simulated advertisement must travel from the scanner up to SCbeaconUpdated while the
        // show screen runs.
        advertise(beacon, 5, 6, -60);
        assertTrue(ShadowFFTEngine.calls.contains("beacon " + beacon + " 5 6"));

        // showStatusBar(true) clears FLAG_FULLSCREEN, and the brightness lands in the window's
        // attributes as a float.
        ShadowFFTEngine.bridge.showStatusBar(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ShadowFFTEngine.bridge.setScreenBrightness(0.25);
        assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0);

        ShadowFFTEngine.bridge.quitShowMode();
        assertTrue(activity.isFinishing());
        // Leaving the screen pauses audio and hands the engine a DefaultShowControllerBridge in
        // place of the destroyed activity.
        controller.pause().stop().destroy();
        assertTrue(ShadowFFTEngine.calls.contains("pauseAudio true"));
        assertTrue(ShadowFFTEngine.bridge instanceof DefaultShowControllerBridge);

        // Audio resumed and at once paused again leaves no tone output running.
        FFTEngine.getInstance(app()).getShowController().pauseAudio(false);
        FFTEngine.getInstance(app()).getShowController().pauseAudio(true);
        // Live threads named after this engine's string form are the tone output; each gets up to
        // 2 seconds to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().startsWith("WaveGenerator for " + FFTEngine.getInstance(app()))) continue;
            thread.join(2000);
            assertFalse("tone output still running after the pause", thread.isAlive());
        }
    }

    @Test
    public void torchFollowsTheShowPageAndIsTriedAgainAfterAFailure() {
        ActivityController<WhamActivity> controller = Robolectric.buildActivity(WhamActivity.class).setup();
        WhamActivity activity = controller.get();
        // The first attempt meets a busy camera. The test goes on, so that failure does not escape
        // handleUnknownJsCommand, and the second attempt must open the camera afresh.
        BusyCamera.busy = true;
        activity.handleUnknownJsCommand(new String[] {"flash", "on"});
        BusyCamera.busy = false;
        activity.handleUnknownJsCommand(new String[] {"flash", "on"});
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, BusyCamera.opened.getParameters().getFlashMode());
        assertTrue(shadowOf(BusyCamera.opened).isPreviewing());

        activity.handleUnknownJsCommand(new String[] {"flash", "off"});
        assertFalse(shadowOf(BusyCamera.opened).isPreviewing());
        assertTrue(shadowOf(BusyCamera.opened).isReleased());
        controller.pause().stop().destroy();
    }
}
