/*
 * Lets the user view, capture, adjust or clear the geographic location stored in one form field,
 * shown on a Google map. onCreate finds the field through the shared GlobalState form, using keys
 * from the intent or the saved state, and copies its stored FastFieldLocation into the m-prefixed
 * fields before requesting the map. onMapReady then does one of three things: it restores the
 * saved camera and marker, shows the stored point, or asks the fused location provider for the
 * device's last fix. When the field allows it, a long press places a user-defined marker and the
 * my-location button goes back to a device fix; both rewrite mSelectedLatitude and
 * mSelectedLongitude. The done action writes a new FastFieldLocation into the field and finishes
 * with RESULT_OK and the field key, and delete sets the field value to null and finishes the same
 * way.
 */
package com.sydadex.fastfield;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own map-ready, long-click and my-location-button listener; onMapReady
 * registers the last two only when the field allows user-defined locations, so otherwise the map
 * is view-only.
 */
public class LocationCaptureViewActivity extends AppCompatActivity implements
        OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMyLocationButtonClickListener {

    private static final String TAG = "LocationCaptureViewActi";

    /**
     * This is the point that saveLocation stores. 0.0 in both coordinates means nothing was
     * obtained, so an exact (0, 0) pair is refused at save time.
     */
    private Double mSelectedLatitude = 0.0;
    private Double mSelectedLongitude = 0.0;
    private String mFieldKey;
    private String mParentFieldKey;
    private Field mField;
    /**
     * Copied from the field in onCreate and read once in onMapReady to decide whether the
     * long-press and my-location listeners are attached.
     */
    private boolean mAllowUserDefinedLocation;
    /**
     * Captured in onPrepareOptionsMenu so the refresh action can reach the done item; it is null
     * until the menu has been prepared once.
     */
    private Menu mMenu;
    /**
     * True when the selection came from a long press rather than the device. It decides the pin
     * hue when the marker is redrawn and whether saveLocation keeps accuracy values.
     */
    private boolean mUserDefinedPositionExists;

    private GoogleMap mMap;
    /**
     * Set only when restoring from saved state that was written while the map existed; onMapReady
     * then reuses this camera instead of zooming to the point.
     */
    private CameraPosition mCameraPosition;

    /**
     * Maps SDK map-type constants to the text stored in FastFieldLocation; textToGoogleMapType
     * below is its exact inverse, so a type survives a save and reload unchanged.
     */
    private static Map<Integer, String> googleMapTypeToText;
    static {
        googleMapTypeToText = new HashMap<>();
        googleMapTypeToText.put(GoogleMap.MAP_TYPE_NORMAL, "street");
        googleMapTypeToText.put(GoogleMap.MAP_TYPE_SATELLITE, "satellite");
        googleMapTypeToText.put(GoogleMap.MAP_TYPE_HYBRID, "hybrid");
        googleMapTypeToText.put(GoogleMap.MAP_TYPE_TERRAIN, "terrain");
    }
    private static Map<String, Integer> textToGoogleMapType;
    static {
        textToGoogleMapType = new HashMap<>();
        textToGoogleMapType.put("street", GoogleMap.MAP_TYPE_NORMAL);
        textToGoogleMapType.put("satellite", GoogleMap.MAP_TYPE_SATELLITE);
        textToGoogleMapType.put("hybrid", GoogleMap.MAP_TYPE_HYBRID);
        textToGoogleMapType.put("terrain", GoogleMap.MAP_TYPE_TERRAIN);
    }

    /**
     * Set only by getLocationPermission or onRequestPermissionsResult; while it is false,
     * updateLocationUI hides the location layer and getDeviceLocation shows the default view.
     */
    private boolean mLocationPermissionGranted;
    /**
     * Last fix from the fused provider; updateLocationUI clears it when permission is missing.
     */
    private Location mLastKnownLocation;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Two markers can coexist: this one for a device or stored device point, and
     * mMarkerUserDefined for a long-pressed point. Either may be null.
     */
    private Marker mMarkerDefaultPosition;
    private Marker mMarkerUserDefined;
    /**
     * Accuracies in meters, taken from the device fix or the stored value. They are boxed so that
     * an unknown accuracy stays null rather than becoming 0.
     */
    private Float mHorizontalAccuracy = null;
    private Float mVerticalAccuracy = null;

    /**
     * Fallback camera target, used with ZOOM_DEFAULT when no device fix is available.
     */
    private final LatLng mDefaultLocation = new LatLng(39.8281750,-98.5795000);
    /**
     * Zoom 0 shows the whole world, while 18 gives a close street-level view of the selected
     * point.
     */
    private final int ZOOM_DEFAULT = 0;
    private final int ZOOM_SELECTED_LOC = 18;
    private boolean mIsTrafficEnabled = false;
    private int mSelectedMapType = GoogleMap.MAP_TYPE_NORMAL;

    /**
     * Bundle keys for the selection; onSaveInstanceState writes them and onCreate reads them, so
     * each pair must stay in step.
     */
    private final String SELECTED_LAT_KEY = "userLat";
    private final String SELECTED_LON_KEY = "userLon";
    private final String USER_DEFINED_EXISTS_KEY = "userDefinedExists";
    private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_MAP_TYPE = "mapType";
    private static final String KEY_TRAFFIC_ENABLED = "isTrafficEnabled";

    /**
     * Request code passed to the Play services error dialog.
     */
    private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the fine-location request.
     */
    private final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Marker hues in degrees for BitmapDescriptorFactory.defaultMarker: 210 draws an azure pin for
     * a device point and 0 a red pin for a user-defined one.
     */
    private final float DEFAULT_LOCATION_PIN_COLOR = 210;
    private final float USER_DEFINED_LOCATION_PIN_COLOR = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_capture_view);

        // Without a current form no field can be looked up. The handler may finish the activity,
        // and in that case setup stops here.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }

        // Intent extras take priority over saved state for the keys; saved state is read only when
        // the intent carries no extras at all.
        Bundle extras = getIntent().getExtras();
        if( extras != null ){
            mFieldKey = extras.getString("fieldKey");
            mParentFieldKey = extras.getString("parentFieldKey");
        } else {
            if (savedInstanceState != null) {
                mFieldKey = savedInstanceState.getString("fieldKey");
                mParentFieldKey = savedInstanceState.getString("parentFieldKey");
            }
        }

        // A parent key means the field lives inside a sub-form and is looked up under that parent;
        // otherwise it is a top-level field. The lookup must return a field, since the next line
        // dereferences it.
        if (mParentFieldKey != null) {
            mField = GlobalState.getInstance().currentForm.getSubFormField(mParentFieldKey, mFieldKey);
        } else {
            mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
        }
        mAllowUserDefinedLocation = mField.getAllowUserDefinedLocation();

        // A stored value is treated as a FastFieldLocation; its Double accuracies are narrowed to
        // Float, and null stays null.
        if (mField.getValue() != null) {
            FastFieldLocation fastFieldLocation = (FastFieldLocation) mField.getValue();
            mSelectedLatitude = fastFieldLocation.getLatitude();
            mSelectedLongitude = fastFieldLocation.getLongitude();
            mUserDefinedPositionExists = fastFieldLocation.isUserDefinedLocation();
            mSelectedMapType = getGoogleMapType(fastFieldLocation.getSelectedMapType());
            mHorizontalAccuracy = fastFieldLocation.getHorizontal_accuracy() != null ? fastFieldLocation.getHorizontal_accuracy().floatValue() : null;
            mVerticalAccuracy = fastFieldLocation.getVertical_accuracy() != null ? fastFieldLocation.getVertical_accuracy().floatValue() : null;
        }

        // Saved state, present after a rotation or a process restore, overrides the values just
        // read from the field. Missing keys fall back to 0.0, false or MAP_TYPE_NORMAL; for
        // example, state saved before the map was ready has no map-type key, so the map reopens as
        // street view.
        if (savedInstanceState != null) {
            mCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
            mSelectedLatitude = savedInstanceState.getDouble(SELECTED_LAT_KEY, 0.0);
            mSelectedLongitude = savedInstanceState.getDouble(SELECTED_LON_KEY, 0.0);
            mUserDefinedPositionExists = savedInstanceState.getBoolean(USER_DEFINED_EXISTS_KEY, false);
            mIsTrafficEnabled = savedInstanceState.getBoolean(KEY_TRAFFIC_ENABLED, false);
            mSelectedMapType = savedInstanceState.getInt(KEY_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
        }

        // Created before the map is requested so that getDeviceLocation can use it as soon as
        // onMapReady runs.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Verify Play Services is OK on the device.
        if (!checkPlayServices() ) {
            // Without Play services the map is never requested and the action bar is not set up;
            // the user sees only the resolution dialog, when one exists.
            return;
        }
        // getMapAsync calls onMapReady later, on the main thread, after onCreate has returned.
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_location));
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        initUIElemente();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Records the current form's submission id under currentFormInstanceId whenever a form is
        // loaded.
        GlobalState state = GlobalState.getInstance();
        if (state.currentForm != null) {
            savedInstanceState.putString("currentFormInstanceId", state.currentForm.getSubmissionId());
        }

        // Camera, map type and traffic are read from the live map, so they are saved only after
        // onMapReady has run. The camera key is what makes the next onMapReady restore the view
        // instead of recentering it.
        if (mMap != null) {
            savedInstanceState.putParcelable(KEY_CAMERA_POSITION, mMap.getCameraPosition());
            savedInstanceState.putParcelable(KEY_LOCATION, mLastKnownLocation);
            savedInstanceState.putInt(KEY_MAP_TYPE, mMap.getMapType());
            savedInstanceState.putBoolean(KEY_TRAFFIC_ENABLED, mMap.isTrafficEnabled());
        }
        if (mFieldKey != null) {
            savedInstanceState.putString("fieldKey", mFieldKey);
        }
        if (mParentFieldKey != null) {
            savedInstanceState.putString("parentFieldKey", mParentFieldKey);
        }
        // The selection is saved even before the map is ready, so a long-pressed point survives
        // rotation.
        savedInstanceState.putDouble(SELECTED_LAT_KEY, mSelectedLatitude);
        savedInstanceState.putDouble(SELECTED_LON_KEY, mSelectedLongitude);
        savedInstanceState.putBoolean(USER_DEFINED_EXISTS_KEY, mUserDefinedPositionExists);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Map type and traffic are applied first, from the values that onCreate collected from the
        // field or the saved state.
        this.mMap.setMapType(mSelectedMapType);
        this.mMap.setTrafficEnabled(mIsTrafficEnabled);

        if (mAllowUserDefinedLocation) {
            mMap.setOnMapLongClickListener(this);
            mMap.setOnMyLocationButtonClickListener(this);
        }

        // If the permission dialog is shown, mLocationPermissionGranted is still false at this
        // point. updateLocationUI then hides the my-location layer, and getDeviceLocation falls
        // back to the default view. A grant in the dialog runs both again.
        getLocationPermission();
        updateLocationUI();
        // There are three start cases. Restored state redraws the marker at the saved point and
        // puts back the saved camera; an empty field asks for the device fix; a stored value is
        // shown at zoom 18 with a red or azure pin, depending on mUserDefinedPositionExists.
        if (mCameraPosition != null) {
            setNewMarkerAndPosition(new LatLng(mSelectedLatitude, mSelectedLongitude),
                    mUserDefinedPositionExists);
            this.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
        } else if (mField.getValue() == null){
            getDeviceLocation();
        } else {
            LatLng latLon = new LatLng(mSelectedLatitude, mSelectedLongitude);
            setNewMarkerAndPosition(latLon, mUserDefinedPositionExists);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLon, ZOOM_SELECTED_LOC));
        }
    }

    /**
     * Adds a new marker rather than moving an existing one, and records its point as the
     * selection. The kind of marker decides both the pin hue and which marker field holds the
     * result.
     */
    private void setNewMarkerAndPosition(LatLng latLng, boolean userDefinedPos) {
        if (!userDefinedPos) {
            mMarkerDefaultPosition = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latLng.latitude, latLng.longitude))
                    .icon(BitmapDescriptorFactory.defaultMarker(
                            DEFAULT_LOCATION_PIN_COLOR)));
        } else {
            mMarkerUserDefined = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latLng.latitude, latLng.longitude))
                    .icon(BitmapDescriptorFactory.defaultMarker(
                            USER_DEFINED_LOCATION_PIN_COLOR)));
        }
        mSelectedLatitude = latLng.latitude;
        mSelectedLongitude = latLng.longitude;
    }

    /**
     * Shows the up arrow; onOptionsItemSelected handles it as android.R.id.home and finishes
     * without setting a result.
     */
    private void initUIElemente() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("Location Viewer");
        }
    }

    private void deleteLocation() {
        Utilities.logInfo("LocationCaptureViewActivity", "deletePhoto");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Location Delete");
        alertDialogBuilder.setMessage("Are you sure you want to delete the set location?");

        alertDialogBuilder.setNegativeButton("CANCEL", null);

        // Only DELETE changes the field: it clears the value in the shared form and returns
        // RESULT_OK with the field key, while CANCEL just closes the dialog.
        alertDialogBuilder.setPositiveButton("DELETE", (dialog, which) -> {
            Intent intentData = new Intent();
            intentData.putExtra("fieldKey", mFieldKey);
            if (mField != null) {
                mField.setValue(null);
            }
            setResult(Activity.RESULT_OK, intentData);
            finish();
        });

        alertDialogBuilder.show();
    }

    private void saveLocation() {
        FastFieldLocation fastFieldLocation = new FastFieldLocation();

        //no location was obtained or selected, so alert and exit without one
        if (mSelectedLatitude == 0 && mSelectedLongitude == 0) {
            // mutate gives this drawable its own state, so the color filter does not tint other
            // uses of the same resource.
            Drawable icon = ContextCompat.getDrawable(this,
                    R.drawable.location_disabled).mutate();
            icon.setColorFilter(getResources().getColor(R.color.navigation_bar),
                    PorterDuff.Mode.MULTIPLY );
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("No Location Service Available");
            alertDialogBuilder.setIcon(icon);
            alertDialogBuilder.setMessage("Location unavailable. Exiting without a location selected.");
            // This branch still returns RESULT_OK with the field key but leaves the field's value
            // untouched.
            alertDialogBuilder.setPositiveButton("OK", (dialog, which) -> {
                Intent intentData = new Intent();
                intentData.putExtra("fieldKey", mFieldKey);
                setResult(Activity.RESULT_OK, intentData);
                finish();
            });
            alertDialogBuilder.show();
        } else {
            fastFieldLocation.setUserDefinedLocation(mMarkerUserDefined != null);
            fastFieldLocation.setLatitude(mSelectedLatitude);
            fastFieldLocation.setLongitude(mSelectedLongitude);
            // A long-pressed point is saved with null accuracies. For example, a field first saved
            // from a 5 m fix and then moved by a long press loses its accuracy values.
            if (!mUserDefinedPositionExists) {
                //accuracy only applies to a device-provided location
                fastFieldLocation.setHorizontal_accuracy(mHorizontalAccuracy != null ?
                        Double.valueOf(mHorizontalAccuracy) : null);
                fastFieldLocation.setVertical_accuracy(mVerticalAccuracy != null ?
                        Double.valueOf(mVerticalAccuracy) : null);
            } else {
                fastFieldLocation.setHorizontal_accuracy(null);
                fastFieldLocation.setVertical_accuracy(null);
            }
            fastFieldLocation.setUserDefinedLocation(mUserDefinedPositionExists);
            // The map type is stored as text; any type outside the four mapped ones is saved as
            // street.
            fastFieldLocation.setSelectedMapType(getFFFMapType(mSelectedMapType));
            if (mField != null) {
                mField.setValue(fastFieldLocation);
            }
            Intent intentData = new Intent();
            intentData.putExtra("fieldKey", mFieldKey);
            setResult(Activity.RESULT_OK, intentData);
            finish();
        }
    }

    @Override
    protected void onPause() {
        Utilities.logInfo(TAG, "onPause");
        super.onPause();
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. Any other result returns false, after first
     * showing the Play services error dialog when the user can resolve the problem.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * When permission is already granted, this sets the flag at once. Otherwise it starts the
     * system dialog and leaves the flag unchanged, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is reset first, so another request code or an empty result array, as from a
        // cancelled dialog, leaves location disabled.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                    // A late grant fetches the device location that onMapReady could not, when
                    // the field has no location yet.
                    updateLocationUI();
                    if (mField.getValue() == null) getDeviceLocation();
                } else {
                    // A denial only informs the user; the map stays on the default view that
                    // onMapReady already set.
                    Drawable icon = ContextCompat.getDrawable(this,
                            R.drawable.location_disabled).mutate();
                    icon.setColorFilter(getResources().getColor(R.color.navigation_bar),PorterDuff.Mode.MULTIPLY );
                    new AlertDialog.Builder(this)
                            .setIcon(icon)
                            .setTitle("Location Permissions Disabled")
                            .setMessage("Device permissions for Fine Location / GPS are disabled. Can't capture current location.  To enable capture, please adjust your device privacy permissions for this app to allow Fine Location.")
                            .setPositiveButton("OK", (dialog, which) -> {
                            })
                            .create()
                            .show();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_location_action_done) {
            saveLocation();
        } else if (id == R.id.action_refresh) {
            // Refresh only reveals the done item; it relies on mMenu, which onPrepareOptionsMenu
            // sets.
            mMenu.findItem(R.id.menu_location_action_done).setVisible(true);

        } else if (id == R.id.menu_location_action_delete) {
            deleteLocation();

        } else if (id == R.id.map_show_traffic) {
            // The traffic item is checkable but is toggled by hand here. Its new checked state is
            // copied into mIsTrafficEnabled so that the next onPrepareOptionsMenu shows the same
            // check.
            if (item.isChecked()) {
                item.setChecked(false);
                mMap.setTrafficEnabled(false);
            }
            else {
                item.setChecked(true);
                mMap.setTrafficEnabled(true);
            }
            mIsTrafficEnabled = item.isChecked();
        } else if (id == R.id.map_type_normal) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mSelectedMapType = GoogleMap.MAP_TYPE_NORMAL;
        } else if (id == R.id.map_type_satellite) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            mSelectedMapType = GoogleMap.MAP_TYPE_SATELLITE;
        } else if (id == R.id.map_type_hybrid) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            mSelectedMapType = GoogleMap.MAP_TYPE_HYBRID;
        } else if (id == R.id.map_type_terrain) {
            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            mSelectedMapType = GoogleMap.MAP_TYPE_TERRAIN;
        }

        // Handled items still pass to the superclass, whose return value is used as the result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //if location already set
        if (mField.getValue() == null) {
            // Both branches hide refresh and directions and show done. Only the delete item
            // depends on whether the field already holds a value, so an empty field offers no
            // delete.
            menu.findItem(R.id.menu_location_action_delete).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
            menu.findItem(R.id.action_directions).setVisible(false);
            menu.findItem(R.id.menu_location_action_done).setVisible(true);
        } else {
            menu.findItem(R.id.menu_location_action_delete).setVisible(true);
            menu.findItem(R.id.action_refresh).setVisible(false);
            menu.findItem(R.id.action_directions).setVisible(false);
            menu.findItem(R.id.menu_location_action_done).setVisible(true);
        }

        // Re-applies the traffic check each time the menu is prepared, for example after rotation
        // restored mIsTrafficEnabled.
        menu.findItem(R.id.map_show_traffic).setChecked(mIsTrafficEnabled);

        mMenu = menu;
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_location_capture, menu);
        return true;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // The device marker is hidden rather than removed, so onMyLocationButtonClick can still
        // remove it later. An existing user marker is moved instead of re-created, so repeated
        // long presses keep a single pin.
        if (mMarkerDefaultPosition != null) {
            mMarkerDefaultPosition.setVisible(false);
        }
        if (mMarkerUserDefined != null) {
            mMarkerUserDefined.setPosition(latLng);
        } else {
            //uses the default marker color
            mMarkerUserDefined = mMap.addMarker(new MarkerOptions()
                    .position(latLng));
        }
        mSelectedLatitude = latLng.latitude;
        mSelectedLongitude = latLng.longitude;
        // Marks the selection as user-defined, which makes saveLocation drop the accuracy values.
        mUserDefinedPositionExists = true;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Clears both pins and goes back to a device-provided selection. getDeviceLocation only
        // registers a callback, so the user marker is removed here before the new device marker
        // arrives.
        if (mMarkerDefaultPosition != null) {
            mMarkerDefaultPosition.remove();
            mMarkerDefaultPosition = null;
        }
        getDeviceLocation();
        if (mMarkerUserDefined != null) {
            mMarkerUserDefined.remove();
            mMarkerUserDefined = null;
        }
        mUserDefinedPositionExists = false;
        // Returning true consumes the click, so the map's own move-to-location behaviour does not
        // run; getDeviceLocation animates the camera instead.
        return true;
    }

    private void updateLocationUI() {
        // Returns early when onMapReady has not yet stored the map.
        if (mMap == null) {
            return;
        }
        try {
            if (mLocationPermissionGranted) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLastKnownLocation = null;
            }
        } catch (SecurityException e)  {
            Utilities.logException(e);
            Utilities.logError(TAG, "updateLocationUI: " + e.getMessage());
        }
    }

    private void getDeviceLocation() {
        try {
            if (mLocationPermissionGranted) {
                // getLastLocation returns the provider's cached fix once instead of starting
                // updates. The listener is bound to this activity, so it is dropped when the
                // activity stops.
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                //following provides singular location update
                locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            mLastKnownLocation = task.getResult();
                            // A successful task can still hold a null fix; in that case the
                            // camera, markers and selection stay as they are.
                            if (mLastKnownLocation != null) {
                                LatLng currLatLng = new LatLng(mLastKnownLocation.getLatitude(),
                                        mLastKnownLocation.getLongitude());
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                        currLatLng, ZOOM_SELECTED_LOC));
                                setNewMarkerAndPosition(currLatLng, false);
                                // getAccuracy is the horizontal accuracy radius in meters.
                                mHorizontalAccuracy = mLastKnownLocation.getAccuracy();
                                // Vertical accuracy is read only on API 26 and above. Older
                                // devices reuse the horizontal value, so a 12 m fix stores 12 for
                                // both.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                    mVerticalAccuracy = mLastKnownLocation.getVerticalAccuracyMeters();
                                } else {
                                    mVerticalAccuracy = mHorizontalAccuracy;
                                }
                            }
                        } else {
                            Utilities.logInfo(TAG, "Current location is null. Using defaults.");
                            Utilities.logError(TAG, "getDeviceLocation - onComplete non-location Reason: " +
                                    (task.getException() != null ? task.getException().getMessage() : "Unknown"));
                            // A failed lookup shows the whole-world default view and hides the
                            // my-location button.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    mDefaultLocation, ZOOM_DEFAULT));
                            mMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                    }
                });
            } else {
                //ACCESS_FINE_LOCATION not granted
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        mDefaultLocation, ZOOM_DEFAULT));
                // Keeps the button hidden, matching the state that updateLocationUI sets when
                // permission is missing.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        } catch (SecurityException e)  {
            Utilities.logException(e);
            Utilities.logError(TAG, "getDeviceLocation - Exception: " + e.getMessage());
        }
    }

    /**
     * Text outside the four keys, or null, falls back to MAP_TYPE_NORMAL; for example, "hybrid"
     * gives MAP_TYPE_HYBRID, and an unknown string gives normal.
     */
    private int getGoogleMapType(String fffMapType) {
        Integer val = textToGoogleMapType.get(fffMapType);
        return val != null ? val : GoogleMap.MAP_TYPE_NORMAL;
    }

    /**
     * Inverse lookup: any int outside the four mapped types, such as MAP_TYPE_NONE, is stored as
     * "street".
     */
    private String getFFFMapType(int googleMapType) {
        String val = googleMapTypeToText.get(googleMapType);
        return val == null ? "street" : val;
    }
}
