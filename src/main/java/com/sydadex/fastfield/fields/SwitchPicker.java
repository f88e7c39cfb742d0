/*
 * Presents a Boolean field as a switch and sends each user toggle to the hosting activity through
 * FieldListener.onValueChanged. During construction, initialize fills a missing value from the
 * default value before the first render. render then maps the stored value to on or off through
 * isTrue, which RequiredAcknowledgment also uses. The checked-state changes that render makes are
 * hidden from the listener by clearing mEnableEvents around them.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * On/off switch. The value is a Boolean; with no value the default value ("true"/"false") is
 * taken.
 */
public class SwitchPicker extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {

    private Context mContext;
    private TextView mName;
    private SwitchCompat mSwitch;
    private Field mField;
    private FieldListener mListener;
    /**
     * False only while render sets the switch, so programmatic changes aren't reported.
     */
    private boolean mEnableEvents = true;

    public SwitchPicker(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_switch_picker, this);

        // The context must be an Activity implementing FieldListener, or construction throws a
        // ClassCastException naming it.
        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        mName = findViewById(R.id.txt_switch_picker_name);
        mSwitch = findViewById(R.id.switchPickerValue);
        mSwitch.setId(ViewCompat.generateViewId());
        mSwitch.setFocusable(true);

        // Only a null value is filled, and only from a non-blank default. A default of " TRUE "
        // trims and parses to true, while other text such as "yes" parses to false. This runs
        // before the constructor's render, so the first draw already shows the default.
        if (mField.getValue() == null && !Utilities.stringIsBlank(mField.getDefaultValue()))
            mField.setValue(Boolean.parseBoolean(mField.getDefaultValue().trim()));

        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mEnableEvents)
                mListener.onValueChanged(mField.getFieldKey(), Boolean.valueOf(isChecked));
        });
    }

    /**
     * A Boolean, or text "true" (any case), is on; anything else is off.
     */
    static boolean isTrue(Object value) {
        // Examples: Boolean.FALSE returns false directly, text " True " trims and parses to true,
        // and 1, "1" or null all give off.
        if (value instanceof Boolean)
            return (Boolean) value;
        return value != null && Boolean.parseBoolean(String.valueOf(value).trim());
    }

    @Override
    public void render(Field field) {
        mField = field;

        // label and colours
        int fontColor = FieldUtils.renderLabel(this, mName, mField);
        // The switch's own text uses the colour that renderLabel chose for the label.
        mSwitch.setTextColor(fontColor);

        // placeholder as the switch's own text
        if (!Utilities.stringIsBlank(mField.getPlaceholderText()))
            mSwitch.setText(mField.getPlaceholderText());

        // set the state without reporting it
        mEnableEvents = false;
        // Without this guard, each render of a changed value would be reported back as a user
        // toggle.
        mSwitch.setChecked(isTrue(mField.getValue()));
        mEnableEvents = true;
    }

    @Override
    public void render(Field field, String filterValue) {
        render(field);
    }

    @Override
    public void clearValue() { }

    @Override
    public void setEnabled(Boolean enabled) {
        mSwitch.setEnabled(enabled);
        mName.setEnabled(enabled);
    }
}
