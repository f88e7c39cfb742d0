package com.logentries.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Logentries AndroidLogger (a remote log service): hands each line on to
 * android.util.Log.
 */
public class AndroidLogger {
    private static final String TAG = "AndroidLogger";

    private AndroidLogger() {
    }

    public static AndroidLogger getLogger(Context context, String token) {
        return new AndroidLogger();
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }
}
