/*
 * Shows a check box whose ticked state is sent to the hosting activity as a Boolean, keyed by the
 * field key. The constructor inflates the layout, binds the host as FieldListener, then renders.
 * render reads the stored value through SwitchPicker.isTrue, so text "true" in any case also ticks
 * the box. Changes that render makes itself are done with mEnableEvents off, so a redraw never
 * comes back as a user change.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * A check box the user ticks to acknowledge the text in the label. The value is a Boolean;
 * Field.valueIsValid() does the required check.
 */
public class RequiredAcknowledgment extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {

    private Context mContext;
    private TextView mName;
    private CheckBox mCheckBox;
    private Field mField;
    private FieldListener mListener;
    /**
     * False only while render sets the box, so the change listener stays silent for changes the
     * code makes itself.
     */
    private boolean mEnableEvents = true;

    public RequiredAcknowledgment(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_required_acknowledgment, this);

        // The context must be an Activity that implements FieldListener; otherwise the cast fails
        // and construction throws a ClassCastException that names the activity.
        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        mName = findViewById(R.id.txt_required_acknowledgment_name);
        mCheckBox = findViewById(R.id.checkAcknowledgment);
        // Each instance gets its own id, so several acknowledgment fields on one screen don't
        // share saved checked state under the layout's single id.
        mCheckBox.setId(ViewCompat.generateViewId());
        mCheckBox.setFocusable(true);

        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mEnableEvents)
                mListener.onValueChanged(mField.getFieldKey(), isChecked ? Boolean.TRUE : Boolean.FALSE);
        });
    }

    @Override
    public void render(Field field) {
        mField = field;

        // label and colours
        int fontColor = FieldUtils.renderLabel(this, mName, mField);
        // The box text takes the same colour that renderLabel chose for the label.
        mCheckBox.setTextColor(fontColor);

        // the check box text: placeholder if given, else the layout's "I acknowledge"
        if (!Utilities.stringIsBlank(mField.getPlaceholderText()))
            mCheckBox.setText(mField.getPlaceholderText());

        // Without silencing the listener here, every render of a stored "true" would call
        // onValueChanged as if the user had ticked the box.
        mEnableEvents = false;
        mCheckBox.setChecked(SwitchPicker.isTrue(mField.getValue()));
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
        mCheckBox.setEnabled(enabled);
        mName.setEnabled(enabled);
    }
}
