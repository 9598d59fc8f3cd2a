/*
 * Monitors one region, Region.EVERYWHERE, by scanning with IBeaconScanner; connect marks the
 * manager connected and calls back at once, where the real SDK first binds its service. Each
 * beacon, keyed by UUID, major and minor, is reported once per monitoring run, and the first one
 * also enters the region.
 */
package com.kontakt.sdk.android.manager;

import android.content.Context;
import android.os.RemoteException;

import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.configuration.MonitorPeriod;
import com.kontakt.sdk.android.connection.OnServiceBoundListener;
import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.device.Region;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.IBeaconScanner;

/**
 * Stand-in for the Kontakt beacon SDK, which no registry here serves: monitoring scans with
 * Android's Bluetooth LE scanner and reports each iBeacon the first time it is seen while
 * monitoring. Regions are not abandoned: the stand-in keeps no timeouts.
 */
public class BeaconManager {

    public interface MonitoringListener {
        void onMonitorStart();

        void onMonitorStop();

        void onBeaconsUpdated(Region region, List<BeaconDevice> beacons);

        void onBeaconAppeared(Region region, BeaconDevice beacon);

        void onRegionEntered(Region region);

        void onRegionAbandoned(Region region);
    }

    private final IBeaconScanner scanner;
    private final Map<String, BeaconDevice> seen = new LinkedHashMap<String, BeaconDevice>();
    private MonitoringListener listener;
    private boolean connected;

    private BeaconManager(Context context) {
        scanner = new IBeaconScanner(context);
    }

    public static BeaconManager newInstance(Context context) {
        return new BeaconManager(context);
    }

    /** Ignored: Android's scanner scans without rest. */
    public void setMonitorPeriod(MonitorPeriod monitorPeriod) {
    }

    /** Ignored: Android's scanner runs without restarts. */
    public void setForceScanConfiguration(ForceScanConfiguration forceScanConfiguration) {
    }

    public void registerMonitoringListener(MonitoringListener listener) {
        this.listener = listener;
    }

    public boolean isBluetoothEnabled() {
        return scanner.isEnabled();
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(OnServiceBoundListener onServiceBoundListener) throws RemoteException {
        connected = true;
        onServiceBoundListener.onServiceBound();
    }

    public void startMonitoring() throws RemoteException {
        if (scanner.isScanning()) {
            return;
        }
        seen.clear();
        scanner.start(new IBeaconScanner.Listener() {
            @Override
            public void onIBeacon(IBeaconScanner.IBeacon advertisement) {
                if (seen.containsKey(advertisement.key())) {
                    return;
                }
                BeaconDevice beacon = new BeaconDevice(advertisement);
                seen.put(advertisement.key(), beacon);
                if (listener != null) {
                    if (seen.size() == 1) {
                        listener.onRegionEntered(Region.EVERYWHERE);
                    }
                    listener.onBeaconAppeared(Region.EVERYWHERE, beacon);
                    listener.onBeaconsUpdated(Region.EVERYWHERE, new ArrayList<BeaconDevice>(seen.values()));
                }
            }
        });
        if (scanner.isScanning() && listener != null) {
            listener.onMonitorStart();
        }
    }

    public void stopMonitoring() {
        if (scanner.isScanning()) {
            scanner.stop();
            if (listener != null) {
                listener.onMonitorStop();
            }
        }
    }

    public void disconnect() {
        stopMonitoring();
        connected = false;
    }
}
