package com.estimote.sdk;

import stubs.IBeaconScanner;

/**
 * Stand-in for the Estimote beacon SDK, which no registry here serves: one ranged beacon.
 */
public class Beacon {
    private final IBeaconScanner.IBeacon advertisement;

    Beacon(IBeaconScanner.IBeacon advertisement) {
        this.advertisement = advertisement;
    }

    public String getProximityUUID() {
        return advertisement.uuid.toString();
    }

    public int getMajor() {
        return advertisement.major;
    }

    public int getMinor() {
        return advertisement.minor;
    }

    public int getRssi() {
        return advertisement.rssi;
    }

    public int getMeasuredPower() {
        return advertisement.measuredPower;
    }
}
