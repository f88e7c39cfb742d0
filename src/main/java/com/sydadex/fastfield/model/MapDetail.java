package com.sydadex.fastfield.model;

/**
 * One marker for the locations map: a list item's location and the text shown on the marker.
 */
public class MapDetail {

    private Location location;
    private String snippet;

    public MapDetail() {
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
