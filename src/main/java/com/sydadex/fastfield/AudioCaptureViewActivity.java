/*
 * Records one audio clip for a form field with the device microphone, plays it back or deletes it,
 * and hands the file name back to the caller. onCreate finds the field in the form held by
 * GlobalState and picks the file name: first the saved state, then the field's value, then a new
 * unique ".3gp" name. It then builds the path inside the form's media directory and sets the
 * buttons. The record, play, stop and delete handlers share the static recorder and player and the
 * isRecording flag, and each one resets the buttons for the next allowed action. Pressing Up
 * returns the name as the "fieldValueString" extra.
 */
package com.sydadex.fastfield;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class AudioCaptureViewActivity extends AppCompatActivity {

    private static final String TAG = "AudioCaptureViewActivit";
    /**
     * Static, so a recorder or player started before the screen is recreated is still reachable
     * from the new instance. onDestroy stops them only when the screen is finishing.
     */
    private static MediaRecorder mediaRecorder;
    private static MediaPlayer mediaPlayer;
    private Field mField;
    /**
     * Bare file name that is returned as the field value. It is null after deleteClicked until the
     * next recording.
     */
    private String mAudioFile;
    /**
     * Full path used by the recorder, the player and delete. It is set in onCreate and replaced by
     * deleteClicked.
     */
    private String mAudioFilePath;
    /**
     * Tells stopClicked and onDestroy whether the recorder or the player is the thing to stop. It
     * is true from recordClicked until stop, or until prepare fails.
     */
    private boolean isRecording = false;
    private ImageButton recordButton, stopButton, playButton, deleteButton;

    // region Activity Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_capture_view);

        Bundle extras = getIntent().getExtras();
        GlobalState globalState = GlobalState.getInstance();

        // When GlobalState holds no form, LibraryUtils handles it. If that finishes the activity,
        // onCreate returns here, so nothing below reads the null form.
        if (null == globalState.currentForm) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing())
                return;
        }

        if (extras != null) {
            String fieldKey = extras.getString("fieldKey");
            String parentFieldKey = extras.getString("parentFieldKey");

            // A parent key means the field sits inside a subform, so it is looked up by both keys.
            if (parentFieldKey != null) {
                // if subform field
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, fieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(fieldKey);
            }

            recordButton = findViewById(R.id.recordButton);
            playButton = findViewById(R.id.playButton);
            stopButton = findViewById(R.id.stopButton);
            deleteButton = findViewById(R.id.deleteButton);

            //restore the audio file name saved before the activity was recreated
            if (savedInstanceState != null && savedInstanceState.getString("fieldValueString") != null) {
                // The saved name wins over the field's value, so a clip recorded before a rotation
                // is not replaced by the old value or by a fresh name.
                mAudioFile = savedInstanceState.getString("fieldValueString");
            } else {
                if (mField.getValue() != null) {
                    mAudioFile = String.valueOf(mField.getValue());
                } else {
                    // No stored value yet, so a new name such as "<unique id>.3gp" is made. The
                    // file is created only when recording starts.
                    mAudioFile = Utilities.createUniqueIdentifier()+".3gp";
                }
            }

            // For example, mediaDirectory() + "/" + "abc.3gp". Record, play and delete all use
            // this path.
            mAudioFilePath = globalState.currentForm.mediaDirectory() + "/" + mAudioFile;
            initUIElements();
        } else {
            // Without extras there is no field to edit, so the caller gets
            // RESULT_GLOBAL_STATE_INVALID and the screen closes.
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

        //save the audio file name so that is does not get lost
        bundle.putString("fieldValueString", mAudioFile);

        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        Utilities.logInfo(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen (Up or Back) stops a recording or a playback still running, so the
        // microphone and the player are freed. A recreated screen keeps them.
        if (isFinishing() && (isRecording || mediaPlayer != null))
            stopClicked(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the bar shows only the Up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns result code 1 with the launching intent carrying the current name. Back
            // is not handled here, so it finishes with the default result and no name.
            getIntent().putExtra("fieldValueString", mAudioFile);
            setResult(1, getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region Private Methods

    private void setButtonState(Boolean state) {
        // true means a clip exists: play and delete are on, record and stop are off. false means
        // no clip: only record is on. Each button's image is swapped to match its state.
        if(state){
            playButton.setEnabled(true);
            recordButton.setEnabled(false);
            stopButton.setEnabled(false);
            deleteButton.setEnabled(true);

            Drawable playButtonOn = ContextCompat.getDrawable(this, R.drawable.play_button_on);
            playButton.setImageDrawable(playButtonOn);

            Drawable stopButtonOff = ContextCompat.getDrawable(this, R.drawable.stop_button_off);
            stopButton.setImageDrawable(stopButtonOff);

            Drawable deleteButtonOn = ContextCompat.getDrawable(this, R.drawable.delete_button_on);
            deleteButton.setImageDrawable(deleteButtonOn);

            Drawable recordButtonOff = ContextCompat.getDrawable(this, R.drawable.record_button_off);
            recordButton.setImageDrawable(recordButtonOff);

        } else {
            playButton.setEnabled(false);
            stopButton.setEnabled(false);
            deleteButton.setEnabled(false);

            Drawable recordButtonOn = ContextCompat.getDrawable(this, R.drawable.record_button_on);
            recordButton.setImageDrawable(recordButtonOn);

            recordButton.setEnabled(true);

            Drawable playButtonOff = ContextCompat.getDrawable(this, R.drawable.play_button_off);
            playButton.setImageDrawable(playButtonOff);

            Drawable stopButtonOff = ContextCompat.getDrawable(this, R.drawable.stop_button_off);
            stopButton.setImageDrawable(stopButtonOff);

            Drawable deleteButtonOff = ContextCompat.getDrawable(this, R.drawable.delete_button_off);
            deleteButton.setImageDrawable(deleteButtonOff);
        }
    }

    private void initUIElements(){

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Audio Capture");
        }

        // The starting state follows the field's stored value. Any value gives play and delete;
        // null gives record only.
        if(mField.getValue() != null)
            setButtonState(true);
        else
            setButtonState(false);

    }

    // endregion

    // region UI Events

    public void playClicked(View view){
        Utilities.logInfo(TAG, "playClicked");

        // While playing, only stop is enabled. The play and delete images go dark, but their
        // enabled flags keep the values set by setButtonState.
        stopButton.setEnabled(true);

        Drawable stopButtonOn = ContextCompat.getDrawable(this, R.drawable.stop_button_on);
        stopButton.setImageDrawable(stopButtonOn);

        Drawable playButtonOff = ContextCompat.getDrawable(this, R.drawable.play_button_off);
        playButton.setImageDrawable(playButtonOff);

        Drawable deleteButtonOff = ContextCompat.getDrawable(this, R.drawable.delete_button_off);
        deleteButton.setImageDrawable(deleteButtonOff);

        try {
            // A new player is made on every press. The one before is released here, or by
            // stopClicked or deleteClicked, not when playback completes.
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            // prepare runs synchronously on the UI thread. A missing or unreadable file makes
            // setDataSource or prepare throw, and the catch below logs it.
            mediaPlayer.setDataSource(mAudioFilePath);
            mediaPlayer.prepare();
            // When playback ends, the buttons go back to the clip-exists look and stop is
            // disabled. The player object itself stays alive.
            mediaPlayer.setOnCompletionListener(player ->  {
                stopButton.setEnabled(false);

                Drawable stopButtonOff = ContextCompat.getDrawable(this, R.drawable.stop_button_off);
                stopButton.setImageDrawable(stopButtonOff);

                Drawable playButtonOn = ContextCompat.getDrawable(this, R.drawable.play_button_on);
                playButton.setImageDrawable(playButtonOn);

                Drawable deleteButtonOn = ContextCompat.getDrawable(this, R.drawable.delete_button_on);
                deleteButton.setImageDrawable(deleteButtonOn);
            });

            mediaPlayer.start();
        }

        catch (Exception ex){
            Utilities.logException(ex);
            Utilities.logError("AudioCaptureViewActivity:playClicked", ex.getMessage());
        }

    }

    public void recordClicked(View view){
        Utilities.logInfo(TAG, "recordClicked");
        // Set before the recorder is built, so stopClicked and onDestroy treat the session as a
        // recording. The catch clears it again.
        isRecording = true;
        // Taking the name from the path matters after a delete, which cleared mAudioFile and made
        // a new path. The new name then becomes the result.
        mAudioFile = new File(mAudioFilePath).getName();

        Drawable recordButtonOff = ContextCompat.getDrawable(this, R.drawable.record_button_off);
        recordButton.setImageDrawable(recordButtonOff);

        Drawable stopButtonOn = ContextCompat.getDrawable(this, R.drawable.stop_button_on);
        stopButton.setImageDrawable(stopButtonOn);

        stopButton.setEnabled(true);
        recordButton.setEnabled(false);

        try {
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder, then prepare. Any existing file at the path is overwritten with
            // 3GPP/AMR narrowband audio.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setOutputFile(mAudioFilePath);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.prepare();
        } catch (Exception ex){
            Utilities.logException(ex);
            Utilities.logError("AudioCaptureViewActivity:recordClicked", ex.getMessage());
            // drop the recorder that failed to prepare so it is not started
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            isRecording = false;
            setButtonState(false);
        }

        // Start runs only when prepare succeeded, because the catch above nulls the recorder.
        if(mediaRecorder != null)
            mediaRecorder.start();

    }

    public void stopClicked(View view){
        Utilities.logInfo(TAG, "stopClicked");

        setButtonState(true);

        if (isRecording){
            Drawable recordButtonOff = ContextCompat.getDrawable(this, R.drawable.record_button_off);
            recordButton.setImageDrawable(recordButtonOff);
            recordButton.setEnabled(false);

            // stop finalizes the file, and release frees the microphone. Nulling the field makes
            // the next press of record build a new recorder.
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
        }
        else{
            // Not recording, so this stop is for playback. The player is released and nulled, and
            // play builds a new one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void deleteClicked(View view){
        Utilities.logInfo(TAG, "deleteClicked");

        // Releases the player only when nothing is recording, before its file is removed.
        if (!isRecording && mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }

        File audioFile = new File( mAudioFilePath);
        // The result of delete is not checked. The name and field value are then cleared, so
        // the Up button returns no file name; the path gets a new name for the next recording.
        audioFile.delete();
        getIntent().removeExtra("fieldValueString");
        mAudioFile = null;
        // A fresh path, such as mediaDirectory() + "/<new id>.3gp", is ready for the next
        // recording, which takes its name from it.
        mAudioFilePath = GlobalState.getInstance().currentForm.mediaDirectory() + "/" + Utilities.createUniqueIdentifier() + ".3gp";

        // Clears the value on the shared form model right away, so the form loses the clip
        // whichever way the screen is left.
        mField.setValue(null);

        setButtonState(false);
    }

    // endregion

}
