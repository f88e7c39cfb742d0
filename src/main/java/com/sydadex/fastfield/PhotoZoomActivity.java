package com.sydadex.fastfield;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Shows a form photo full screen (extra imageUrl: the file name in the form's media directory);
 * pinch to zoom, drag to move.
 */
public class PhotoZoomActivity extends AppCompatActivity {
    private static final String TAG = "PhotoZoomActivity";
    private static final float MAX_ZOOM = 5f;

    private float mLastRawX, mLastRawY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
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
        final ImageView imageView = findViewById(R.id.photo_zoom_image);
        String fileName = getIntent().getStringExtra("imageUrl");
        imageView.setImageBitmap(Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), fileName, true));
        if (imageView.getDrawable() == null) {
            Utilities.logError(TAG, "photo not found: " + fileName);
        }

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, imageView.getScaleX() * detector.getScaleFactor()));
                imageView.setScaleX(zoom);
                imageView.setScaleY(zoom);
                return true;
            }
        });
        findViewById(R.id.photo_zoom_frame).setOnTouchListener((view, event) -> {
            scaleDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                imageView.setTranslationX(imageView.getTranslationX() + event.getRawX() - mLastRawX);
                imageView.setTranslationY(imageView.getTranslationY() + event.getRawY() - mLastRawY);
            }
            mLastRawX = event.getRawX();
            mLastRawY = event.getRawY();
            return true;
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (GlobalState.getInstance().currentForm != null) {
            outState.putString("currentFormInstanceId", GlobalState.getInstance().currentForm.getSubmissionId());
        }
        super.onSaveInstanceState(outState);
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
