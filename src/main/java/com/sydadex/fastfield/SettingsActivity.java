/*
 * Binds four controls to GlobalState values in onCreate and writes three of them back in onPause,
 * so each pause, including leaving through Up, saves them. The days-to-keep field uses -1 for
 * "keep forever": -1 shows as an empty field, and an empty field saves -1. Work offline bypasses
 * onPause and goes through the static toggleOfflineMode, which other screens can call with their
 * own OfflineToggleListener.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Settings kept by GlobalState: auto-sync of queued forms, days to keep submitted forms (blank
 * keeps them forever), debug mode and working offline. Values are saved when the screen pauses,
 * except work offline, which switches at once.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";

    private SwitchCompat mAutoSync;
    private EditText mDaysToKeep;
    private CheckBox mDebug;
    private SwitchCompat mWorkOffline;

    /**
     * Sets both stores of the offline flag (GlobalState and the "offline" preference read by
     * LibraryListActivity), then tells the listener.
     */
    public static void toggleOfflineMode(Activity activity, boolean useOfflineMode, OfflineToggleListener listener) {
        // Both stores are written before the listener runs, so a listener that reads either one
        // sees the new value.
        GlobalState.getInstance().setWorkOffline(useOfflineMode);
        // The preference file is named after GlobalState's storage directory name.
        activity.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE)
                .edit().putBoolean(Constants.IS_WORKING_OFFLINE_KEY, useOfflineMode).apply();
        Utilities.logInfo(TAG, "toggleOfflineMode: " + useOfflineMode);
        if (listener != null) {
            listener.onOfflineToggleComplete(useOfflineMode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle("Settings");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        GlobalState gs = GlobalState.getInstance();
        mAutoSync = findViewById(R.id.settings_auto_sync);
        mDaysToKeep = findViewById(R.id.settings_days_to_keep);
        mDebug = findViewById(R.id.settings_debug);
        mWorkOffline = findViewById(R.id.settings_work_offline);

        mAutoSync.setChecked(gs.isAutoSyncForms());
        // Any value above -1 is shown: 30 shows "30", 0 shows "0", and -1 leaves the field empty.
        if (gs.getDaysToKeepSubmittedForms() > -1) {
            mDaysToKeep.setText(String.valueOf(gs.getDaysToKeepSubmittedForms()));
        }
        mDebug.setChecked(gs.isDebug());
        mWorkOffline.setChecked(gs.isWorkOffline());
        // The listener is attached after setChecked, so loading the saved state does not trigger a
        // toggle. Changes take effect at once, with no callback.
        mWorkOffline.setOnCheckedChangeListener((buttonView, isChecked) -> toggleOfflineMode(this, isChecked, null));
    }

    @Override
    protected void onPause() {
        GlobalState gs = GlobalState.getInstance();
        gs.setAutoSyncForms(mAutoSync.isChecked());
        gs.setDebug(mDebug.isChecked());
        // Stays -1 when the trimmed text is blank, so clearing the field means keep forever.
        int days = -1;
        String daysText = mDaysToKeep.getText().toString().trim();
        if (!Utilities.stringIsBlank(daysText)) {
            try {
                days = Integer.parseInt(daysText);
            } catch (NumberFormatException e) {
                Utilities.logError(TAG, "days to keep: " + e.getMessage());
                // Text that is not an int, such as "abc" or "99999999999", which is beyond int
                // range, keeps the value already stored instead of clearing it.
                days = gs.getDaysToKeepSubmittedForms();
            }
        }
        gs.setDaysToKeepSubmittedForms(days);
        // The settings are written to GlobalState before the superclass pause runs.
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
