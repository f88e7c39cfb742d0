/*
 * Displays one photo from the current form's media directory, named by the "imageUrl" extra, and
 * lets PanZoomListener move and scale the ImageView from touches on the surrounding frame. When
 * GlobalState has no current form, it hands recovery to LibraryUtils.handleActivityNullFormState
 * and goes on only if the activity is not finishing. onSaveInstanceState puts the form's
 * submission id in the bundle under "currentFormInstanceId" so a recreated activity has it.
 */
package com.sydadex.fastfield;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.views.PanZoomListener;

/**
 * Shows a form photo full screen (extra imageUrl: the file name in the form's media directory);
 * pinch to zoom, drag to move.
 */
public class PhotoZoomActivity extends AppCompatActivity {
    private static final String TAG = "PhotoZoomActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            // If the handler did not finish the activity, setup continues, and the image load
            // below reads currentForm again.
            if (isFinishing()) {
                return;
            }
        }
        setContentView(R.layout.activity_photo_zoom);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Photo Viewer");
        }
        ImageView imageView = findViewById(R.id.photo_zoom_image);
        String fileName = getIntent().getStringExtra("imageUrl");
        Bitmap photo = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), fileName, true);
        imageView.setImageBitmap(photo);
        // (a null bitmap still makes a drawable)
        if (photo == null) {
            // A missing file is only logged; the screen stays open with an empty image.
            Utilities.logError(TAG, "photo not found: " + fileName);
        }

        // The listener goes on the frame, not the image, so touches anywhere in the frame pan or
        // zoom the ImageView it was given.
        findViewById(R.id.photo_zoom_frame).setOnTouchListener(new PanZoomListener(this, imageView));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (GlobalState.getInstance().currentForm != null) {
            // Written before the superclass call, and only when a form is loaded.
            outState.putString("currentFormInstanceId", GlobalState.getInstance().currentForm.getSubmissionId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity, which returns to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
