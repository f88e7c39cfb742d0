package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the status codes the app compares.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
