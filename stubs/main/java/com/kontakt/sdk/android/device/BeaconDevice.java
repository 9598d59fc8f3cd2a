package com.kontakt.sdk.android.device;

import java.util.UUID;

import stubs.IBeaconScanner;

/**
 * Stand-in for the Kontakt beacon SDK, which no registry here serves: one beacon seen while monitoring.
 */
public class BeaconDevice {
    private final IBeaconScanner.IBeacon advertisement;

    public BeaconDevice(IBeaconScanner.IBeacon advertisement) {
        this.advertisement = advertisement;
    }

    public UUID getProximityUUID() {
        return advertisement.uuid;
    }
}
