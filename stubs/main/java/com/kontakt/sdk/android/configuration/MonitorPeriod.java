package com.kontakt.sdk.android.configuration;

/**
 * Stand-in for the Kontakt beacon SDK, which no registry here serves: how long monitoring scans
 * and rests. The stand-in's manager keeps it; it scans without rest.
 */
public class MonitorPeriod {
    public static final MonitorPeriod MINIMAL = new MonitorPeriod(5000, 0);

    public final long activeMillis;
    public final long passiveMillis;

    public MonitorPeriod(long activeMillis, long passiveMillis) {
        this.activeMillis = activeMillis;
        this.passiveMillis = passiveMillis;
    }
}
