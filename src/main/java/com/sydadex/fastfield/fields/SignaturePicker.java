/*
 * Shows a signature field as a launcher button plus a value view, and a tap starts
 * SignatureCaptureViewActivity for a result. The field key and the parent field key go with the
 * intent as extras, so the host receiving the result can match it to this field. render only
 * redraws the label and the value display from whatever Field it is given. The class never writes
 * the value itself.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.SignatureCaptureViewActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;


/**
 * Field for a signature. The value is the image's file name ("<uuid>.jpg") in the form's media
 * directory; SignatureCaptureViewActivity saves its thumbnail there as "thumb_" + name.
 */
public class SignaturePicker extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {

    private Context mContext;
    private TextView mName;
    private TextView mSignatureValue;
    private ImageButton mPickerLauncher;
    private Field mField;
    /**
     * Key of the enclosing field, passed unchanged to the capture screen as the parentFieldKey
     * extra.
     */
    private String mParentFieldKey;

    public SignaturePicker(Context context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_signature_picker, this);
        mName = findViewById(R.id.txt_signature_picker_name);

        mSignatureValue = findViewById(R.id.signatureValue);
        // Each instance gets its own id, so focus and saved state don't collide between several
        // signature fields on one page.
        mSignatureValue.setId(ViewCompat.generateViewId());
        mSignatureValue.setFocusable(true);

        mPickerLauncher = findViewById(R.id.signaturePicker);
        mPickerLauncher.setFocusable(true);

        // The result is delivered to the host activity under FIELD_SIGNATUREPICKER_REQUEST_CODE,
        // not to this view.
        mPickerLauncher.setOnClickListener(view -> {
            Bundle extras = new Bundle();
            extras.putString("fieldKey", mField.getFieldKey());
            extras.putString("parentFieldKey", mParentFieldKey);
            Intent signatureIntent = new Intent(mContext, SignatureCaptureViewActivity.class);
            signatureIntent.putExtras(extras);
            ((Activity) mContext).startActivityForResult(signatureIntent, Constants.FIELD_SIGNATUREPICKER_REQUEST_CODE);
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
        // The thumbnail name is derived from the value: value "ab12.jpg" gives "thumb_ab12.jpg".
        // With a null value the concatenation yields "thumb_null".
        FieldUtils.showMediaValue(mContext, mPickerLauncher, R.drawable.form_signature, mSignatureValue, mField, "thumb_" + mField.getValue());
    }

    @Override
    public void render(Field field, String filterValue) {
        render(field);
    }

    @Override
    public void clearValue() { }

    @Override
    public void setEnabled(Boolean enabled) {
        // Disabling the launcher stops a new capture from starting; the value view is left as it
        // is.
        mPickerLauncher.setEnabled(enabled);
        mName.setEnabled(enabled);
    }
}
