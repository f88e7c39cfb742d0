package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase's FirebaseCrashlytics: nothing is sent; it keeps the exceptions, log lines
 * and user id it receives, so that a test can read them back (keys and the collection switch are
 * taken and dropped).
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final List<Throwable> recordedExceptions = Collections.synchronizedList(new ArrayList<>());
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private volatile String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException: " + throwable);
        recordedExceptions.add(throwable);
    }

    public void log(String message) {
        logs.add(message);
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }

    public void setCustomKey(String key, String value) {
    }

    public void setCustomKey(String key, int value) {
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    /**
     * Drops what was kept so far (nothing was sent).
     */
    public void deleteUnsentReports() {
        recordedExceptions.clear();
        logs.clear();
    }

    public List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recordedExceptions);
    }

    public List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    public String getUserId() {
        return userId;
    }
}
