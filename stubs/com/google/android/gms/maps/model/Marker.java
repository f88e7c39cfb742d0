package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Maps SDK's Marker: a pin kept in its map's marker list until removed. Nothing
 * is drawn, so where it stands and whether it shows are taken and dropped.
 */
public final class Marker {
    private final List<Marker> owner;

    /**
     * Made by GoogleMap.addMarker, which passes its marker list.
     */
    public Marker(List<Marker> owner) {
        this.owner = owner;
    }

    public void setPosition(LatLng position) {
    }

    public void setVisible(boolean visible) {
    }

    public void remove() {
        owner.remove(this);
    }
}
