/*
 * connect calls onServiceReady at once, before it returns, whereas the Estimote SDK calls it only
 * after its beacon service is bound.
 */
package com.estimote.sdk;

import android.content.Context;
import android.os.RemoteException;

import com.estimote.sdk.utils.L;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.IBeaconScanner;

/**
 * Stand-in for the Estimote beacon SDK, which no registry here serves: ranging scans with Android's
 * Bluetooth LE scanner and, on each advertisement from the region, reports the region's beacons
 * seen so far with their latest RSSI.
 */
public class BeaconManager {

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private final IBeaconScanner scanner;
    private RangingListener rangingListener;

    public BeaconManager(Context context) {
        scanner = new IBeaconScanner(context);
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public void connect(ServiceReadyCallback callback) {
        callback.onServiceReady();
    }

    public void startRanging(final Region region) throws RemoteException {
        final Map<String, Beacon> inRange = new LinkedHashMap<String, Beacon>();
        scanner.start(new IBeaconScanner.Listener() {
            @Override
            public void onIBeacon(IBeaconScanner.IBeacon advertisement) {
                Beacon beacon = new Beacon(advertisement);
                if (!region.contains(beacon)) {
                    return;
                }
                inRange.put(advertisement.key(), beacon);
                L.d("Ranged " + advertisement.key() + " at " + advertisement.rssi + " dBm in " + region);
                if (rangingListener != null) {
                    rangingListener.onBeaconsDiscovered(region, new ArrayList<Beacon>(inRange.values()));
                }
            }
        });
    }

    public void disconnect() {
        scanner.stop();
    }
}
