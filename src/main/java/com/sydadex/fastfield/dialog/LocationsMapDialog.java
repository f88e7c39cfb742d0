/*
 * Plots the given form locations as markers on a map inside a dialog. onCreateView builds the view
 * with an empty-state text and a close button, onViewCreated places a map fragment in the
 * container and asks for the map asynchronously, and onMapReady adds the markers and moves the
 * camera once the map is available. The details are held only in a field, so the empty
 * constructor, which the framework uses when it rebuilds the fragment, leaves the list empty.
 */
package com.sydadex.fastfield.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.model.MapDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the locations of the listed forms on a map, one marker per entry that has coordinates,
 * titled with its snippet, the address below it. The camera centres on the first marker.
 */
public class LocationsMapDialog extends AppCompatDialogFragment implements OnMapReadyCallback {

    private static final String TAG = "LocationsMapDialog";
    /**
     * Map zoom level used when centring on the first marker.
     */
    private static final float ZOOM_LOCATIONS = 10f;

    private final List<MapDetail> mMapDetails;

    /**
     * With an empty list the map shows no markers and the empty text is visible.
     */
    public LocationsMapDialog() {
        this(new ArrayList<>());
    }

    public LocationsMapDialog(List<MapDetail> mapDetails) {
        // A null list becomes an empty one, so the loops below need no null check.
        mMapDetails = mapDetails != null ? mapDetails : new ArrayList<>();
        // the alert overlay gives the dialog its usual minimum width
        setStyle(STYLE_NORMAL, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_locations_map, container, false);
        // getDialog is null when the fragment is not shown as a dialog, and the title is then
        // skipped.
        if (getDialog() != null) {
            getDialog().setTitle("Locations");
        }
        TextView emptyText = view.findViewById(R.id.locations_map_empty);
        emptyText.setVisibility(countLocations() == 0 ? View.VISIBLE : View.GONE);
        Button closeButton = view.findViewById(R.id.locations_map_close);
        closeButton.setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A rebuilt child fragment manager already holds the restored map fragment, so a new one
        // is added only when none is found; commitNow runs the transaction at once instead of
        // queuing it.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.locations_map_container);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.locations_map_container, mapFragment).commitNow();
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng first = null;
        for (MapDetail detail : mMapDetails) {
            Location location = detail.getLocation();
            // Entries without a location, a latitude or a longitude get no marker.
            if (location == null || location.getLatitude() == null || location.getLongitude() == null) {
                continue;
            }
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            googleMap.addMarker(new MarkerOptions().position(latLng).title(detail.getSnippet()).snippet(location.getAddress()));
            if (first == null) {
                first = latLng;
            }
        }
        // With no marker placed, the camera keeps the map's default position.
        if (first != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, ZOOM_LOCATIONS));
        }
    }

    private int countLocations() {
        int count = 0;
        for (MapDetail detail : mMapDetails) {
            if (detail.getLocation() != null && detail.getLocation().getLatitude() != null) {
                count++;
            }
        }
        return count;
    }
}
