package com.kontakt.sdk.android.connection;

/**
 * Stand-in for the Kontakt beacon SDK, which no registry here serves: told when the beacon service is bound.
 */
public interface OnServiceBoundListener {
    void onServiceBound();
}
