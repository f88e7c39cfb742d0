/*
 * Shows a read-only calculated value with an optional label, prefix and suffix. initialize
 * arranges the layout once from the field passed to the constructor: a blank suffix or prefix
 * hides its view and changes how the value is placed, and a separator appears when either one
 * exists. render then sets the texts, formats numeric values with digit grouping and the field's
 * decimal count, and applies colors. Because those layout choices are made only in initialize, a
 * later render with a field whose prefix or suffix differs updates the text but not visibility or
 * alignment.
 */
package com.sydadex.fastfield.fields;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.text.DecimalFormat;

/**
 * Field for display of a calculated value
 */
public class ComputedLabel extends LinearLayout implements FieldRefreshListener, FieldRuleListener {

    private Context mContext;
    private TextView mName;
    private TextView mValue;
    private TextView mSuffix;
    private TextView mPrefix;
    private View mSeparator;
    private Field mField;

    public ComputedLabel(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_computed_label, this);
        mName = findViewById(R.id.txt_computed_label_name);
        mSuffix = findViewById(R.id.txt_computed_label_suffix);
        mPrefix = findViewById(R.id.txt_computed_label_prefix);
        mValue = findViewById(R.id.txt_computed_label_value);
        mValue.setId(ViewCompat.generateViewId());

        // align the value to the right and hide the suffix if no suffix exists
        if (Utilities.stringIsBlank(mField.getFieldSuffix())) {
            // Pinning to the right edge requires the value view's layout params to be
            // RelativeLayout params; any other type throws ClassCastException here.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mValue.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mValue.setLayoutParams(layoutParams);

            mSuffix.setVisibility(View.GONE);
        }
        if (Utilities.stringIsBlank(mField.getFieldPrefix())) {
            ViewGroup.LayoutParams params = mValue.getLayoutParams();
            // With no prefix the value's width is set to fill its parent.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;

            mPrefix.setVisibility(View.GONE);
        }
        // The separator is looked up and shown only when a prefix or suffix exists; otherwise it
        // keeps whatever visibility the layout gives it.
        if (!Utilities.stringIsBlank(mField.getFieldPrefix()) || !Utilities.stringIsBlank(mField.getFieldSuffix())) {
            mSeparator = findViewById(R.id.view_computed_label_separator);
            mSeparator.setVisibility(View.VISIBLE);
        }

        // set background color
        setBackgroundColor(Color.rgb(207, 235, 253));
    }

    @Override
    public void render(Field field) {
        mField = field;
        // set field label
        if (mField.getFieldName().length() > 0) {
            // An empty name skips this block, leaving the label's text and visibility as the
            // layout set them.
            if (mField.getRequired())
                mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
            else
                mName.setText(mField.getFieldName());
            // The labelHidden check further down runs after this, so a hidden label stays hidden
            // after each render.
            mName.setVisibility(View.VISIBLE);
        }

        // set the field suffix
        if (!Utilities.stringIsBlank(mField.getFieldSuffix()))
            mSuffix.setText(mField.getFieldSuffix());

        // set the field prefix
        if (!Utilities.stringIsBlank(mField.getFieldPrefix()))
            mPrefix.setText(mField.getFieldPrefix());

        // set field value
        String displayValue;
        if (mField.getValue() != null) {
            // forceToString skips numeric formatting and shows the raw value as text.
            if (!mField.getForceToString()) {
                try {
                    // Example with decimalPositions 2: a value that parses to 1234.5 displays as
                    // 1,234.50 in a locale that groups with commas; with 0 it displays as 1,234,
                    // since DecimalFormat rounds half-even by default.
                    double fieldValue = Utilities.parseDouble(String.valueOf(mField.getValue()));
                    DecimalFormat df = new DecimalFormat("#");
                    df.setGroupingUsed(true);
                    df.setGroupingSize(3);
                    df.setMinimumFractionDigits(mField.getDecimalPositions());
                    df.setMaximumFractionDigits(mField.getDecimalPositions());
                    df.setMinimumIntegerDigits(1);
                    displayValue = df.format(fieldValue);
                } catch (Exception e) {
                    // Any parse or format failure falls back to the raw string, so non-numeric
                    // values still display.
                    displayValue = String.valueOf(mField.getValue());
                }
            } else
                displayValue = String.valueOf(mField.getValue());

            // An empty string and a null value both clear the text, but the value view is kept
            // visible in every case.
            if (displayValue.length() > 0) {
                mValue.setText(displayValue);
                mValue.setVisibility(View.VISIBLE);
            } else {
                mValue.setText(null);
                mValue.setVisibility(View.VISIBLE);
            }
        } else {
            mValue.setText(null);
            mValue.setVisibility(View.VISIBLE);
        }

        // hide field label
        if (mField.getLabelHidden())
            mName.setVisibility(View.GONE);

        // background color
        if (!Utilities.stringIsBlank(mField.getBgColor()))
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        else
            setBackgroundColor(Color.rgb(207, 235, 253));

        // font color
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            // A custom font color applies to both label and value; otherwise both get the default
            // color, so the value never keeps a color from an earlier render.
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    @Override
    public void clearValue() { }

    @Override
    public void setEnabled(Boolean enabled) {
        // Only the label is toggled, since this row has no input control to enable or disable.
        mName.setEnabled(enabled);
    }
}
