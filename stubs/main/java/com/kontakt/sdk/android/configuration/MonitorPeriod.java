package com.kontakt.sdk.android.configuration;

/**
 * Stand-in for the Kontakt beacon SDK, which no registry here serves: how long monitoring scans
 * and rests. The stand-in's manager scans without rest, so it ignores it.
 */
public class MonitorPeriod {
    public static final MonitorPeriod MINIMAL = new MonitorPeriod();

    private MonitorPeriod() {
    }
}
