/*
 * Plays one local video whose path arrives as the "videoPath" intent extra, with the platform
 * MediaController giving play/pause and seek. onCreate wires the controller and an error logger,
 * loads the path and starts playing. onSaveInstanceState stores the playback position in
 * milliseconds, so a recreated activity (for example after rotation) seeks back to it before
 * starting. onPause pauses playback, and the Up arrow finishes the activity.
 */
package com.sydadex.fastfield;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.Utilities;

/**
 * Plays the video file at the extra videoPath, with play/pause and seek controls.
 */
public class VideoViewerActivity extends AppCompatActivity {
    private static final String TAG = "VideoViewerActivity";
    private static final String POSITION_KEY = "position";

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Video Viewer");
        }
        String videoPath = getIntent().getStringExtra("videoPath");
        mVideoView = findViewById(R.id.video_viewer);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        // Returning false tells VideoView the error was not handled, so after logging it still
        // runs its own error handling.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            Utilities.logError(TAG, "cannot play " + videoPath + ": " + what + "/" + extra);
            return false;
        });
        mVideoView.setVideoPath(videoPath);
        // Seeking before start() resumes a recreated activity at the saved position; with no saved
        // state, playback starts from the beginning.
        if (savedInstanceState != null) {
            mVideoView.seekTo(savedInstanceState.getInt(POSITION_KEY));
        }
        mVideoView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(POSITION_KEY, mVideoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        mVideoView.pause();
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
