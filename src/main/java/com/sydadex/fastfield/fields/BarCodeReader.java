/*
 * Builds a form row for a barcode field with two ways to set its value: tapping the value text
 * opens a manual-entry dialog, and tapping the scan button starts a scanning activity for a result
 * once camera permission is held. render copies the label, value and colors from the Field, using
 * the stored value first, then the default value, then an empty string. The manual dialog is
 * handed the value view itself, while the scanner gets the field key and current value as intent
 * extras. The context is cast to both Activity and AppCompatActivity, so it must be an
 * AppCompatActivity.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import com.sydadex.fastfield.BarCodeScanActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.dialog.ManualBarcodeEntryDialog;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Field for barcode input
 */
public class BarCodeReader extends LinearLayout implements FieldRuleListener, FieldRefreshListener {

    /**
     * Request code passed to startActivityForResult for the scan; whatever handles the activity
     * result has to match this same number to recognize it.
     */
    private static final int BAR_CODE_SCAN_REQUEST = 1;

    private Context mContext;
    private Field mField;
    private TextView mName;
    private ImageButton mScanLauncher;
    private TextView mEntry;

    public BarCodeReader(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (li != null) {
            li.inflate(R.layout.field_barcode_reader, this);
        }
        mName = findViewById(R.id.txt_barcode_name);
        // barcodeValue
        mEntry = findViewById(R.id.barcodeValue);
        mEntry.setId(ViewCompat.generateViewId());
        mEntry.setFocusable(true);
        // manual entry of barcode
        mEntry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragMan = ((AppCompatActivity) mContext).getSupportFragmentManager();
                // The dialog is given the currently shown text, the field key and the value view
                // itself.
                ManualBarcodeEntryDialog dialog = new ManualBarcodeEntryDialog(mEntry.getText().toString(), mField.getFieldKey(), mEntry);
                dialog.show(fragMan, "barCodeDialog");
            }
        });

        // barcodeReader
        mScanLauncher = findViewById(R.id.barcodeReader);
        mScanLauncher.setFocusable(true);
        mScanLauncher.setImageResource(R.drawable.form_barcode);
        mScanLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mScanLauncher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission only the request is made, with request code 0, and the
                // scan does not start; the user must tap again after granting it.
                if (!Utilities.permissionCamera(mContext))
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 0);
                else {
                    Bundle extras = new Bundle();
                    extras.putString("fieldKey", mField.getFieldKey());
                    // The cast requires the stored value to be a String or null; a value of any
                    // other type throws ClassCastException when the scan button is tapped.
                    extras.putString("fieldValueString", (String) mField.getValue());
                    Intent barCodeIntent = new Intent(mContext, BarCodeScanActivity.class);
                    barCodeIntent.putExtras(extras);
                    ((Activity) mContext).startActivityForResult(barCodeIntent, BAR_CODE_SCAN_REQUEST);
                }
            }
        });
    }

    @Override
    public void render(Field field) {
        // A null argument keeps the previous field, so render(null) simply reapplies the stored
        // one.
        if (field != null) {
            mField = field;
        }
        // set field label text
        String fieldName = mField.getFieldName();
        // A null or empty name leaves the label's previous text and visibility untouched.
        if (fieldName != null && fieldName.length() > 0) {
            // setName forces the label visible, and the labelHidden check further down runs
            // afterwards, so a hidden label stays hidden after each render.
            setName(mField.getFieldName());  // set field label
        }
        // set field value
        if (mField.getValue() != null) {
            // Example: with value null and default "ABC" the entry shows ABC; with both null it
            // shows an empty string, clearing any older text.
            String displayValue = String.valueOf(mField.getValue());
            setDescription(displayValue);  // set field value
        } else if (mField.getDefaultValue() != null) {
            String defaultValue = mField.getDefaultValue();
            setDescription(defaultValue);   // set field value
        } else
            setDescription("");  // leave description blank

        // hide field label
        if (mField.getLabelHidden())
            mName.setVisibility(View.GONE);

        // background color
        if (!Utilities.stringIsBlank(mField.getBgColor()))
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        else
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));

        // font color - for description
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }


    private void setName(String aName) {
        // set field label text
        if (mField.getRequired())
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(aName));
        else
            mName.setText(aName);

        // Visibility is reset on every call, so a label hidden by an earlier render reappears
        // unless labelHidden hides it again afterwards.
        mName.setVisibility(View.VISIBLE);
    }

    private void setDescription(String description) {
        // set entry to description
        mEntry.setText(description);
        // The entry is always made visible, even when the description is empty, so it stays
        // tappable for manual entry.
        mEntry.setVisibility(View.VISIBLE);
    }

    @Override
    public void clearValue() { }

    @Override
    public void setEnabled(Boolean enabled) {
        // All three views are toggled, so a disabled field accepts neither manual entry nor
        // scanning.
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);
        mScanLauncher.setEnabled(enabled);
    }
}
