/*
 * Opens an installed map app from a free-text address or from a latitude/longitude pair, and shows
 * a dialog when no app can handle the request. Both launch overloads build a "geo:0,0?q=" URI,
 * check that some activity resolves it, and only then start it. Failures are logged twice and
 * shown as a generic alert. The two form checks at the end tell callers which overload a
 * FormsListItem's location can feed.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.model.FormsListItem;

@SuppressWarnings("WeakerAccess")
public class MappingUtils {

    private static final String TAG = "MappingUtils";

    /**
     * A null or blank address does nothing and shows no dialog. Uri.encode escapes the text so
     * spaces, "&" or "?" cannot break the query; "12 Main St" becomes "12%20Main%20St". A 0,0
     * centre with a q parameter asks the map app to search for the query.
     */
    public static void launchMapIntent(Activity activity, String pointOfInterest) {

        try {

            if(!Utilities.stringIsBlank(pointOfInterest)) {

                Uri gmmIntentUri = Uri.parse(String.format("geo:0,0?q=%s", Uri.encode(pointOfInterest)));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                // Starting an intent that no activity resolves would throw, so the handler is
                // checked first and the user gets an explanation instead.
                if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(mapIntent);
                } else {
                    showNoAppToHandleIntentDialog(activity);
                }
            }

        } catch (Exception e) {
            Utilities.logException(e, String.format("launchMapIntent - point of interest (address): '%s', error: %s", pointOfInterest, e.getMessage()));
            Utilities.logError(TAG, String.format("launchMapIntent - point of interest (address): '%s', error: %s", pointOfInterest, e.getMessage()));
            Utilities.showGenericAlertDialog(activity, "Error Showing Map", "An unexpected error occurred while attempting to display the location. Please try again, and if the issues persists, please contact support.", false);
        }
    }

    /**
     * Returns silently when either coordinate is null. %s uses Double.toString, so the decimal
     * point does not depend on locale; 40.5 and -73.25 give "geo:0,0?q=40.5,-73.25".
     */
    public static void launchMapIntent(Activity activity, Double latitude, Double longitude) {

        if(latitude != null && longitude != null) {

            try {

                Uri gmmIntentUri = Uri.parse(String.format("geo:0,0?q=%s,%s", latitude, longitude));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(mapIntent);
                } else {
                    showNoAppToHandleIntentDialog(activity);
                }

            } catch (Exception e) {
                Utilities.logException(e, String.format("launchMapIntent - lat: '%s', long '%s', error: %s", latitude, longitude, e.getMessage()));
                Utilities.logError(TAG, String.format("launchMapIntent - lat: '%s', long '%s', error: %s", latitude, longitude, e.getMessage()));
                Utilities.showGenericAlertDialog(activity, "Error Showing Map", "An unexpected error occurred while attempting to display the location. Please try again, and if the issues persists, please contact support.", false);
            }
        }
    }

    /**
     * Skips the dialog when the activity is null or finishing, so nothing is shown on a window
     * that is closing. Because the dialog is not cancelable, only OK closes it.
     */
    private static void showNoAppToHandleIntentDialog(Activity activity) {
        try {
            if (activity != null && !activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setIcon(R.drawable.location_off_outline)
                        .setTitle("No Map/Nav App Found")
                        .setMessage("This feature requires a compatible mapping or routing application, e.g., Google Maps or similar, to be installed on your device but none were found. Please install a compatible app to try this feature again.\n\nIf you have received this error with an existing map app installed, please try installing a different mapping app or contact support.")
                        .setPositiveButton("OK", (dialog, which) -> {})
                        .show();
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("showNoAppToHandleIntentDialog: %s", e.getMessage()));
        }
    }

    /**
     * True only when a location exists and its address is non-blank. This can be true together
     * with formHasLatLonLocation.
     */
    public static boolean formHasAddressLocation(FormsListItem formsListItem) {
        return formsListItem != null && formsListItem.getLocation() != null && !Utilities.stringIsBlank(formsListItem.getLocation().getAddress());
    }

    /**
     * Needs both coordinates to be non-null, which matches the null check in the coordinate
     * overload of launchMapIntent.
     */
    public static boolean formHasLatLonLocation(FormsListItem formsListItem) {
        return formsListItem != null && formsListItem.getLocation() != null && formsListItem.getLocation().getLatitude() != null && formsListItem.getLocation().getLongitude() != null;
    }
}
