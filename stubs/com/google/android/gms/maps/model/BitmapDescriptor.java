package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's BitmapDescriptor: a marker icon (nothing is drawn).
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
