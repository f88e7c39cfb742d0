/*
 * Collects several photos in a row and hands their paths to the caller. Each capture writes to a
 * new uniquely named cache file whose path is held in mPendingPhotoPath until the camera returns.
 * onActivityResult keeps the file only if the result is OK and the file has bytes. mPhotos and the
 * pending path are saved in onSaveInstanceState and restored in onCreate, so a capture still
 * pending during recreation is still matched to its file.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes several photos in a row with the device camera (ACTION_IMAGE_CAPTURE into temporary files
 * in the cache directory). Done returns RESULT_OK with "photos", the absolute paths; the caller
 * processes and deletes them. Leaving, or cancelling the camera before any photo, returns
 * RESULT_CANCELED and deletes them.
 */
public class CameraCaptureActivity extends AppCompatActivity {
    private static final String TAG = "CameraCaptureActivity";
    private static final int TAKE_PICTURE = 1;
    private static final String PHOTOS_KEY = "capturedPhotos";
    private static final String PENDING_KEY = "pendingPhoto";

    private ArrayList<String> mPhotos = new ArrayList<>();
    private String mPendingPhotoPath;
    /**
     * Default extension, replaced by the caller's "photoExtention" extra; the key is read exactly
     * as spelled.
     */
    private String mPhotoExtension = ".jpg";
    private TextView mCountView;
    private ImageView mLastPhotoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Camera");
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("photoExtention") != null) {
            mPhotoExtension = extras.getString("photoExtention");
        }
        if (savedInstanceState != null) {
            // The restored list replaces the empty one made at construction.
            mPhotos = savedInstanceState.getStringArrayList(PHOTOS_KEY);
            mPendingPhotoPath = savedInstanceState.getString(PENDING_KEY);
        }
        mCountView = findViewById(R.id.camera_capture_count);
        mLastPhotoView = findViewById(R.id.camera_capture_last);
        findViewById(R.id.camera_capture_take).setOnClickListener(v -> takePicture());
        findViewById(R.id.camera_capture_done).setOnClickListener(v -> done());
        updateView();
        // The camera opens by itself only on a first start; after recreation the result is still
        // pending.
        if (savedInstanceState == null) {
            takePicture();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(PHOTOS_KEY, mPhotos);
        outState.putString(PENDING_KEY, mPendingPhotoPath);
        super.onSaveInstanceState(outState);
    }

    private void takePicture() {
        File file = new File(Utilities.getInternalCacheDirectory(), "camera_" + Utilities.createUniqueIdentifier() + mPhotoExtension);
        // Remembered before launching, because the camera writes into the file and returns no
        // path.
        mPendingPhotoPath = file.getAbsolutePath();
        Utilities.startCamera(this, file, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null pending path means no capture is expected, so other results are ignored.
        if (requestCode != TAKE_PICTURE || mPendingPhotoPath == null) {
            return;
        }
        File file = new File(mPendingPhotoPath);
        // Cleared at once so the same result cannot add the file twice.
        mPendingPhotoPath = null;
        // length() is 0 for a missing or empty file, so an OK result that wrote nothing is treated
        // like a cancel.
        if (resultCode == RESULT_OK && file.length() > 0) {
            mPhotos.add(file.getAbsolutePath());
        } else {
            Utilities.logInfo(TAG, "no photo from the camera, result " + resultCode);
            file.delete();
            // Cancelling the first capture leaves the screen; a later cancel keeps the photos
            // already taken.
            if (mPhotos.isEmpty()) {
                cancel();
                return;
            }
        }
        updateView();
    }

    private void updateView() {
        // One photo reads "1 photo taken", three read "3 photos taken".
        mCountView.setText(mPhotos.isEmpty() ? "No photos taken yet" : mPhotos.size() + (mPhotos.size() == 1 ? " photo taken" : " photos taken"));
        if (!mPhotos.isEmpty()) {
            File last = new File(mPhotos.get(mPhotos.size() - 1));
            // The preview always shows the newest photo.
            mLastPhotoView.setImageBitmap(Utilities.loadImageByPath(last.getParent(), last.getName(), true));
        }
    }

    private void done() {
        if (mPhotos.isEmpty()) {
            cancel();
            return;
        }
        // Only the paths are passed; the files stay on disk for the caller.
        getIntent().putExtra("photos", mPhotos.toArray(new String[0]));
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private void cancel() {
        // Every collected file is deleted so nothing is left in the cache.
        for (String path : mPhotos) {
            Utilities.deleteFile(path);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancel();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back discards the photos, just like Up.
        cancel();
    }
}
