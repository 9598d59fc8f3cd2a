package com.kontakt.sdk.android.configuration;

/**
 * Stand-in for the Kontakt beacon SDK, which no registry here serves: how often a running scan is
 * restarted. Android's scanner runs without restarts, so the stand-in's manager ignores it.
 */
public class ForceScanConfiguration {
    public static final ForceScanConfiguration DEFAULT = new ForceScanConfiguration();

    private ForceScanConfiguration() {
    }
}
