package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Decides when to ask the user for a review: after SUBMISSIONS_TO_TRIGGER_REVIEW_REQUEST
 * submissions, and at most once every MONTH_BETWEEN_REVIEW_REQUESTS months. There is no review
 * service here, so a due request is only recorded in the preferences.
 */
public class InAppReview {

    private static final String TAG = "InAppReview";

    /**
     * Records a review request when one is due.
     */
    public void checkOrLaunchReviewRequest(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        SharedPreferences settings = activity.getSharedPreferences(
                GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
        int totalSubmissions = settings.getInt(Constants.TOTAL_SUBMISSIONS_KEY, 0);
        long lastRequest = settings.getLong(Constants.LAST_REVIEW_REQUEST_KEY, 0L);
        long now = System.currentTimeMillis();

        if (totalSubmissions < Constants.SUBMISSIONS_TO_TRIGGER_REVIEW_REQUEST
                || now - lastRequest < Constants.MONTH_BETWEEN_REVIEW_REQUESTS * Constants.AVERAGE_MONTH_MILLIS) {
            return;
        }

        settings.edit().putLong(Constants.LAST_REVIEW_REQUEST_KEY, now).apply();
        Utilities.logInfo(TAG, String.format("Review request due after %s submissions", totalSubmissions));
    }
}
