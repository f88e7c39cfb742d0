/*
 * Uploads a list of pending forms in the background, sending each form's media files first and
 * then its form data, and ends with either a library refresh or an error dialog. doInBackground
 * stores the kind of failure and its details in fields (error, errorCode, errorType, exceptionMsg,
 * errorFileName, errorMediaDirectory, currentForm). onPostExecute, which runs after it on the UI
 * thread, reads those fields to pick and word the dialog. An errorFile.txt in each form's media
 * directory holds the position of a media file that failed, so a later run resumes from there. The
 * shared progress dialog is shown in onPreExecute, updated through publishProgress and hidden on
 * completion or cancellation.
 */
package com.sydadex.fastfield;

import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Submits pending forms and their media files from a sync, reporting failures in a dialog.
 */
public class SyncPendingFormsResultTask extends AsyncTask<Object, String, Boolean> {
    /**
     * Log tag used by the log calls in this task.
     */
    private static final String TAG = SyncPendingFormsResultTask.class.getSimpleName();

    /**
     * Detail pane whose form listing is reloaded when the user dismisses a MEDIA error dialog;
     * unlike the activity, it is held strongly.
     */
    private final LibraryDetailFragment libraryDetailFragment;
    /**
     * Single shared progress dialog, shown in onPreExecute and hidden in onPostExecute or
     * onCancelled.
     */
    private SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
    /**
     * Kind of failure chosen by doInBackground; it stays OTHER when the form save returns false or
     * an unexpected exception is caught, because only the other failure paths assign it.
     */
    private ErrorType error = ErrorType.OTHER;
    /**
     * HTTP status of the last GatekeeperException; 301, 401 and 403 get their own error kinds, and
     * any other code becomes MEDIA or FORM_DATA depending on the stage that failed.
     */
    private int errorCode = 0;
    /**
     * Text about the failed media file, inserted into the MEDIA dialog's default message.
     */
    private String errorType = "";
    /**
     * Held weakly so the task does not keep a closed activity alive; each use calls get() again,
     * and the UI-thread callbacks check it for null first.
     */
    private final WeakReference<FragmentActivity> fragmentActivity;
    /**
     * Server error message from a failed form-data save; onPostExecute shows it only for
     * direct-post accounts.
     */
    private String exceptionMsg = "";
    /**
     * Name and directory of the media file that failed; onPostExecute uses them to test whether
     * that file is still on disk.
     */
    private String errorFileName = "";
    private String errorMediaDirectory = "";
    /**
     * Form whose media file was missing during upload; the MEDIA dialog's YES button moves this
     * form back to in-progress.
     */
    private Form currentForm = null;
    /**
     * True when a data-post or media-post override URL is configured.
     */
    private boolean isDirectPostAccount;

    /**
     * Dereferences the activity right away to read the override URLs, while the caller still holds
     * it. isDirectPostAccount is fixed here, and a 401 on the form-data save is then reported as
     * DIRECT_POST instead of AUTHENTICATION.
     */
    SyncPendingFormsResultTask(FragmentActivity fragmentActivity,
                               LibraryDetailFragment libraryDetailFragment) {
        this.fragmentActivity = new WeakReference<>(fragmentActivity);
        this.libraryDetailFragment = libraryDetailFragment;

        isDirectPostAccount = !Utilities.stringIsBlank(Utilities.retrieveDataPostOverrideUrl(this.fragmentActivity.get().getApplicationContext()))
                || !Utilities.stringIsBlank(Utilities.retrieveMediaPostOverrideUrl(this.fragmentActivity.get().getApplicationContext()));
    }

    /**
     * Shows only the first string of each publishProgress call; each call in doInBackground passes
     * exactly one.
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        sharedProgressDialog.updateProgressMessage(progress[0]);
    }

    /**
     * Hides the progress dialog unless the activity is gone or finishing; no dialog or refresh
     * follows a cancellation.
     */
    @Override
    protected void onCancelled() {
        if (this.fragmentActivity.get() != null && !this.fragmentActivity.get().isFinishing()) {
            sharedProgressDialog.hideProgress();
        }
    }

