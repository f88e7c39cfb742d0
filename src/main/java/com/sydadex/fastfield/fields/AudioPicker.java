/*
 * Builds a form row that shows an audio field's label and value and lets the user start audio
 * capture. The constructor inflates the layout and wires the launcher button, then render copies
 * the label text, colors and display value from the Field; render is also the refresh hook and can
 * be called again with a new Field. Tapping the button checks the record-audio permission,
 * requesting it if absent, then checks that the device has a microphone before starting the
 * capture activity for a result with the field key and parent field key as extras. The context is
 * cast to Activity, so this view must be created with an Activity context.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.AudioCaptureViewActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Field for audio capture
 */
public class AudioPicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {

    private Context mContext;
    private TextView mName;
    private TextView mAudioValue;
    private ImageButton mPickerLauncher;
    /**
     * Current field model; replaced on every render call and read by the launcher when it builds
     * the intent extras.
     */
    private Field mField;
    /**
     * Key of the enclosing field, forwarded unchanged to the capture activity and not otherwise
     * read here.
     */
    private String mParentFieldKey;

    public AudioPicker(Context context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;
        // initialize must run before render, because render writes into the views that initialize
        // looks up.
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (li != null) {
            // Inflating with this as root attaches the layout's views to this LinearLayout, which
            // is what lets the findViewById calls below find them.
            li.inflate(R.layout.field_audio_picker, this);
        }
        mName = findViewById(R.id.txt_audio_picker_name);

        mAudioValue = findViewById(R.id.audioValue);
        // Replacing the layout id with a generated one gives each instance's value view its own id
        // when several of these rows sit in the same view hierarchy.
        mAudioValue.setId(ViewCompat.generateViewId());
        mAudioValue.setFocusable(true);

        mPickerLauncher = findViewById(R.id.audioPicker);
        mPickerLauncher.setFocusable(true);
        mPickerLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

        mPickerLauncher.setOnClickListener(view -> {
            // Without the permission only the request is made, with request code 0, and no capture
            // starts; the user has to tap again after granting it.
            if (!Utilities.permissionAudio(mContext))
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            else {
                // The microphone check runs only after permission is held, so a device without one
                // shows the dialog below instead of opening capture.
                if (hasMicrophone()) {
                    Bundle extras = new Bundle();
                    extras.putString("fieldKey", mField.getFieldKey());
                    extras.putString("parentFieldKey", mParentFieldKey);
                    Intent audioIntent = new Intent(mContext, AudioCaptureViewActivity.class);
                    audioIntent.putExtras(extras);
                    ((Activity) mContext).startActivityForResult(audioIntent, Constants.FIELD_AUDIOPICKER_REQUEST_CODE);
                } else {
                    // The dialog is not cancelable, so it closes only through its OK button, whose
                    // listener adds nothing to the default dismissal.
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setCancelable(false);
                    dialog.setTitle("Audio Picker");
                    dialog.setMessage("You device does not have a microphone.");
                    dialog.setPositiveButton("OK", (dialogInterface, which) -> {
                    });
                    dialog.show();
                }
            }
        });
    }

    private boolean hasMicrophone() {
        PackageManager pmanager = mContext.getPackageManager();
        // True when the device declares the microphone system feature.
        return pmanager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public void render(Field field) {
        mField = field;

        // set field label text
        if (mField.getRequired())
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        else
            mName.setText(mField.getFieldName());

        // background color
        if (!Utilities.stringIsBlank(mField.getBgColor()))
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        else
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));

        // font color - label and value view
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            // With no custom font color the value view's color is left to setDisplayValue, which
            // picks black for a real value and gray for placeholder text.
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mAudioValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
        setDisplayValue();
    }

    private void setDisplayValue() {
        // The label is only ever hidden here; nothing in this class makes it visible again if a
        // later field clears labelHidden.
        if (mField.getLabelHidden())
            mName.setVisibility(View.GONE);

        // Any non-null value is shown through String.valueOf; when both value and placeholder are
        // null the value view keeps whatever text it showed before.
        if (mField.getValue() != null) {
            String displayValue = String.valueOf(mField.getValue());
            mAudioValue.setText(displayValue);
            if (Utilities.stringIsBlank(mField.getFontColor()))
                mAudioValue.setTextColor(Color.BLACK);
        } else if (mField.getPlaceholderText() != null) {
            mAudioValue.setText(mField.getPlaceholderText());
            if (Utilities.stringIsBlank(mField.getFontColor()))
                mAudioValue.setTextColor(Color.GRAY);
        }
    }

    @Override
    public void clearValue() { }

    @Override
    public void setEnabled(Boolean enabled) {
        // Only the launcher and label are toggled; the value view's enabled state is left
        // unchanged.
        mPickerLauncher.setEnabled(enabled);
        mName.setEnabled(enabled);
    }
}
