/*
 * Lets the user attach one video to a form field, either recorded by a camera app or chosen in the
 * system document picker, and shows a preview image once the field has a value. onCreate finds the
 * field in the global current form from the intent extras, then either opens the source picker or
 * shows the stored preview. The chosen source comes back through onActivityResult, which starts
 * PerformVideoResultTask; the task checks or copies the file into the form's media directory,
 * writes two JPEG images and puts the file name on the activity's own intent as
 * "fieldValueString". onPostExecute then returns that intent as the result. mCaptureFileName is
 * shared by the activity and the task and is kept in the saved bundle, while a running task is
 * handed to a recreated activity through the non-configuration instance.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoCaptureViewActivity extends AppCompatActivity {

    /**
     * Filled only when both sources are enabled; the dialog listener maps the tapped row index
     * back through this list, so its order must match the rows shown.
     */
    List<String> pickerItems = null;
    private static final String VIDEO_LIBRARY = "VIDEO LIBRARY";
    private static final String CAMERA = "CAMERA";
    private static final String TAG = "VideoCaptureViewActivit";

    /**
     * Request code for the camera intent; the task treats it as the only code whose video is
     * already written into the media directory.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    /**
     * Request code used by pickFromLibrary; the task handles it, like any code other than
     * PICK_FROM_CAMERA, through the content URI in the result intent.
     */
    private static final int PICK_FROM_FILE_KITKAT = 3;
    private String mFieldKey;
    private Field mField;
    private ImageButton mImageCaptured;
    private TextView mTextCaptured;
    /**
     * The camera app writes into this name and the task reads it back afterwards, so it has to
     * survive the activity being destroyed while the camera is in front.
     */
    private String mCaptureFileName = null; // Set when saving bundle, restored when loading bundle
    /**
     * Task handling the latest result; onRetainCustomNonConfigurationInstance returns it so a
     * recreated activity can take it over.
     */
    private PerformVideoResultTask mTask;

    private final String CAPTURE_FILENAME_KEY = "captureFileNameKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture_view);

        // When no form is loaded, handleActivityNullFormState may finish the activity; returning
        // here stops the code below from dereferencing a null currentForm.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            mFieldKey = bundle.getString("fieldKey");

            String parentFieldKey = bundle.getString("parentFieldKey");

            // A parentFieldKey means the field sits inside a sub-form, so it is looked up within
            // that parent field rather than at the top level of the form.
            if (null != parentFieldKey) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }

        // Load stored file name.
        if (savedInstanceState != null) {
            // Restores the name the camera was told to write to, so a camera result arriving after
            // recreation still finds its file.
            mCaptureFileName = savedInstanceState.getString(CAPTURE_FILENAME_KEY);
        }

        initUIElemente();

        // Ensure Progress Dialog is Hidden
        SharedProgressDialog.getInstance().hideProgress();

        // A video task still running for the instance before a recreation hands its result to
        // this one.
        mTask = (PerformVideoResultTask) getLastCustomNonConfigurationInstance();
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Pointing the task's weak reference at this new instance lets onPostExecute set the
            // result on, and finish, the live screen; the dialog is shown again because
            // hideProgress above has just closed it.
            mTask.videoCaptureViewActivity = new WeakReference<>(this);
            SharedProgressDialog.getInstance().showProgress(this, "Processing Video...");
        }

        // Without a field nothing can be shown or saved, so the caller gets
        // RESULT_GLOBAL_STATE_INVALID and the method stops before any mField access. mField is
        // also null when the intent has no extras.
        if (mField == null) {
            Utilities.logError(TAG, "mField null in onCreate. Forcing logout.");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // An empty field opens the source picker at once, but only on a fresh start; a field with
        // a value shows its preview, which can be tapped to play the video.
        if (mField.getValue() == null) {
            mImageCaptured.setVisibility(View.GONE);
            mTextCaptured.setVisibility(View.GONE);

            // If we have a bundle the picker should have already
            // been displayed.
            if (savedInstanceState == null) {
                showPickerOptions();
            }
        } else {
            mImageCaptured.setVisibility(View.VISIBLE);
            mTextCaptured.setVisibility(View.VISIBLE);

            // The preview is read from the media directory under the stored file name with ".jpg"
            // appended; for a value of "abc.mp4" that is "abc.mp4.jpg".
            Bitmap photo = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), this.mField.getValue().toString() + ".jpg");
            mImageCaptured.setImageBitmap(photo);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the running task to the next instance across a configuration change; onCreate
        // takes it back with getLastCustomNonConfigurationInstance.
        return mTask;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        GlobalState state = GlobalState.getInstance();
        if (state.currentForm != null) {
            // The submission id is saved next to the capture file name; when no form is loaded,
            // onCreate passes this saved bundle to handleActivityNullFormState.
            bundle.putString("currentFormInstanceId", state.currentForm.getSubmissionId());
        }
        bundle.putString(CAPTURE_FILENAME_KEY, mCaptureFileName);
        super.onSaveInstanceState(bundle);
    }

    // ===========================================================
    // Video Execution
    // ===========================================================

    /**
     * Pick from Camera
     */
    private void pickFromCamera() {

        // 500 MB in Bytes
        long maxFileSize = 524288000L;

        // Create a unique filename and get the image/video capture request ready
        mCaptureFileName = Utilities.createUniqueIdentifier() + ".mp4";

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_DURATION_LIMIT is in seconds, so the field's max length caps the recording time.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mField.getMaxLength());
        // A quality of 0 asks the camera app for low quality.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxFileSize);

        // Create full path for the video to be saved at
        File mediaDir = new File(GlobalState.getInstance().currentForm.mediaDirectory());
        // The camera writes straight into the form's media directory under mCaptureFileName, so
        // the task only has to check that this file exists.
        File captureFile = new File(mediaDir, mCaptureFileName);

        // Save the content for return from the bundle
        Uri uri;

        // Build the URI differently based on the SDK version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", captureFile);
        }
        else {
            uri = Uri.fromFile(captureFile);
        }

        // Now that we have a URI, grant permission to any package that may give us a result
        Utilities.setUriForPackages(getApplicationContext(), intent, uri);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // The result comes back to onActivityResult with PICK_FROM_CAMERA; the task does not read
        // the returned intent for this code.
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    /**
     * Pick from the library
     */
    private void pickFromLibrary() {
        Intent intent = new Intent();

        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks the system picker for a video that can
        // be opened as a stream; the task reads the URI from the result data.
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(intent, PICK_FROM_FILE_KITKAT);
    }

    /**
     * Play Existing Video
     */
    private void playVideo() {
        Bundle bundle = new Bundle();
        // The path is the media directory plus the field's stored file name, passed to
        // VideoViewerActivity as "videoPath".
        bundle.putString("videoPath", GlobalState.getInstance().currentForm.mediaDirectory() + "/" + mField.getValue().toString());

        Intent intent = new Intent(VideoCaptureViewActivity.this, VideoViewerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Bail if we aren't ok
        if (resultCode != RESULT_OK) {
            Utilities.logInfo("VideoCaptureViewActivity", "Invalid result from capture");
            return;
        }

        // The new task replaces mTask so it is the one retained across recreation; request code,
        // result code and intent go in as Object params in that order, matching the indices
        // doInBackground reads.
        mTask = new PerformVideoResultTask(this, mField);
        mTask.execute(requestCode, resultCode, data);
    }

    /**
     * Delete Selected Photo
     */
    private void deletePhoto() {
        Utilities.logInfo("VideoCaptureViewActivit", "deletePhoto");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Video Delete");
        builder.setMessage("Are you sure you want to delete the selected video?");
        builder.setNegativeButton("CANCEL", null);
        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only after the user confirms does the screen return RESULT_OK with the field key
                // and no "fieldValueString" extra; CANCEL just closes the dialog.
                Intent returnData = new Intent();
                returnData.putExtra("fieldKey", mFieldKey);
                returnData.removeExtra("fieldValueString");
                setResult(RESULT_OK, returnData);

                finish();
            }
        });
        builder.show();
    }

    // ===========================================================
    // UI Elements
    // ===========================================================

    private void initUIElemente() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Video Capture");
        }
        mImageCaptured = findViewById(R.id.imgVideoCaptured);
        // onCreate shows this view only when the field has a value, so a tap normally reaches
        // playVideo with a stored file name to play.
        mImageCaptured.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playVideo();
            }
        });

        mTextCaptured = findViewById(R.id.txt_video_captured);
    }

    private void showPickerOptions() {
        // If the Camera and Video Library are enabled, show options
        if (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {
            pickerItems = new ArrayList<>();
            pickerItems.add(CAMERA);
            pickerItems.add(VIDEO_LIBRARY);

            // Allow the user to select the Camera or Video Library option
            CharSequence[] items = pickerItems.toArray(new CharSequence[]{});
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select a Video Source");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String selectedItem = pickerItems.get(item);
                    if (CAMERA.equalsIgnoreCase(selectedItem)) {
                        pickFromCamera();
                    } else if (VIDEO_LIBRARY.equalsIgnoreCase(selectedItem)) {
                        pickFromLibrary();
                    }
                }
            });
            // Cancelling returns RESULT_CANCELED with the original intent and closes the screen,
            // since an empty field has nothing to show.
            builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        // Select the camera by default
        else if (mField.getCameraEnabled()) {
            pickFromCamera();
        }
        // Select the video library by default
        else if (mField.getPhotoLibraryEnabled()) {
            pickFromLibrary();
        }
        // The button should be disabled so why are we here?
        else {
            pickFromCamera();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes the screen without calling setResult; the other items start their action and
        // then fall through to the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.item_video_capture_camera) {
            pickFromCamera();
        } else if (id == R.id.item_video_capture_library) {
            pickFromLibrary();
        } else if (id == R.id.item_video_capture_delete) {
            deletePhoto();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_capture_view, menu);

        // Show/hide camera and video library options
        if (mField == null || !mField.getCameraEnabled()) {
            MenuItem menuItem = menu.findItem(R.id.item_video_capture_camera);
            menuItem.setVisible(false);
            menuItem.setEnabled(false);
        }

        if (mField == null || !mField.getPhotoLibraryEnabled()) {
            MenuItem menuItem = menu.findItem(R.id.item_video_capture_library);
            menuItem.setVisible(false);
            menuItem.setEnabled(false);
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Ensure Progress Dialog is Hidden
        SharedProgressDialog.getInstance().hideProgress();
    }

    // ===========================================================
    // Private Classes
    // ===========================================================

    /**
     * Perform the Video Result on a Background Thread
     * <p>
     * Params int Request Code
     * int Result Code
     * Intent ActivityResult
     */
    private static class PerformVideoResultTask extends AsyncTask<Object, String, Boolean> {

        /**
         * Weak so the task does not keep a destroyed activity in memory, and not final so onCreate
         * can point it at a recreated instance.
         */
        private WeakReference<VideoCaptureViewActivity> videoCaptureViewActivity;
        private final WeakReference<Field> field;
        /**
         * The same shared dialog the activity hides in onCreate and onStop.
         */
        private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

        PerformVideoResultTask(VideoCaptureViewActivity videoCaptureViewActivity, Field field) {
            this.videoCaptureViewActivity = new WeakReference<>(videoCaptureViewActivity);
            this.field = new WeakReference<>(field);
        }

        @Override
        protected void onCancelled() {

            // Ensure Progress Dialog is Hidden
            if (this.videoCaptureViewActivity.get() != null && !this.videoCaptureViewActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is visible while the
            // file is processed.
            progressDialog.showProgress(this.videoCaptureViewActivity.get(), "Processing Video...");
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // Index 0 is the request code and index 2 the result intent, in the order execute was
            // given them in onActivityResult.
            int requestCode = (int) params[0];

            // The screen may have been closed and collected; the video is then not processed.
            VideoCaptureViewActivity activity = this.videoCaptureViewActivity.get();
            if (activity == null) {
                return false;
            }

            Intent data = (Intent) params[2];

            // The camera wrote to activity.mCaptureFileName in the media directory, so success
            // depends only on that file existing and a preview frame being extracted from it.
            if (requestCode == PICK_FROM_CAMERA) {

                // Set on the content result
                String fileName = null;
                Bitmap thumbBitmap;

                // Load the capture file name
                String captureFileName = activity.mCaptureFileName;

                // Be sure the file was saved to the full path
                File captureFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), captureFileName);
                if (captureFile.exists()) {
                    Utilities.logInfo("VideoCapture", "we have a valid file");

                    fileName = captureFile.toString();
                }

                if (fileName != null) {

                    // Create an bitmap thumbnail of the Video and save it locally
                    thumbBitmap = ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Images.Thumbnails.MINI_KIND);

                    // createVideoThumbnail returns null when it cannot extract a frame; that
                    // counts as failure, so no field value is set.
                    if (thumbBitmap != null) {

                        Utilities.saveImageJPEG(thumbBitmap, 600, captureFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 80);
                        Utilities.saveImageJPEG(thumbBitmap, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, "thumb_" + captureFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 100);

                        // The value goes onto the activity's own intent, which onPostExecute
                        // returns as the result data; for a camera file the value is
                        // "<identifier>.mp4".
                        activity.getIntent().putExtra("fieldValueString", activity.mCaptureFileName);

                        return true;
                    }
                }
                return false;
            } else {
                // Any request code other than PICK_FROM_CAMERA is handled as a picked document
                // whose URI is in the result intent.
                Uri selectedVideoUri = data.getData();
                String selectedVideoPath = null;

                String[] projection = { MediaStore.Images.Media.DATA };

                // Read the display name of the selected video
                if (selectedVideoUri != null) {
                    // Only the display name is read from the provider. An empty cursor or a
                    // missing name column throws inside this block, and the exception is logged
                    // and leaves the name null, which ends in failure below.
                    try (Cursor cursor = activity.getContentResolver().query(selectedVideoUri, null, null, null, null)) {
                        if (cursor != null) {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            cursor.moveToFirst();
                            selectedVideoPath = cursor.getString(nameIndex);
                        }
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError("VideoCaptureViewActivity", "PerformVideoResultTask, exception: " + ex.getMessage());
                    }
                }

                if (selectedVideoUri != null && selectedVideoPath != null) {

                    //Create a unique filename from the last segment of the display name
                    String fileName = Utilities.createUniqueIdentifier() + new File(selectedVideoPath).getName();
                    // mCaptureFileName now names the copy, so the saved bundle and the returned
                    // field value both refer to it.
                    activity.mCaptureFileName = fileName;
                    File selectedVideoFile = new File(GlobalState.getInstance().currentForm.mediaDirectory() + "/" + fileName);

                    if (selectedVideoFile.exists()) {
                        selectedVideoFile.delete();
                    }

                    // Open a stream to the selected video
                    try (InputStream fileInputStream = activity.getContentResolver().openInputStream(selectedVideoUri)) {

                        // Copy the selected video to the forms directory
                        Utilities.copyFile(fileInputStream, selectedVideoFile);
                    }
                    catch (IOException ex) {
                        Utilities.logException(ex);
                        // a failed copy leaves no usable video for the field
                        return false;
                    }

                    // The preview images are written only when the copy left a file; the field
                    // value below is set either way.
                    if (selectedVideoFile.exists()) {

                        // Create an bitmap thumbnail of the Video and save it locally
                        Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(selectedVideoFile.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                        Utilities.saveImageJPEG(thumbBitmap, 600, fileName, GlobalState.getInstance().currentForm.mediaDirectory(), 80);
                        Utilities.saveImageJPEG(thumbBitmap, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, "thumb_" + fileName, GlobalState.getInstance().currentForm.mediaDirectory(), 100);
                    }

                    activity.getIntent().putExtra("fieldValueString", activity.mCaptureFileName);

                    return true;
                }

                return false;

            }
        }

        @Override
        protected void onPostExecute(Boolean status) {

            // Ensure Progress Dialog is Hidden
            if (this.videoCaptureViewActivity.get() != null && !this.videoCaptureViewActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }

            // The screen may have been closed and collected
            if (this.videoCaptureViewActivity.get() == null) {
                return;
            }

            // Deliver back the new result
            if (status) {
                this.videoCaptureViewActivity.get().setResult(RESULT_OK, this.videoCaptureViewActivity.get().getIntent());
                this.videoCaptureViewActivity.get().finish();

            } else {
                // On failure the user is told, and tapping OK closes the screen without a new call
                // to setResult.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.videoCaptureViewActivity.get());
                builder.setTitle("Invalid Video File");
                builder.setMessage("Error capturing video file.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        videoCaptureViewActivity.get().finish();
                    }
                });
                builder.show();
            }
        }
    }
}
