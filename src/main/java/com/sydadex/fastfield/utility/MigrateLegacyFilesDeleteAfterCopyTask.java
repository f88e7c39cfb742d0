/*
 * Deletes the legacy external storage directory on a background thread once its files have been
 * copied elsewhere, and shows a cancellable progress dialog while it runs. onPreExecute shows the
 * dialog, doInBackground counts the files for the message and then deletes them, and onPostExecute
 * or onCancelled dismisses the dialog. StartActivity is held through a WeakReference and is told
 * legacyMigrationComplete(true) on every path that still has a live activity.
 */
package com.sydadex.fastfield.utility;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.sydadex.fastfield.StartActivity;

import java.io.File;
import java.lang.ref.WeakReference;

public class MigrateLegacyFilesDeleteAfterCopyTask extends AsyncTask<Void, String, Boolean> {

    private static final String TAG = "MigrateLegacyFilesDelet";

    private ProgressDialog progressDialog;
    private WeakReference<StartActivity> mStartActivity;

    public MigrateLegacyFilesDeleteAfterCopyTask(StartActivity startActivity) {
        mStartActivity = new WeakReference<>(startActivity);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        // When the activity is gone or finishing, the task cancels itself before showing any
        // dialog, so progressDialog stays null.
        if (mStartActivity == null || mStartActivity.get() == null || mStartActivity.get().isFinishing()) {
            cancel(true);
            return;
        }

        if(!isCancelled()) {
            progressDialog = new ProgressDialog(mStartActivity.get());
            progressDialog.setMessage("Cleaning up app files from legacy storage...");
            progressDialog.setCancelable(false);
            // cancel(true) interrupts the background work. AsyncTask then calls onCancelled
            // instead of onPostExecute.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> {
                cancel(true);
                dialog.dismiss();
            });
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if(progressDialog != null) {
            progressDialog.setMessage(values[0]);
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // An already cancelled task skips the delete. Its return value is never delivered to
        // onPostExecute.
        if(isCancelled()) {
            return true;
        }

        try {

            String legacyFileStoragePath = Utilities.getLegacyExternalFileStorageDirectoryPath();

            File legacyStorageDirFile = new File(legacyFileStoragePath);
            // The count is used only in the progress message.
            int filesToDelete = Utilities.getFilesCount(legacyStorageDirFile);

            publishProgress(String.format("Cleaning up %s app files from legacy storage...", filesToDelete));

            Utilities.deleteDirectory(new File(legacyFileStoragePath));

        } catch (Exception e) {
            Utilities.logError(TAG, String.format("doInBackground: %s", e.getMessage()));
            // A failed delete is only logged. onPostExecute still reports completion with true.
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        if(result) {
            Utilities.logInfo(TAG, "onPostExecute: Legacy file migration delete successfully completed.");
        }

        // Success and failure are reported alike; result only decides whether the success line is
        // logged.
        if(mStartActivity != null && mStartActivity.get() != null && !mStartActivity.get().isFinishing()) {
            progressDialog.dismiss();
            mStartActivity.get().legacyMigrationComplete(true);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(mStartActivity != null && mStartActivity.get() != null && !mStartActivity.get().isFinishing()) {
            progressDialog.dismiss();
            mStartActivity.get().legacyMigrationComplete(true);
        }
    }
}
