/*
 * Opens a PDF belonging to a form by passing its local path to PDFReportActivity, downloading it
 * first when needed. onCreate chooses from three sources in the extras. With "allowDeviceUpload"
 * set to "true", it uses a file in the form's media directory. Otherwise it uses a media key,
 * looked up in the download cache and fetched there by a background task when absent, or else a
 * direct media path. Names that do not end in "pdf" show a dialog that closes the screen. The
 * share item sends the file through a FileProvider URI, and pausing recycles the PDF view and
 * finishes the screen.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;

public class DocumentViewerActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {

    private static final String TAG = "DocumentViewerActivity";
    private SharedProgressDialog progressDialog;
    private PDFView mPdfView;
    private String mMediaKey;
    private String mMediaPath;

    /**
     * True unless "allowDeviceUpload" equals "true" in any case. It selects the media-directory
     * lookup or the cache/path lookup.
     */
    private boolean isPreloadedMediaField = true;

    // region Activity Overrides

    public DocumentViewerActivity() {
        super();
        // The shared progress dialog is taken at construction and handed to the download task,
        // which shows and hides it.
        progressDialog = SharedProgressDialog.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_viewer);

        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing())
                return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Document Viewer");
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            mMediaKey = extras.getString("mediaKey");
            mMediaPath = extras.getString("mediaPath");
            String allowDeviceUpload = extras.getString("allowDeviceUpload");

            mPdfView = findViewById(R.id.pdfView_document_viewer);

            // For example, "TRUE" gives false (device upload), while null or "false" keeps true.
            if (allowDeviceUpload != null && allowDeviceUpload.equalsIgnoreCase("true"))
                isPreloadedMediaField = false;

            if (!isPreloadedMediaField)
                loadLocalDocumentByMediaKey();
            else
            {
                // A null or empty key falls back to the "mediaPath" extra.
                if (mMediaKey != null && !mMediaKey.isEmpty())
                    loadDocumentByMediaKey();
                else
                    loadDocumentByMediaPath();
            }

        } else {
            Utilities.logError(TAG, "Intent Extras Null in onCreate");

            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        GlobalState globalState = GlobalState.getInstance();

        //save current form state if available
        if (null != globalState.currentForm) {
            bundle.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }

        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onDestroy() {
        // Hides the shared dialog so it does not stay up after this screen is gone.
        if (progressDialog != null)
            progressDialog.hideProgress();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Utilities.logInfo(TAG, "onPause");
        // Every pause ends this screen. Since viewDocument starts PDFReportActivity, which pauses
        // this one, leaving the report returns to the screen before this viewer.
        if (mPdfView != null)
            mPdfView.recycle();

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.document_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.menu_doc_viewer_action_share) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                File f = new File( mMediaPath );
                // The authority is the package name plus ".provider". FileProvider throws if no
                // provider with that authority covers the file, and the catch logs it.
                Uri uri = FileProvider.getUriForFile( this, getApplicationContext().getPackageName() + ".provider", f);

                sendIntent.setType("application/pdf");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                startActivity(sendIntent);
            }
            catch( Exception exc ) {
                Utilities.logError(TAG, exc.getMessage());
            }
        }

        // After sharing, control still reaches super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region Private Methods

    private void showInvalidFileTypeDialogAndExit() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setCancelable(false)
                .setTitle("Cannot Open Document")
                .setMessage("Only PDF files can be previewed.")
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
        AlertDialog exitDialog = dialogBuilder.create();
        exitDialog.show();
    }

    private void loadLocalDocumentByMediaKey() {
        try {
            // The check is on the name's ending and is case-sensitive. "report.pdf" passes, while
            // "report.PDF" or "report.docx" shows the dialog.
            if (mMediaKey.endsWith("pdf")) {
                mMediaPath = GlobalState.getInstance().currentForm.mediaDirectory() + File.separator + mMediaKey;

                File file = new File(mMediaPath);

                // If the file is missing, nothing is shown and the screen stays blank.
                if (file.exists())
                    viewDocument();
            } else {
                showInvalidFileTypeDialogAndExit();
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
        }

    }

    private void loadDocumentByMediaKey() {
        try {
            if (mMediaKey.endsWith("pdf")) {
                // A copy already in the download cache is reused. Otherwise the task fetches it
                // into that directory.
                mMediaPath = Utilities.downloadCacheStorageDirectory() + File.separator + mMediaKey;

                File file = new File(mMediaPath);

                if (file.exists()) {
                    viewDocument();
                } else {
                    // The key and the directory arrive in doInBackground as params[0] and
                    // params[1].
                    new AmazonDownloadFileTask(this, progressDialog).execute(mMediaKey, Utilities.downloadCacheStorageDirectory());
                }
            } else {
                showInvalidFileTypeDialogAndExit();
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    private void loadDocumentByMediaPath() {
        try {
            if (mMediaPath != null) {
                if (mMediaPath.endsWith("pdf")) {
                    File file = new File(mMediaPath);
                    // A missing file here is only logged, and nothing opens.
                    if (file.exists())
                        viewDocument();
                    else
                        Utilities.logError("DocumentViewerActivity", "Media file not found, but should exist: " + mMediaPath);
                }
                else
                    showInvalidFileTypeDialogAndExit();
            } else {
                Utilities.logInfo(TAG, "loadDocumentByMediaPat - mMediaPath is null");
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    private void viewDocument() {
        try {
            Bundle bundle = new Bundle();
            // The report screen receives the path under the "pdfFilePath" key.
            bundle.putString("pdfFilePath", mMediaPath);
            Intent intent = new Intent(getApplicationContext(), PDFReportActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    // endregion

    @Override public void onPageChanged(int page, int pageCount) { }

    @Override
    public void loadComplete(int nbPages) {
        // Page-change and load callbacks only log or do nothing here.
        Utilities.logInfo("DocumentViewerActivity", "PDFViewer loadComplete");
    }

    // Downloads the document into the download cache, then opens it
    private static class AmazonDownloadFileTask extends AsyncTask<Object, String, Boolean> {
        /**
         * A weak reference, so the task does not keep a closed activity alive. get() can return
         * null.
         */
        private final WeakReference<DocumentViewerActivity> documentViewerActivity;
        private SharedProgressDialog progressDialog;

        AmazonDownloadFileTask(DocumentViewerActivity activity, SharedProgressDialog progressDialog) {
            documentViewerActivity = new WeakReference<>(activity);
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog shows before the network
            // calls.
            progressDialog.showProgress(documentViewerActivity.get(), "Downloading File...");
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean successful = false;
            String mediaKey = (String) params[0];
            String downloadDirectory = (String) params[1];
            String downloadUrl;

            try {
                // The first call asks for a download URL for the key. The second writes the file
                // named by the key into the directory.
                downloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(mediaKey);
            } catch (GatekeeperException ex) {
                Utilities.logException(ex);
                Utilities.logError("FormActivity:amazonDownlaodFileTask", ex.getMessage());
                return successful;
            }

            // A null URL skips the download and reports a failure.
            if (downloadUrl != null) {
                try {
                    GatekeeperApiClient.getInstance().mediaDownloadFile(downloadUrl, downloadDirectory, mediaKey);
                } catch (GatekeeperException ex) {
                    Utilities.logException(ex);
                    Utilities.logError("FormActivity:amazonDownlaodFileTask", ex.getMessage());
                    return successful;
                }
            }

            // The result is false on either exception or on a null URL. It is true only when a URL
            // came back and the download did not throw.
            return downloadUrl != null;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            progressDialog.updateProgressMessage(messages[0]);
        }

        @Override
        protected void onCancelled() {
            // The dialog is hidden only while the activity is alive. A finishing activity hides it
            // itself in onDestroy.
            if (documentViewerActivity.get() != null && !documentViewerActivity.get().isFinishing())
                progressDialog.hideProgress();
        }

        @Override
        protected void onPostExecute(Boolean successful) {
            // Results are dropped if the activity is gone or finishing, for example after a pause.
            // On success, viewDocument opens mMediaPath, which loadDocumentByMediaKey set to the
            // cache path.
            if (documentViewerActivity.get() != null && !documentViewerActivity.get().isFinishing()) {
                progressDialog.hideProgress();
                DocumentViewerActivity activity = documentViewerActivity.get();
                if (successful) activity.viewDocument();
                else new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle("Cannot Open Document")
                        .setMessage("The document could not be downloaded. Check your connection and try again.")
                        .setPositiveButton("OK", (dialog, which) -> activity.finish())
                        .show();
            }
        }
    }
}
