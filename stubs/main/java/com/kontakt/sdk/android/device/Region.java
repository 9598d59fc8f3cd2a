package com.kontakt.sdk.android.device;

/**
 * Stand-in for the Kontakt beacon SDK, which no registry here serves: the region monitored. The
 * stand-in monitors one region, every beacon.
 */
public class Region {
    public static final Region EVERYWHERE = new Region("Everywhere");

    private final String identifier;

    public Region(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return identifier;
    }
}
