package com.sydadex.fastfield.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Read-only text block: the field name, and under it the value when one is set (e.g. by a
 * variable update).
 */
public class TextLabel extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {

    private Context mContext;
    private TextView mName;
    private TextView mValue;
    private Field mField;

    public TextLabel(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_text_label, this);
        mName = findViewById(R.id.txt_text_label_name);
        mValue = findViewById(R.id.txt_text_label_value);
        mValue.setId(ViewCompat.generateViewId());
    }

    @Override
    public void render(Field field) {
        mField = field;

        // label and colours
        int fontColor = FieldUtils.renderLabel(this, mName, mField);
        mValue.setTextColor(fontColor);

        // the value shows only when set
        if (!Utilities.stringIsBlank(mField.getValue())) {
            mValue.setText(String.valueOf(mField.getValue()));
            mValue.setVisibility(View.VISIBLE);
        } else {
            mValue.setText(null);
            mValue.setVisibility(View.GONE);
        }
    }

    /**
     * The parent field changed and the caller has already reset the value; just redraw.
     */
    @Override
    public void render(Field field, String filterValue) {
        render(field);
    }

    @Override
    public void clearValue() { }

    @Override
    public void setEnabled(Boolean enabled) {
        mName.setEnabled(enabled);
    }
}
