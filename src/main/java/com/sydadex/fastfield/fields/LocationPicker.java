/*
 * Shows a field's captured location as "latitude, longitude" text, with a button that opens
 * LocationCaptureViewActivity for a result and passes it the field key and parent field key. The
 * constructor inflates the layout through initialize and then calls render, which sets the label,
 * display text and colours; the display changes only when render is called again with a field
 * whose value is a FastFieldLocation.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.LocationCaptureViewActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

public class LocationPicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {

    private Field mField;
    private TextView mName;
    private String mParentFieldKey;
    private TextView mLocationValue;
    private ImageButton mPickerLauncher;
    private Context mContext;

    public LocationPicker(Context context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_locaton_picker, this);
        mName = findViewById(R.id.txt_location_picker_name);
        mLocationValue = findViewById(R.id.locationValue);
        // A generated id replaces the layout id so that several pickers in one hierarchy do not
        // share the same view id.
        mLocationValue.setId(ViewCompat.generateViewId());
        mPickerLauncher = findViewById(R.id.locationPicker);
        mPickerLauncher.setFocusable(true);
        mPickerLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        // The extras are stored under "fieldKey" and "parentFieldKey", and the context must be an
        // Activity or the cast throws ClassCastException.
        mPickerLauncher.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("fieldKey", mField.getFieldKey());
            bundle.putString("parentFieldKey", mParentFieldKey);
            Intent intent = new Intent(mContext, LocationCaptureViewActivity.class);
            intent.putExtras(bundle);
            ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_LOCATION_REQUEST_CODE);
        });
    }

    @Override
    public void render(Field field) {
        // The field must be non-null: it replaces mField without a check and is read at once.
        mField = field;
        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mName.setText(mField.getFieldName());
        }
        setDisplayValue();

        // background color
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // font color
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mLocationValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    private void setDisplayValue() {
        if (mField.getValue() != null) {
            // The value must be a FastFieldLocation; a latitude of 12.5 and a longitude of -3.25
            // show as "12.5, -3.25".
            FastFieldLocation fl = (FastFieldLocation)mField.getValue();
            mLocationValue.setText(fl.getLatitude() + ", " + fl.getLongitude());
            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mLocationValue.setTextColor(Color.BLACK);
            }
        } else {
            mLocationValue.setText("Location not set");
            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mLocationValue.setTextColor(Color.GRAY);
            }
        }

        // The label is only ever hidden here, never made visible again.
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearValue() {
    }

    @Override
    public void setEnabled(Boolean enable) {
        // Disables the launcher button and the label; the value text is left as it is.
        mPickerLauncher.setEnabled(enable);
        mName.setEnabled(enable);
    }
}
