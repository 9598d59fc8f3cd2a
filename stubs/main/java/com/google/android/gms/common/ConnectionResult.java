package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not rebuilt): the one result code the app reads.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
