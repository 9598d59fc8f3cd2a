/*
 * Checks that EstimoteBeaconHelper passes a scanned beacon to its ShowController and removes its
 * scan when stopped. Also checks the distance estimate it derives from RSSI and measured power.
 */
package com.sellelor.lib.beacons;

import static com.jalmevia.missouri.AppTestSupport.advertise;
import static com.jalmevia.missouri.AppTestSupport.app;
import static com.jalmevia.missouri.AppTestSupport.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.sellelor.lib.ShowController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class EstimoteBeaconHelperTest {

    @Test
    public void rangedBeaconsReachTheShowController() {
        phone();
        final List<String> calls = new ArrayList<>();
        ShowController showController = (ShowController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ShowController.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                });
        EstimoteBeaconHelper helper = new EstimoteBeaconHelper();
        helper.setContext(app());
        helper.setShowController(showController);
        helper.start();

        UUID uuid = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");
        advertise(uuid, 3, 4, -70);

        // Exactly one call is expected: the RSSI arrives as -70.0, the state as 1, and the
        // accuracy as computed with a measured power of -59.
        assertEquals("[beaconUpdated[" + uuid + ", 3, 4, -70.0, 1, " + EstimoteBeaconHelper.calculateAccuracy(-59, -70) + "]]", calls.toString());
        helper.stop();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void accuracyFromRssiAndMeasuredPower() {
        // RSSI 0 gives -1. Otherwise ratio = rssi / measuredPower: below 1 it is ratio^10 (30/59),
        // above 1 it is 0.89976 * ratio^7.7095 + 0.111 (70/59).
        assertEquals(-1.0, EstimoteBeaconHelper.calculateAccuracy(-59, 0), 0);
        assertEquals(Math.pow(30.0 / 59, 10), EstimoteBeaconHelper.calculateAccuracy(-59, -30), 1e-12);
        assertEquals(0.89976 * Math.pow(70.0 / 59, 7.7095) + 0.111, EstimoteBeaconHelper.calculateAccuracy(-59, -70), 1e-12);
    }
}
