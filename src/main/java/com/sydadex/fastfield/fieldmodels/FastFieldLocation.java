/*
 * Holds a geographic point with optional accuracy values, a flag for whether the user set the
 * point, and a map display type. The JSON constructor reads each value under the key constants
 * below, and the no-argument constructor plus setters build one by hand. A parse failure is
 * logged, not thrown, so the caller still gets an object, possibly only partly filled.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

public class FastFieldLocation {

    /**
     * JSON keys read by the parsing constructor; package-private, so other classes in this package
     * can see them too.
     */
    static final String HORIZONTAL_ACCURACY = "horizontal_accuracy";
    static final String VERTICAL_ACCURACY = "vertical_accuracy";
    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String IS_USER_DEFINED_LOCATION = "isUserDefinedLocation";
    static final String SELECTED_MAP_TYPE = "selectedMapType";

    public static final String MAP_TYPE_STREET = "street";
    public static final String MAP_TYPE_SATELLITE = "satellite";
    public static final String MAP_TYPE_TERRAIN = "terrain";
    public static final String MAP_TYPE_HYBRID = "hybrid";

    /**
     * Boxed so an absent or JSON-null accuracy stays null, unlike latitude and longitude, which
     * stay 0.0 when unset.
     */
    private Double horizontal_accuracy;
    private Double vertical_accuracy;
    private double longitude;
    private double latitude;
    private boolean isUserDefinedLocation;
    private String selectedMapType;

    public FastFieldLocation() {
    }

    public FastFieldLocation(JSONObject locationJson) {

        // Steps run in order and stop at the first throw. For example, if latitude is missing or
        // not numeric, both accuracies are already set, but latitude, longitude, the flag and the
        // map type keep their defaults (0.0, 0.0, false, null).
        try {
            horizontal_accuracy = locationJson.isNull(HORIZONTAL_ACCURACY) ? null : locationJson.getDouble(HORIZONTAL_ACCURACY);
            vertical_accuracy = locationJson.isNull(VERTICAL_ACCURACY) ? null : locationJson.getDouble(VERTICAL_ACCURACY);
            latitude = locationJson.getDouble(LATITUDE);
            longitude = locationJson.getDouble(LONGITUDE);
            // These opt readers fall back to defaults instead of throwing on a missing key.
            isUserDefinedLocation = locationJson.optBoolean(IS_USER_DEFINED_LOCATION);
            selectedMapType = locationJson.optString(SELECTED_MAP_TYPE);
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("FastFieldLocation", "Error parsing location JSON - " + ex.getMessage(), true);
        }
    }

    public Double getVertical_accuracy() {
        return vertical_accuracy;
    }

    public void setVertical_accuracy(Double vertical_accuracy) {
        this.vertical_accuracy = vertical_accuracy;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public Double getHorizontal_accuracy() {
        return horizontal_accuracy;
    }

    public void setHorizontal_accuracy(Double horizontal_accuracy) {
        this.horizontal_accuracy = horizontal_accuracy;
    }

    public boolean isUserDefinedLocation() {
        return isUserDefinedLocation;
    }

    public void setUserDefinedLocation(boolean userDefinedLocation) {
        isUserDefinedLocation = userDefinedLocation;
    }

    public String getSelectedMapType() {
        return selectedMapType;
    }

    public void setSelectedMapType(String selectedMapType) {
        this.selectedMapType = selectedMapType;
    }
}
