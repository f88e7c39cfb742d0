/*
 * Shows a three-way yes / no / N-A choice as a radio group and stores the choice as an Integer.
 * The group's change listener maps a user pick from the checked button id to YES, NO or NA and
 * passes it to FieldListener.onValueChanged on the hosting activity. render goes the other way:
 * stateOf turns the stored value into an Integer, and the matching button is checked while events
 * are silenced. As a result, redraws are never reported as user choices.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Yes / No / N-A selector. The value is an Integer: 1 yes, 0 no, -1 N/A (null when nothing is
 * chosen), as RuleUtilities.getYesNoNAScore reads it for the YesNoNAScore function.
 */
public class ThreeStateField extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {

    /**
     * These codes are the values that onValueChanged reports and that stateOf reads back.
     */
    public static final int YES = 1;
    public static final int NO = 0;
    public static final int NA = -1;

    private Context mContext;
    private TextView mName;
    private RadioGroup mGroup;
    private RadioButton mYes;
    private RadioButton mNo;
    private RadioButton mNA;
    private Field mField;
    private FieldListener mListener;
    /**
     * False only while render sets the group, so programmatic checks aren't reported.
     */
    private boolean mEnableEvents = true;

    public ThreeStateField(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_three_state, this);

        // The context must be an Activity implementing FieldListener, or construction throws a
        // ClassCastException naming it.
        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        mName = findViewById(R.id.txt_three_state_name);
        mGroup = findViewById(R.id.threeStateGroup);
        mYes = findViewById(R.id.threeStateYes);
        mNo = findViewById(R.id.threeStateNo);
        mNA = findViewById(R.id.threeStateNA);
        // own ids, so several of these fields on one page keep their own checked state
        mGroup.setId(ViewCompat.generateViewId());
        mYes.setId(ViewCompat.generateViewId());
        mNo.setId(ViewCompat.generateViewId());
        mNA.setId(ViewCompat.generateViewId());

        mGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // checkedId is View.NO_ID when the group is cleared; that case is ignored, so clearing
            // never reports a value.
            if (!mEnableEvents || checkedId == View.NO_ID)
                return;
            Integer value;
            // The ids compared here are the generated ones set above, and any id other than the
            // yes or no button counts as NA.
            if (checkedId == mYes.getId())
                value = YES;
            else if (checkedId == mNo.getId())
                value = NO;
            else
                value = NA;
            mListener.onValueChanged(mField.getFieldKey(), value);
        });
    }

    /**
     * The state held by a value (Integer, or any number or numeric text); null when none.
     */
    private static Integer stateOf(Object value) {
        // Examples: Integer 1 or Double 1.9 gives 1, because intValue truncates. Text "-1" gives
        // -1, blank gives null, and any exception from parsing is caught and gives null.
        if (value instanceof Number)
            return ((Number) value).intValue();
        try {
            return Utilities.stringIsBlank(value) ? null : (int) Utilities.parseDouble(String.valueOf(value));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void render(Field field) {
        mField = field;

        // label and colours
        int fontColor = FieldUtils.renderLabel(this, mName, mField);
        mYes.setTextColor(fontColor);
        mNo.setTextColor(fontColor);
        mNA.setTextColor(fontColor);

        // set the state without reporting it
        mEnableEvents = false;
        // A state outside 1, 0 and -1, such as 2, clears the group instead of checking a button.
        Integer state = stateOf(mField.getValue());
        if (state == null)
            mGroup.clearCheck();
        else if (state == YES)
            mGroup.check(mYes.getId());
        else if (state == NO)
            mGroup.check(mNo.getId());
        else if (state == NA)
            mGroup.check(mNA.getId());
        else
            mGroup.clearCheck();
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
        // Each button is disabled on its own; the group itself keeps its enabled state.
        mYes.setEnabled(enabled);
        mNo.setEnabled(enabled);
        mNA.setEnabled(enabled);
        mName.setEnabled(enabled);
    }
}
