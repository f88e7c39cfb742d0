package com.sydadex.fastfield.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address and coordinates of a forms list item, from JSON {"address", "latitude", "longitude"}.
 * Missing or null coordinates stay null.
 */
public class Location {

    private String address;
    private Double latitude;
    private Double longitude;

    public Location(JSONObject locationObj) throws JSONException {
        if (!locationObj.isNull("address"))
            address = locationObj.getString("address");
        if (!locationObj.isNull("latitude"))
            latitude = locationObj.getDouble("latitude");
        if (!locationObj.isNull("longitude"))
            longitude = locationObj.getDouble("longitude");
    }

    public String getAddress() {
        return address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
