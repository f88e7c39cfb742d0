/*
 * Keeps one shared listener on every enabled location provider and holds the newest fix any of
 * them reports. onResume registers for updates on the main looper and seeds the held fix from each
 * provider's last known location, and onPause unregisters. destroy stops updates and drops the
 * shared instance, so the next getInstance builds a new one. getLocationObject turns the held fix
 * into a FastFieldLocation, and falls back to last known locations when no fix has been held yet.
 */
package com.sydadex.fastfield.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Keeps the device's latest location while a screen that needs it is in front: onResume starts
 * the updates, onPause stops them. Callers check the location permission first.
 */
public class LocationServiceHelper implements LocationListener {
    private static final String TAG = "LocationServiceHelper";
    /**
     * Minimum time between updates asked of each provider; the minimum distance is 0, so a fix can
     * come at this pace even when the device has not moved.
     */
    private static final long UPDATE_INTERVAL_MILLIS = 5000;
    private static LocationServiceHelper instance;

    private final LocationManager mLocationManager;
    private Location mLastLocation;
    /**
     * Set only after the loop in onResume registers every provider; it stops onResume from
     * registering twice and onPause from removing updates that were never requested.
     */
    private boolean mUpdating = false;

    private LocationServiceHelper(Context context) {
        // The application context is used so the shared instance keeps no screen alive; the
        // service can be null, which onResume and getLocationObject check.
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationServiceHelper getInstance(Context context) {
        // Only the first call's context is used; later contexts are ignored while the instance
        // lives.
        if (instance == null) {
            instance = new LocationServiceHelper(context);
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.onPause();
            instance = null;
        }
    }

    @SuppressLint("MissingPermission")
    public void onResume() {
        if (mUpdating || mLocationManager == null) {
            return;
        }
        try {
            // Only providers enabled now are asked; a provider enabled later is not used until
            // onPause and another onResume.
            for (String provider : mLocationManager.getProviders(true)) {
                mLocationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MILLIS, 0, this, Looper.getMainLooper());
                // Seeds a fix before the first callback; a provider with no last known location
                // gives null, which onLocationChanged ignores.
                onLocationChanged(mLocationManager.getLastKnownLocation(provider));
            }
            mUpdating = true;
        } catch (SecurityException ex) {
            Utilities.logError(TAG, "onResume: " + ex.getMessage());
        }
    }

    public void onPause() {
        if (mUpdating) {
            mLocationManager.removeUpdates(this);
            mUpdating = false;
        }
    }

    /**
     * The latest fix, or the last one the device knows; null when there is none.
     */
    @SuppressLint("MissingPermission")
    public FastFieldLocation getLocationObject() {
        // No fix held yet, for example before onResume, so the last known locations are read
        // without registering for updates.
        if (mLastLocation == null && mLocationManager != null) {
            try {
                for (String provider : mLocationManager.getProviders(true)) {
                    onLocationChanged(mLocationManager.getLastKnownLocation(provider));
                }
            } catch (SecurityException ex) {
                Utilities.logError(TAG, "getLocationObject: " + ex.getMessage());
            }
        }
        Location location = mLastLocation;
        if (location == null) {
            return null;
        }
        FastFieldLocation result = new FastFieldLocation();
        result.setLatitude(location.getLatitude());
        result.setLongitude(location.getLongitude());
        if (location.hasAccuracy()) {
            result.setHorizontal_accuracy((double) location.getAccuracy());
        }
        // Vertical accuracy exists only from API 26 (O), so older devices leave it unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            result.setVertical_accuracy((double) location.getVerticalAccuracyMeters());
        }
        return result;
    }

    /**
     * Keeps the newest of the fixes seen.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Fixes are ranked by their time, and an equal time replaces the held fix. For example, a
        // fix timed 1000 that arrives after one timed 2000 is dropped.
        if (location != null && (mLastLocation == null || location.getTime() >= mLastLocation.getTime())) {
            mLastLocation = location;
        }
    }
}