    /**
     * Runs on the UI thread before doInBackground, so the dialog is up before any upload starts.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sharedProgressDialog.showProgress(fragmentActivity.get(), "Submitting Forms from Sync...");
    }

    /**
     * Expects params[0] to be an ArrayList of FormSimple. Returns true only after the media and
     * data of every form have been saved, and false at the first failure, leaving later forms
     * unsent.
     */
    @Override
    protected Boolean doInBackground(Object... params) {
        @SuppressWarnings("unchecked")
        ArrayList<FormSimple> pendingForms = (ArrayList<FormSimple>) params[0];
        // Stays false, so each early return below reports failure.
        boolean result = false;
        try {
            LibraryUtils libraryUtils = new LibraryUtils(fragmentActivity.get());
            int accountId = GlobalState.getInstance().getCurrentAccountId();
            int userId = GlobalState.getInstance().getCurrentUserId();
            // A zero account id, or a zero user id outside an anonymous dispatch launch, means
            // there is no usable session. The task then stops before any upload and reports
            // SESSION_BAD.
            if (accountId == 0 || ((userId == 0) && !GlobalState.getInstance().isAnonDispatchLaunch())) {
                Utilities.logError(TAG, "Sync Pending Forms FAILED. accountId and/or userId was 0");
                error = ErrorType.SESSION_BAD;
                return result;
            }
            // Upload authorization is fetched once and reused for every media file and form-data
            // save in the loop, even when the list is empty.
            JSONObject mediaUploadAuth = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll();
            int numPendingForms = pendingForms.size();
            // 1-based number of the current form in the progress text; it advances only when that
            // form's data is about to be sent.
            int index = 1;
            for (FormSimple formSimple : pendingForms) {
                Form form = LibraryUtils.retrieveFormInstanceForm(formSimple.getInstanceId(), fragmentActivity.get());

                //
                // Upload the form media files
                //
                ArrayList<String> mediaFiles = form.formMediaFiles();
                Boolean uploadSuccess = true;
                // Marker file in the form's media directory; when present, it selects the resume
                // branch below.
                String errorFile = form.mediaDirectory() + "/errorFile.txt";
                if (mediaFiles != null && mediaFiles.size() > 0) {
                    Utilities.logRemote(TAG, String.format("Uploading %s media files", mediaFiles.size()));
                    // Sorting gives the same order on every run, so the position stored in the
                    // error file points at the same media file next time.
                    Collections.sort(mediaFiles);
                    // 1-based position of the media file about to be uploaded; the saveFormMedia
                    // argument increments it before the call runs, so after a failure it is one
                    // past the failed file.
                    int mediaIndex = 1;
                    int numMediaFiles = mediaFiles.size();
                    if (libraryUtils.isErrorFile(errorFile)) {
                        // resume after the media files that were uploaded before the last failure
                        int startFrom = libraryUtils.getErrorFileCount(errorFile);
                        for (String mediaFile : mediaFiles) {
                            // Skips the first startFrom - 1 files. With startFrom 3, positions 1
                            // and 2 are skipped and the third sorted file is uploaded first; a
                            // stored 0 or 1 skips nothing.
                            if (startFrom > mediaIndex) {
                                mediaIndex++;
                                continue;
                            }
                            // Progress shows the form number, the media position and the media
                            // total; in this branch the first position shown equals the stored
                            // count.
                            publishProgress(String.format("Uploading Media %s, ...%s of %s media files\nFor Form \"%s\"",
                                    index, mediaIndex, numMediaFiles, form.getFormName()));

                            try {
                                // mediaIndex is incremented before saveFormMedia runs, so it
                                // advances even when the call throws; the first sorted file is
                                // passed as 2.
                                libraryUtils.saveFormMedia(accountId, mediaUploadAuth, form, mediaFile, ++mediaIndex, numMediaFiles);
                            } catch (GatekeeperException e) {
                                errorCode = e.getStatusCode();
                                Utilities.logError(TAG, String.format("Submitting form FAILED, Error: %s", error));
                                // For 301, 401 and 403 no error file is written, so a later run
                                // resumes from the previously stored position.
                                if (errorCode == 301) {
                                    error = ErrorType.CLIENT_PROTOCOL_AUTH;
                                } else if (errorCode == 401) {
                                    error = ErrorType.AUTHENTICATION;
                                } else if (errorCode == 403) {
                                    error = ErrorType.SESSION_BAD;
                                } else {
                                    // For other codes, an existing file means its transfer failed,
                                    // and its position (mediaIndex - 1, e.g. 3 for the third
                                    // sorted file) is stored for the retry. A missing file cannot
                                    // be sent at all, so the form is kept for the dialog's
                                    // move-to-in-progress option.
                                    File f = new File(form.mediaDirectory(), mediaFile);
                                    if (f.exists()) {
                                        error = ErrorType.MEDIA;
                                        libraryUtils.createErrorFile(mediaIndex - 1, errorFile);
                                    } else {
                                        error = ErrorType.MEDIA;
                                        currentForm = form;
                                    }
                                }
                                // Details for the MEDIA dialog: this branch stores a fixed
                                // sentence naming the file, the first-attempt branch below stores
                                // the exception message.
                                errorType = String.format("Could not submit media file %s", mediaFile);
                                errorFileName = mediaFile;
                                errorMediaDirectory = form.mediaDirectory();
                                // Ends the whole task at the first media failure; this form's data
                                // and all later forms are not sent.
                                return result;
                            }
                        }
                        Utilities.logRemote(TAG, "Uploading media files SUCCESSFUL");
                    } else {
                        // First attempt for this form: every sorted media file is uploaded,
                        // starting at position 1.
                        for (String mediaFile : mediaFiles) {
                            publishProgress(String.format("Uploading Media %s, ...%s of %s media files\nFor Form \"%s\"",
                                    index, mediaIndex, numMediaFiles, form.getFormName()));

                            try {
                                libraryUtils.saveFormMedia(accountId, mediaUploadAuth, form, mediaFile, ++mediaIndex, numMediaFiles);
                            } catch (GatekeeperException e) {
                                errorCode = e.getStatusCode();
                                Utilities.logError(TAG, "Submitting form FAILED, Error: " + error);
                                if (errorCode == 301) {
                                    error = ErrorType.CLIENT_PROTOCOL_AUTH;
                                } else if (errorCode == 401) {
                                    error = ErrorType.AUTHENTICATION;
                                } else if (errorCode == 403) {
                                    error = ErrorType.SESSION_BAD;
                                } else {
                                    File f = new File(form.mediaDirectory(), mediaFile);
                                    if (f.exists()) {
                                        error = ErrorType.MEDIA;
                                        libraryUtils.createErrorFile(mediaIndex - 1, errorFile);
                                    } else {
                                        error = ErrorType.MEDIA;
                                        currentForm = form;
                                    }
                                }
                                errorType = e.getMessage();
                                errorFileName = mediaFile;
                                errorMediaDirectory = form.mediaDirectory();
                                return result;
                            }
                        }
                    }
                    Utilities.logRemote(TAG, "Uploading media files SUCCESSFUL");
                }
                //
                // then save the form data
                //
                publishProgress(String.format("Submitting Form Data, %s of %s forms\nFor Form \"%s\"", index++, numPendingForms, form.getFormName()));
                try {
                    Utilities.logRemote(TAG, "Submitting form ");
                    // Uses the same upload authorization; a false result ends the task with error
                    // still OTHER.
                    uploadSuccess = libraryUtils.saveFormDataResult(mediaUploadAuth, form, true,fragmentActivity.get(),userId,accountId);
                    Utilities.logRemote(TAG, "Form Submit SUCCESS");
                    if (uploadSuccess) {
                        // After a complete submit the resume marker is removed, so a later submit
                        // of this form uploads its media from the first file.
                        libraryUtils.deleteErrorFile(errorFile);
                    } else {
                        return uploadSuccess;
                    }
                } catch (GatekeeperException e) {
                    errorCode = e.getStatusCode();
                    exceptionMsg = e.getErrorMessage();
                    Utilities.logError(TAG, "Submitting form FAILED");
                    // For direct-post accounts a 401 is put down to the direct-post credentials;
                    // this check comes before the general 401 mapping below.
                    if (isDirectPostAccount && e.getStatusCode() == 401) {
                        error = ErrorType.DIRECT_POST;
                        return result;
                    }
                    if (errorCode == 301) {
                        error = ErrorType.CLIENT_PROTOCOL_AUTH;
                        return result;
                    } else if (errorCode == 401) {
                        error = ErrorType.AUTHENTICATION;
                        return result;
                    } else if (errorCode == 403) {
                        error = ErrorType.SESSION_BAD;
                        return result;
                    } else {
                        // Any other status at this stage counts as a form-data failure, separate
                        // from the MEDIA kind used during uploads.
                        error = ErrorType.FORM_DATA;
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, e.getMessage());
            return result;
        }
        // Reached only after every form has been submitted, and also for an empty list.
        return true;
    }

    /**
     * Runs on the UI thread after doInBackground. It hides progress, clears the global current
     * form, then either refreshes the library or shows the single error dialog chosen by error.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (this.fragmentActivity.get() != null && !this.fragmentActivity.get().isFinishing()) {
            sharedProgressDialog.hideProgress();
        }
        GlobalState.getInstance().currentForm = null;
        if (this.fragmentActivity.get() != null) {
            // Success only starts a library list refresh; no dialog is shown.
            if (result) {
                if (this.fragmentActivity.get().getResources() != null) {
                    new LibraryListRefreshTask(this.fragmentActivity.get(), 
                            this.fragmentActivity.get().getResources().getString(R.string.library_name)).execute();
                }
            } else {
                AlertDialog.Builder builder;
                String exceptionMsg;
                // The server's message replaces the built-in text only for direct-post accounts;
                // otherwise each case below falls back to its own default message.
                if (!Utilities.stringIsBlank(this.exceptionMsg) && (isDirectPostAccount)) {
                    exceptionMsg = this.exceptionMsg;
                } else {
                    exceptionMsg = "";
                }
                builder = new AlertDialog.Builder(this.fragmentActivity.get());
                switch (error) {
                    case MEDIA:
                        // Checks the failed file on disk again. If present, it was a transfer
                        // failure that a retry resumes; if absent, the form can only be fixed in
                        // the in-progress folder.
                        if (new File(errorMediaDirectory, errorFileName).exists()) {
                            if (Utilities.stringIsBlank(exceptionMsg)) {
                                // The promise to start from where it left off rests on the
                                // position doInBackground wrote to errorFile.txt.
                                exceptionMsg = "Form submit error. " + errorType + ". This could possibly be related to slow " +
                                        "or no internet connectivity, or your application has been idle too long and your session has " +
                                        "expired (you need to log back in).  When you have better connectivity or have " +
                                        "re-logged in, attempt to submit again. The form will start submitting from where it left off. " +
                                        "\n If the problem persists contact support.";
                            }
                            Utilities.logError("Form Submit Error", exceptionMsg);
                            builder.setTitle("Form Submit Error");
                            builder.setMessage(exceptionMsg);
                            // On OK, the list pane (two-pane layout only), the detail listing and
                            // the library are reloaded so the form's status is shown again.
                            builder.setPositiveButton("OK", (dialog, id) -> {
                                if (this.fragmentActivity.get() != null) {
                                    if (GlobalState.getInstance().isTwoPane()) {
                                        LibraryListFragment libraryListFragment = (LibraryListFragment) this.fragmentActivity.get().getSupportFragmentManager().findFragmentById(R.id.library_list);
                                        if (libraryListFragment != null) libraryListFragment.refreshListing();
                                    }
                                    libraryDetailFragment.loadFormsListing();
                                    if (this.fragmentActivity.get().getResources() != null) {
                                        new LibraryListRefreshTask(this.fragmentActivity.get(),
                                                this.fragmentActivity.get().getResources().getString(R.string.library_name)).execute();
                                    }
                                }
                            });
                        } else {
                            String suggestion = "The form is missing one or media files, which were probably manually deleted outside " +
                                    "of the application. It is suggested that you move the form back to the In-Progress folder where you can " +
                                    "fix the errors. Would you like to do this now?";
                            Utilities.logError(TAG, String.format("Form Sync Error - Media: %s", suggestion));
                            builder.setTitle("Form Sync Error " + " - Media");
                            builder.setMessage(suggestion);
                            builder.setPositiveButton("YES", (dialog, id) -> {
                                if (this.fragmentActivity.get() != null) {
                                    LibraryUtils libraryUtils = new LibraryUtils(this.fragmentActivity.get());
                                    // Uses currentForm, which doInBackground sets only when the
                                    // failed media file was missing; the form is moved to
                                    // IN_PROGRESS before the listings reload.
                                    libraryUtils.changeFormInstanceStatus(FormStatus.IN_PROGRESS, currentForm.getSubmissionId());
                                    currentForm = null;
                                    if (GlobalState.getInstance().isTwoPane()) {
                                        LibraryListFragment libraryListFragment = (LibraryListFragment) this.fragmentActivity.get().getSupportFragmentManager().findFragmentById(R.id.library_list);
                                        if (libraryListFragment != null) libraryListFragment.refreshListing();
                                    }
                                    libraryDetailFragment.loadFormsListing();
                                    if (this.fragmentActivity.get().getResources() != null) {
                                        new LibraryListRefreshTask(this.fragmentActivity.get(), this.fragmentActivity.get().getResources().getString(R.string.library_name)).execute();
                                    }
                                }
                            });
                            // NO leaves the form's status unchanged and only reloads the listings.
                            builder.setNegativeButton("NO", (dialog, id) -> {
                                if (this.fragmentActivity.get() != null) {
                                    if (GlobalState.getInstance().isTwoPane()) {
                                        LibraryListFragment libraryListFragment = (LibraryListFragment) this.fragmentActivity.get().getSupportFragmentManager().findFragmentById(R.id.library_list);
                                        if (libraryListFragment != null) libraryListFragment.refreshListing();
                                    }
                                    libraryDetailFragment.loadFormsListing();
                                    if (this.fragmentActivity.get().getResources() != null) {
                                        new LibraryListRefreshTask(this.fragmentActivity.get(), this.fragmentActivity.get().getResources().getString(R.string.library_name)).execute();
                                    }
                                }
                            });
                        }
                        // Showing a dialog on a finishing activity can fail, so each case checks
                        // first and turns any exception from show() into a log line.
                        if (this.fragmentActivity.get() != null && !this.fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Form Submit Error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;

                    case DIRECT_POST:
                        // Reached only from a 401 on the form-data save for a direct-post account;
                        // OK just closes the dialog.
                        if (Utilities.stringIsBlank(exceptionMsg)) {
                            exceptionMsg = "The Direct Post username/password configured on your account is incorrect or the Direct Post " +
                                    "site is currently unavailable.  Please check your account settings or check with your account administrator. " +
                                    "You will need to logout and login again once the account settings are corrected.";
                        }
                        Utilities.logError("Form Sync Error - Direct Post", exceptionMsg);
                        builder.setTitle("Form Sync Error - Direct Post");
                        builder.setMessage(exceptionMsg);
                        builder.setPositiveButton("OK", (dialog, id) -> {

                        });
                        if (this.fragmentActivity.get() != null && !this.fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Form Sync Error - Direct Post error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;

                    // Comes from a 301 status at either the media or the form-data stage.
                    case CLIENT_PROTOCOL_AUTH:
                        if (Utilities.stringIsBlank(exceptionMsg)) {
                            exceptionMsg = "The form cannot be submitted due to an authentication error. Please confirm you are not " +
                                    "logged into another device or sharing your username with another user. Exit the application and try " +
                                    "to login again. [LDF - Client Protocol]";
                        }
                        Utilities.logError("Error Sync Form - Authentication, Session Invalidated", exceptionMsg);
                        builder.setTitle("Error Sync Form - Authentication, Session Invalidated");
                        builder.setMessage(exceptionMsg);
                        builder.setPositiveButton("OK", (dialog, id) -> {
                            //do nothing
                        });
                        if (this.fragmentActivity.get() != null && !this.fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Authentication, Session Invalidated error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;

                    // A rejected login (401), a 403, and the zero account or user id check all
                    // share this message.
                    case AUTHENTICATION:
                    case SESSION_BAD:
                        if (Utilities.stringIsBlank(exceptionMsg)) {
                            exceptionMsg = "The form cannot be submitted due to an authentication error. Please confirm you are not " +
                                    "logged into another device or sharing your username with another user and try to login again. [LDF - Authentication]";
                        }
                        Utilities.logError("Form Sync Error - Authentication", exceptionMsg);
                        builder.setTitle("Form Sync Error - Authentication");
                        builder.setMessage(exceptionMsg);
                        builder.setPositiveButton("OK", (dialog, id) -> {
                            //do nothing
                        });
                        if (this.fragmentActivity.get() != null && !this.fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying authentication error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;

                    // Comes from a form-data save that failed with a status other than 301, 401 or
                    // 403.
                    case FORM_DATA:
                        if (Utilities.stringIsBlank(exceptionMsg)) {
                            exceptionMsg = "The form submission has failed to submit the form data. Verify that the device has " +
                                    "connectivity. Login again and attempt to resubmit the form. [LDF - Form Data]";
                        }
                        Utilities.logError("Form Sync Error - Form Data", exceptionMsg);
                        builder.setTitle("Form Sync Error - Form Data");
                        builder.setMessage(exceptionMsg);
                        builder.setPositiveButton("OK", (dialog, id) -> {
                            //do nothing
                        });
                        if (this.fragmentActivity.get() != null && !this.fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Form Sync Error - Form Data error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;

                    // Also the kind left after a false form save or an unexpected exception in
                    // doInBackground.
                    case OTHER:
                        if (Utilities.stringIsBlank(exceptionMsg)) {
                            exceptionMsg = "The form submission has failed with an unknown error. Verify that the device has " +
                                    "connectivity. Login again and attempt to resubmit the form. [LDF - Other]";
                        }
                        Utilities.logError("Form Sync Error - Other", exceptionMsg);
                        builder.setTitle("Form Sync Error - Other");
                        builder.setMessage(exceptionMsg);
                        builder.setPositiveButton("OK", (dialog, id) -> {
                            //do nothing
                        });
                        if (this.fragmentActivity.get() != null && !this.fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Form Sync Error - Other error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;

                    // Covers any other ErrorType value; doInBackground assigns only the kinds
                    // listed above.
                    default:
                        if (Utilities.stringIsBlank(exceptionMsg)) {
                            exceptionMsg = "The form submission has failed," +
                                    " with an unknown error. Verify that the device has connectivity." +
                                    " Login again and attempt to resubmit the form. [LDF - Unknown]";
                        }
                        Utilities.logError("Form Sync Error - Default", exceptionMsg);
                        builder.setTitle("Form Sync Error - Default");
                        builder.setMessage(exceptionMsg);
                        builder.setPositiveButton("OK", (dialog, id) -> {
                            //do nothing
                        });
                        if (this.fragmentActivity.get() != null && !this.fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Form Sync Error - Default error dialog: %s", ex.getMessage()));
                            }
                        }
                }
            }
        }
    }
}
