package com.kontakt.sdk.android.configuration;

/**
 * Stand-in for the Kontakt beacon SDK, which no registry here serves: how often a running scan is
 * restarted. The stand-in's manager keeps it; Android's scanner runs without restarts.
 */
public class ForceScanConfiguration {
    public static final ForceScanConfiguration DEFAULT = new ForceScanConfiguration(1000, 500);

    public final long activeMillis;
    public final long passiveMillis;

    public ForceScanConfiguration(long activeMillis, long passiveMillis) {
        this.activeMillis = activeMillis;
        this.passiveMillis = passiveMillis;
    }
}
