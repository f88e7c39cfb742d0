package com.sydadex.fastfield.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One progress spinner for the whole app, shown on the context given at each showProgress. Every
 * call is posted to the main thread and returns at once, so a background thread never waits for
 * the UI thread.
 */
public class SharedProgressDialog {
    private static final String TAG = "SharedProgressDialog";
    private static SharedProgressDialog instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog mProgress;

    private SharedProgressDialog() { }

    public static synchronized SharedProgressDialog getInstance() {
        if (instance == null) {
            instance = new SharedProgressDialog();
        }
        return instance;
    }

    /**
     * Shows the spinner with the message, or only changes the message when one is already showing.
     */
    public void showProgress(final Context context, final String message) {
        handler.post(() -> {
            try {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.setMessage(message);
                } else if (context != null) {
                    mProgress = ProgressDialog.show(context, null, message, true, false);
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, "Error in showProgress(): " + e.getMessage());
            }
        });
    }

    public void updateProgressMessage(final String message) {
        handler.post(() -> {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.setMessage(message);
            }
        });
    }

    public void hideProgress() {
        handler.post(() -> {
            try {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            } catch (Exception e) {
                // The window may be gone already when its activity finished first.
                Utilities.logError(TAG, "Error in hideProgress(): " + e.getMessage());
            }
            mProgress = null;
        });
    }
}
