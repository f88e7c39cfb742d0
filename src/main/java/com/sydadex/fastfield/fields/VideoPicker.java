/*
 * Shows a video field as a launcher button plus a value view, and starts VideoCaptureViewActivity
 * for a result once camera permission is held. The field key, the parent field key and the current
 * value travel as intent extras, so the host that receives the result under
 * FIELD_VIDEOPICKER_REQUEST_CODE can tell which field it belongs to. render redraws the label and
 * hands FieldUtils.showMediaValue a thumbnail name derived from the value. The class never writes
 * the value itself.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.VideoCaptureViewActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;


/**
 * Field for video capture. The value is the video's file name in the form's media directory;
 * VideoCaptureViewActivity saves its thumbnail there as "thumb_" + name + ".jpg".
 */
public class VideoPicker extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {

    private Context mContext;
    private TextView mName;
    private TextView mVideoValue;
    private ImageButton mPickerLauncher;
    private Field mField;
    /**
     * Key of the enclosing field, passed unchanged to the capture screen as the parentFieldKey
     * extra.
     */
    private String mParentFieldKey;

    public VideoPicker(Context context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_video_picker, this);
        mName = findViewById(R.id.txt_video_picker_name);

        mVideoValue = findViewById(R.id.videoValue);
        // Each instance gets its own id, so several video fields on one page keep separate focus
        // and saved state.
        mVideoValue.setId(ViewCompat.generateViewId());
        mVideoValue.setFocusable(true);

        mPickerLauncher = findViewById(R.id.videoPicker);
        mPickerLauncher.setFocusable(true);

        mPickerLauncher.setOnClickListener(view -> {
            // Without camera permission a tap only asks for it.
            if (!Utilities.permissionCamera(mContext)) {
                // The request uses code 0 and starts no capture, so the user has to tap again
                // after granting permission.
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 0);
            } else {
                Bundle extras = new Bundle();
                extras.putString("fieldKey", mField.getFieldKey());
                extras.putString("parentFieldKey", mParentFieldKey);
                // The capture screen hands this back on cancel, and the host stores it again.
                extras.putString("fieldValueString", mField.getValue() != null ? String.valueOf(mField.getValue()) : null);
                Intent videoIntent = new Intent(mContext, VideoCaptureViewActivity.class);
                videoIntent.putExtras(extras);
                ((Activity) mContext).startActivityForResult(videoIntent, Constants.FIELD_VIDEOPICKER_REQUEST_CODE);
            }
        });
    }

    @Override
    public void render(Field field) {
        mField = field;

        // label and colours
        FieldUtils.renderLabel(this, mName, mField);

        setDisplayValue();
    }

    private void setDisplayValue() {
        // Example: value "clip1.mp4" gives the thumbnail name "thumb_clip1.mp4.jpg". Unlike the
        // signature field, ".jpg" is appended to the whole value.
        FieldUtils.showMediaValue(mContext, mPickerLauncher, R.drawable.form_video, mVideoValue, mField, "thumb_" + mField.getValue() + ".jpg");
    }

    @Override
    public void render(Field field, String filterValue) {
        render(field);
    }

    @Override
    public void clearValue() { }

    @Override
    public void setEnabled(Boolean enabled) {
        // Disabling the launcher stops both the permission request and the capture; the value view
        // is left as it is.
        mPickerLauncher.setEnabled(enabled);
        mName.setEnabled(enabled);
    }
}
