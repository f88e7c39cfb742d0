package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the Maps SDK's SupportMapFragment: an androidx Fragment whose view is a plain panel
 * (no tiles). A long press on it drops a pin through the map's long-click listener, and its
 * "My Location" button stands for the map's my-location button.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(224, 232, 216));
        view.setOnLongClickListener(v -> map.onLongPress());
        Button myLocation = new Button(inflater.getContext());
        myLocation.setText("My Location");
        myLocation.setOnClickListener(v -> {
            if (map.isMyLocationEnabled() && map.getUiSettings().isMyLocationButtonEnabled()) {
                map.onMyLocationButton();
            }
        });
        view.addView(myLocation, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return view;
    }

    /**
     * The map is handed over on the main thread, after the current message.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
