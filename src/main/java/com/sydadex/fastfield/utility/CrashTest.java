/*
 * Triggers Crashlytics test reports. One method throws an uncaught RuntimeException and the other
 * records a non-fatal Throwable and then returns. Both first enable collection and tag the report
 * with the current account and user from GlobalState.
 */
package com.sydadex.fastfield.utility;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashTest {
    public static void forceCrash() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Collection is switched on first so the test report is sent even when collection had been
        // turned off.
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.log("Test Crash");

        GlobalState state = GlobalState.getInstance();

        crashlytics.setCustomKey("account_id", state.getCurrentAccountId());
        crashlytics.setCustomKey("user_name", state.getCurrentUserName());
        crashlytics.setCustomKey("user_id", state.getCurrentUserId());
        // setUserId takes a String, so the int user id is converted with Integer.toString.
        crashlytics.setUserId(Integer.toString(state.getCurrentUserId()));
        crashlytics.setCustomKey("user_name", state.getCurrentUserName());

        // Nothing here catches this, so it propagates to the caller and becomes a crash unless a
        // caller catches it.
        throw new RuntimeException("Test Crash");
    }
    public static void forceNonFatalException() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        GlobalState state = GlobalState.getInstance();
        crashlytics.log("Test Non-Fatal Exception");

        crashlytics.setCustomKey("account_id", state.getCurrentAccountId());
        crashlytics.setCustomKey("user_name", state.getCurrentUserName());
        crashlytics.setCustomKey("user_id", state.getCurrentUserId());
        crashlytics.setUserId(Integer.toString(state.getCurrentUserId()));
        crashlytics.setCustomKey("user_name", state.getCurrentUserName());

        // recordException only logs the throwable, so execution continues normally after this
        // call.
        crashlytics.recordException(new Throwable("Crashlytics test non-fatal exception call."));
    }
}
