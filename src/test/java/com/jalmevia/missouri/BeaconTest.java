/*
 * Drives the main activity through custom-scheme page links that register beacons, then simulates
 * beacon advertisements and checks three things: which advertisements post a notification, what
 * that notification reopens, and what is reported to the local test API server. setUp gives each
 * test a fresh server and tearDown stops it, so requests recorded in one test never show up in
 * another. The last test checks that the beacon toggle link stores the preference, stops and
 * restarts BLE scanning, and answers the page through a JavaScript call.
 */
package com.jalmevia.missouri;

import static com.jalmevia.missouri.AppTestSupport.advertise;
import static com.jalmevia.missouri.AppTestSupport.app;
import static com.jalmevia.missouri.AppTestSupport.engine;
import static com.jalmevia.missouri.AppTestSupport.idleUntil;
import static com.jalmevia.missouri.AppTestSupport.launchMain;
import static com.jalmevia.missouri.AppTestSupport.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.jalmevia.missouri.host.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * Fixed beacon UUID used by the first two tests; the first test registers it upper-cased and
     * still expects the advertisement to match.
     */
    private static final UUID BEACON = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every notification posted so far, read through Robolectric's shadow of the system
     * NotificationManager.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Builds the "from/to" part of an addbeacon link in Unix seconds relative to now; with now =
     * 1000, window(-60, 60) gives "940/1060", which contains now, and window(-120, -60) gives
     * "880/940", which has already ended.
     */
    private static String window(long fromNow, long toNow) {
        long now = System.currentTimeMillis() / 1000;
        return (now + fromNow) + "/" + (now + toNow);
    }

    @Test
    public void beaconInItsWindowPostsItsMessageAndReportsIt() {
        MainActivity activity = launchMain(null).get();
        // heartbeat stores 42 as the NID, which is why the beacon report below carries nid 42.
        navigate(activity, "heartbeat:/42");
        // After the UUID come the two numbers later advertised (1 and 2), the id 7 that becomes
        // the bid extra and the b field, the encoded message, the window and two counts; the
        // second test shows that a last count of 0 posts nothing.
        navigate(activity, "addbeacon:/" + BEACON.toString().toUpperCase() + "/1/2/7/Hello%20there/" + window(-60, 60) + "/0/2");

        // Simulates an advertisement from that beacon with the same two numbers the link
        // registered.
        advertise(BEACON, 1, 2, -65);

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Hello there", shadowOf(notification).getContentText());
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        // Tapping the notification reopens MainActivity with bid "7", which MainActivityTest shows
        // opening the beacon notification page in the modal.
        assertEquals("7", reopen.getStringExtra("bid"));

        // The report is sent asynchronously, so the test idles until the server has recorded it
        // instead of asserting at once.
        idleUntil(() -> !server.received("bmessage.php").isEmpty());
        ApiServer.Request report = server.received("bmessage.php").get(0);
        assertEquals("/api/v1/app/bmessage.php", report.path);
        assertEquals("42", report.nid);
        assertEquals("7", report.fields.get("b"));
        assertEquals("Hello there", report.fields.get("bmsg"));

        // A second beacon is registered and seen; the first notification's intent must still carry
        // bid 7, so the second posting does not overwrite its extras.
        UUID second = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");
        navigate(activity, "addbeacon:/" + second + "/1/2/8/Over%20here/" + window(-60, 60) + "/0/2");
        advertise(second, 1, 2, -65);
        assertEquals("7", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("bid"));
    }

    @Test
    public void nothingIsPostedOutsideTheWindowOrPastTheMaximum() {
        MainActivity activity = launchMain(null).get();
        UUID maxedOut = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");
        // This window ended 60 seconds ago, so the beacon is out of range in time even though it
        // is advertised.
        navigate(activity, "addbeacon:/" + BEACON + "/1/2/7/Too%20late/" + window(-120, -60) + "/0/2");
        // In-window, but its last count is 0, which stands for a beacon already at its maximum.
        navigate(activity, "addbeacon:/" + maxedOut + "/1/2/8/No%20more/" + window(-60, 60) + "/0/0");

        advertise(BEACON, 1, 2, -65);
        advertise(maxedOut, 1, 2, -65);

        assertTrue(notifications().isEmpty());
    }

    @Test
    public void toggleIsStoredStopsMonitoringAndAnswersThePage() {
        MainActivity activity = launchMain(null).get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Launching the activity starts a BLE scan, seen as at least one registered scan callback.
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // updatecanusebeacon stores the flag as the string "false" under canUseBeacon, not as a
        // boolean, and unregisters every scan callback.
        navigate(activity, "updatecanusebeacon:/false");
        assertEquals("false", PreferenceManager.getDefaultSharedPreferences(app()).getString("canUseBeacon", null));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // getbeacontog answers by loading a javascript: URL in the page engine with the stored
        // value and an empty second argument.
        navigate(activity, "getbeacontog:");
        assertEquals("javascript:setCanUseBeaconToggle('false', '')", shadowOf(engine(activity)).getLastLoadedUrl());

        // Turning the flag back on registers a scan callback again.
        navigate(activity, "updatecanusebeacon:/true");
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
