/*
 * Copies app files from legacy external storage into internal storage on a background thread, then
 * checks the copy by comparing file counts. onPostExecute then guides the user through dialogs.
 * After a good copy the user chooses cleanup, which runs MigrateLegacyFilesDeleteAfterCopyTask, or
 * keep. After a failure the user chooses try again or skip. Progress appears in the shared
 * SharedProgressDialog singleton. mErrorMsg carries the failure reason from doInBackground to the
 * error dialog. Outcomes return to StartActivity through legacyMigrationComplete(boolean) or
 * legacyMigrationErrorSkip().
 */
package com.sydadex.fastfield.utility;

import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.StartActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class MigrateLegacyFilesToScopedStorageTask extends AsyncTask<Object, String, Boolean> {

    private static final String TAG = "MigrateLegacyFilesToSco";

    /**
     * A singleton, so this task shows and hides the same dialog instance that other code may use.
     */
    private SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
    /**
     * Set in doInBackground and read in onPostExecute. An empty value means no IOException message
     * was recorded.
     */
    private String mErrorMsg = "";
    private WeakReference<StartActivity> mStartActivity;

    public MigrateLegacyFilesToScopedStorageTask(StartActivity startActivity) {
        mStartActivity = new WeakReference<>(startActivity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sharedProgressDialog.showProgress(mStartActivity.get(), "Migrating app files to new internal device storage as required for newer Android device compatibility and security improvements...");
    }

    @Override
    protected void onProgressUpdate(String... values) {
        sharedProgressDialog.updateProgressMessage(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected Boolean doInBackground(Object... params) {

        // The -1 values stay in place when an IOException occurs before counting, so the success
        // check below fails. Only IOException is caught here; other exceptions leave the method.
        int legacyFileCount = -1;
        int scopedStorageFileCount = -1;

        try {

            String legacyFileStoragePath = Utilities.getLegacyExternalFileStorageDirectoryPath();

            File legacyStorageDirFile = new File(legacyFileStoragePath);
            legacyFileCount = Utilities.getFilesCount(legacyStorageDirFile);

            publishProgress(String.format("Migrating %s app files to new internal device storage as required for newer Android device compatibility and security enhancements...", legacyFileCount));

            // now make a copy to new private storage
            Utilities.copyLegacyFilesToScopedStorage();

            // calculate total files in new private storage to compare counts
            File newStorageDirFile = new File(Utilities.getInternalStorageDirectory());
            scopedStorageFileCount = Utilities.getFilesCount(newStorageDirFile);

            Utilities.logInfo(TAG, String.format("doInBackground - legacyFileCount: %s, scopedStorageFileCount = %s", legacyFileCount, scopedStorageFileCount));

        } catch (IOException ioExc) {
            mErrorMsg = ioExc.getMessage();
            Utilities.logError(TAG, String.format("doInBackground: %s", ioExc.getMessage()));
        }

        // Success needs at least one legacy file and an internal count no lower than the legacy
        // count, which allows for files already in internal storage. Legacy 120 and internal 118
        // fail with the mismatch message. An empty legacy directory (count 0) also fails.
        if (legacyFileCount > 0 && scopedStorageFileCount >= legacyFileCount) {
            return true;
        }

        // Every failure path ends here; an IOException message set above is kept.
        if (Utilities.stringIsBlank(mErrorMsg))
            mErrorMsg = "Copied file count mismatch. Permissions may not be set correctly at start-up.";
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        super.onPostExecute(result);

        // With no live activity, the method returns before hiding the progress dialog or showing
        // any result dialog.
        if (mStartActivity.get() == null || mStartActivity.get().isFinishing()) {
            return;
        }

        sharedProgressDialog.hideProgress();

        if(result) {

            Utilities.logInfo(TAG, "File migration copy successful. Proceeding to file cleanup choices...");

            // Cleanup takes two confirmations. Keep at the first step reports completion at once,
            // and the legacy files stay in place.
            new AlertDialog.Builder(mStartActivity.get())
                    .setCancelable(false)
                    .setTitle("Update Complete")
                    .setMessage(String.format("Your app files were successfully migrated to new internal storage directories as required for newer Android device compatibility and security enhancements.\n\nWould you like to cleanup (delete) the original source files in directory '%s', or keep these files for review or future manual delete?", Utilities.getLegacyExternalFileStorageDirectoryPath()))
                    .setPositiveButton("CLEANUP", (dialog, which) -> {

                        StringBuilder msg = new StringBuilder();
                        msg.append("Please confirm you want to cleanup/delete ");
                        msg.append("the original copy of the legacy storage app files. Copies have already been migrated to new storage. ");
                        msg.append("\n\nMost users will want to choose the cleanup option, though you will lose access to these app files ");
                        msg.append("from any file explorer on your device, if you directly access form media files this way.");
                        msg.append("\n\nThere is also a new 'Export Media Files' option from the Settings menu if you need future direct access to media files from your forms.");

                        new AlertDialog.Builder(mStartActivity.get())
                                .setCancelable(false)
                                .setTitle("Confirm File Delete")
                                .setMessage(msg)
                                .setPositiveButton("CLEANUP", (dialog1, which1) -> {
                                    // Completion is reported by the delete task's own
                                    // onPostExecute or onCancelled, so this branch does not call
                                    // legacyMigrationComplete itself.
                                    MigrateLegacyFilesDeleteAfterCopyTask deleteTask = new MigrateLegacyFilesDeleteAfterCopyTask(mStartActivity.get());
                                    deleteTask.execute();
                                })
                                .setNegativeButton("KEEP", (dialog1, which1) -> {
                                    Utilities.logInfo(TAG, "onPostExecute - User is canceling delete and keeping files.");
                                    cancel(true);
                                    // Keep at the confirmation step also reports completion with
                                    // true and leaves the legacy files in place.
                                    mStartActivity.get().legacyMigrationComplete(true);
                                })
                                .show();

                    })
                    .setNegativeButton("KEEP", (dialog, which) -> mStartActivity.get().legacyMigrationComplete(true))
                    .show();

        } else {

            Utilities.logInfo(TAG, "Migration file copy failed. See previous error logs. Showing quit and try again message.");

            // Try again reports legacyMigrationComplete(false); skip calls
            // legacyMigrationErrorSkip(). The message includes mErrorMsg, which is either the
            // IOException text or the count-mismatch text.
            new AlertDialog.Builder(mStartActivity.get())
                    .setCancelable(false)
                    .setTitle("Migration Error")
                    .setMessage(String.format("Error migrating app files to new storage from the existing '%s' files directory, for this new version of the app. Error: '%s'." +
                                                "\n\nPlease make sure you have granted external file read and write permissions when asked, and try again." +
                                                "\n\nYou may need to quit the app and make sure you're not running low on space.  You may also try uninstalling and reinstalling this new version.  If the issue persists, please contact support with this error message.", Utilities.getLegacyExternalFileStorageDirectoryPath(), mErrorMsg))
                    .setPositiveButton(R.string.try_again, (dialog, which) -> mStartActivity.get().legacyMigrationComplete(false))
                    .setNegativeButton(R.string.skip_migration, (dialog, which) -> mStartActivity.get().legacyMigrationErrorSkip())
                    .show();
        }
    }

    /**
     * Only hides the shared dialog. StartActivity is not notified on this path.
     */
    @Override
    protected void onCancelled() {

        if (mStartActivity.get() == null || mStartActivity.get().isFinishing()) {
            return;
        }

        sharedProgressDialog.hideProgress();
    }

}
