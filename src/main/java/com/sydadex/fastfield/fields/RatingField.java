/*
 * Shows a field as a row of whole stars and reports the user's choices to the hosting activity.
 * The constructor inflates the layout, sets up the listener and the number of stars, and then
 * calls render. render takes the field, draws the label and sets the bar from the field's value;
 * later calls to render replace the field and draw it again. Rule calls switch the bar between
 * editable and read-only.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Star rating. The number of stars is the field's maxValue (5 when not set); the value is the
 * Integer count of stars chosen, null when none.
 */
public class RatingField extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {

    private static final int DEFAULT_STARS = 5;

    private Context mContext;
    private TextView mName;
    private RatingBar mRatingBar;
    private Field mField;
    private FieldListener mListener;

    public RatingField(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_rating, this);

        // The context must be an Activity that implements FieldListener; any other context fails
        // here with a ClassCastException.
        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        mName = findViewById(R.id.txt_rating_name);
        mRatingBar = findViewById(R.id.ratingValue);
        // A fresh id keeps the bars of several rating rows from sharing the layout's id on one
        // screen.
        mRatingBar.setId(ViewCompat.generateViewId());
        mRatingBar.setFocusable(true);
        // maxValue is cut to an int, and zero or a negative value falls back to DEFAULT_STARS.
        int stars = (int) mField.getMaxValue();
        mRatingBar.setNumStars(stars > 0 ? stars : DEFAULT_STARS);
        // A step of one keeps ratings whole, so the rounding in the listener only absorbs float
        // error.
        mRatingBar.setStepSize(1.0f);

        // only the user's changes are reported, not the ones render makes
        mRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if (fromUser) {
                int value = Math.round(rating);
                // A rating of 0 is reported as null, not as 0.
                mListener.onValueChanged(mField.getFieldKey(), value > 0 ? Integer.valueOf(value) : null);
            }
        });
    }

    /**
     * The rating held by a value: a number, or text holding one; 0 for none.
     */
    private static int ratingOf(Object value) {
        // A Number is truncated by intValue, so 3.7 gives 3, while text is parsed and rounded;
        // text that fails to parse gives 0.
        if (value instanceof Number)
            return ((Number) value).intValue();
        try {
            return value == null ? 0 : (int) Math.round(Utilities.parseDouble(String.valueOf(value)));
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void render(Field field) {
        mField = field;

        // label and colours
        FieldUtils.renderLabel(this, mName, mField);

        mRatingBar.setRating(ratingOf(mField.getValue()));
    }

    @Override
    public void render(Field field, String filterValue) {
        render(field);
    }

    @Override
    public void clearValue() { }

    @Override
    public void setEnabled(Boolean enabled) {
        mRatingBar.setEnabled(enabled);
        // Indicator mode also blocks touch changes on the bar while the field is disabled.
        mRatingBar.setIsIndicator(!enabled);
        mName.setEnabled(enabled);
    }
}
