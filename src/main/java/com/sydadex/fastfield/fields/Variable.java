package com.sydadex.fastfield.fields;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Read-only display of a rule variable. The field's default value names the variable; the rule
 * engine sets the value and re-renders (RuleUtilities.updateVariableFields).
 */
public class Variable extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {

    private Context mContext;
    private TextView mName;
    private TextView mValue;
    private Field mField;

    public Variable(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_variable, this);
        mName = findViewById(R.id.txt_variable_name);
        mValue = findViewById(R.id.txt_variable_value);
        mValue.setId(ViewCompat.generateViewId());
    }

    /**
     * Whole numbers show without ".0": a numeric variable of 2024.0 shows "2024".
     */
    private static String displayValue(Object value) {
        if (value instanceof Double && !((Double) value).isInfinite() && (Double) value == Math.rint((Double) value))
            return String.valueOf(((Double) value).longValue());
        return String.valueOf(value);
    }

    @Override
    public void render(Field field) {
        mField = field;

        // label and colours
        FieldUtils.renderLabel(this, mName, mField);

        // value in black (or the font colour), else the placeholder in gray
        if (mField.getValue() != null) {
            mValue.setText(displayValue(mField.getValue()));
            if (!Utilities.stringIsBlank(mField.getFontColor()))
                mValue.setTextColor(Color.parseColor(mField.getFontColor()));
            else
                mValue.setTextColor(Color.BLACK);
        } else {
            mValue.setText(mField.getPlaceholderText());
            mValue.setTextColor(Color.GRAY);
        }
    }

    /**
     * A variable's filter key only marks it ("FormRule", "UserVariable"); just redraw.
     */
    @Override
    public void render(Field field, String filterValue) {
        render(field);
    }

    @Override
    public void clearValue() { }

    @Override
    public void setEnabled(Boolean enabled) { }
}
