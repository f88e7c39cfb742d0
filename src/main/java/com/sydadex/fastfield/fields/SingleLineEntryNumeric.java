package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SingleLineEntryNumeric extends LinearLayout implements FieldRuleListener, FieldRefreshListener
{
    // members
    private Context mContext;
    private Field mField;
    private TextView mName;
    private TextView mSuffix;
    private TextView mPrefix;
    private EditText mEntry;
    private FieldListener mListener;
    // handle whether or not to enable events
    private Boolean mEnableEvents = true;
    private static final String TAG = "SingleLineEntryNumeric";

    // set while the focus-loss validation is in progress, so it is not run twice
    private Boolean mRequestingFocus = false;

    // handler to prevent data from being saved to the field until a certain delay period has expired to handle delay for typing
    private static class DelayHandler extends Handler
    {
        /**
         * Held weakly so a pending delayed message does not keep the view alive; get() may return
         * null once the view is gone.
         */
        WeakReference<SingleLineEntryNumeric> outer;

        DelayHandler(WeakReference<SingleLineEntryNumeric> reference)
        {
            outer = reference;
        }

        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                if (outer.get() != null && outer.get().mField != null)
                {
                    if (msg.what == outer.get().DELAY_HANDLER_TRIGGER)
                    {
                        // copy value into the field after the delay
                        // notify activity of event change and pass the field to which it belongs and the new value (as Object)
                        if (outer.get().mField.getValue() instanceof String)
                        {
                            // The listener is notified only when the text differs from the stored
                            // string, ignoring case.
                            if (!outer.get().mFinalString.equalsIgnoreCase((String) outer.get().mField.getValue()))
                            {
                                // update the field value to keep the memory in sync with the screen
                                outer.get().mField.setValue(outer.get().mFinalString);

                                outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), outer.get().mFinalString);
                            }
                        }
                        else
                        {
                            // For a null or numeric stored value, only the listener is told;
                            // mField keeps its current value. A null value with an empty entry
                            // sends nothing.
                            if (outer.get().mField.getValue() == null && outer.get().mFinalString.equals(""))
                            {
                                // no value and an empty entry, nothing to pass on
                            }
                            else
                            {
                                outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), outer.get().mFinalString);
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Utilities.logError(TAG, String.format("handleMessage(): %s", ex.getMessage()));
                Utilities.logException(ex);
            }
        }
    }

    private DelayHandler mHandler;
    private final int DELAY_HANDLER_TRIGGER = 1;   // arbitrary, whatever variable we use here can be checked in the handler to verify it was the message we expected to process
    private final long DELAY_HANDLER_WAIT_IN_MS = 500;
    private String mFinalString;
    // keep track of whether the latest change is to be kept
    private boolean mKeepChange = true;
    private int mPreviousPosition = -1;
    private String mPreviousValue = "";

    /**
     * Android calls beforeTextChanged, then onTextChanged, then afterTextChanged for each edit;
     * onTextChanged decides mKeepChange and afterTextChanged reads it to decide whether to
     * schedule the delayed save.
     */
    private final TextWatcher textWatcher = new TextWatcher()
    {
        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {
            String currentText = charSequence.toString();
            // handle whether or not to enable events
            if (!mEnableEvents)
            {
                // validateMinimum is false while typing because a partial entry such as "1" on the
                // way to "15" may sit below the minimum; the minimum is only enforced on focus
                // loss and in render.
                mKeepChange = validate(currentText, false);

                // keep the field value in sync with the screen value if the change should be kept
                if (mKeepChange)
                {
                    mField.setValue(currentText);
                }
            }
            else
            {
                // assume value should be kept
                mKeepChange = true;

                // in onTextChanged, make real-time validation checks for max/min values
                if (currentText.length() > 0)
                {
                    // The result is stored in mKeepChange by validate itself, and afterTextChanged
                    // reads it there.
                    validate(currentText, false);
                }
                else
                {
                    // Clearing the entry reports null right away; the delayed handler still runs
                    // afterwards.
                    mListener.onValueChanged(mField.getFieldKey(), null);
                }
            }
        }

        // The last value and cursor are only captured while the previous change was kept, so a
        // rejected edit never replaces the last good value that the OK buttons in validate
        // restore.
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // keep before value in case the change is not to be kept
            if (mKeepChange)
            {
                mPreviousPosition = start;
                mPreviousValue = s.toString();
            }
        }

        public void afterTextChanged(Editable editable)
        {
            // Recorded even when the change is rejected; the handler only runs if a message was
            // scheduled, and that happens only for kept changes.
            mFinalString = editable.toString();

            if (mKeepChange)
            {
                // handles the time delay after which to kick of the text changed event action
                // if there is already a message pending, clear it out and set another one forward since the user is currently still key
                mHandler.removeMessages(DELAY_HANDLER_TRIGGER);
                mHandler.sendEmptyMessageDelayed(DELAY_HANDLER_TRIGGER, DELAY_HANDLER_WAIT_IN_MS);
            }
        }
    };

    /**
     * This constructor skips initialize and render, so mField, mHandler and the child views stay
     * null.
     */
    public SingleLineEntryNumeric(Context context)
    {
        super(context);
    }

    public SingleLineEntryNumeric(Context context, Field field)
    {
        super(context);

        // The handler must exist before initialize attaches the text watcher, because every kept
        // change posts to it.
        mHandler = new DelayHandler(new WeakReference<>(this));
        mContext = context;
        mField = field;

        initialize();
        render(mField);
    }

    private void initialize()
    {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_singleline_entry_numeric, this);

        // accessor for the field listener that sends event update events back to the activity
        try
        {
            // The context must be an Activity that implements FieldListener; otherwise a
            // ClassCastException is thrown.
            mListener = (FieldListener)((Activity)mContext);
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(((Activity)mContext).toString() + " must implement FieldListener");
        }

        mName = findViewById(R.id.txt_singleline_entry_numeric_name);
        mSuffix = findViewById(R.id.txt_single_line_entry_numeric_suffix);
        mPrefix = findViewById(R.id.txt_single_line_entry_numeric_prefix);
        mEntry = findViewById(R.id.edit_single_line_entry_numeric);

        // create a view id that will change for each instance of the text field, to prevent TextView from unnecessarily persisting the same
        // value between multiple fields
        mEntry.setId(ViewCompat.generateViewId());

        // hide suffix box if there is no suffix to show
        if (Utilities.stringIsBlank(mField.getFieldSuffix()))
        {
            // shrink the entry to fill up the remaining space
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mEntry.getLayoutParams();
            // Without a suffix, the entry is pinned to the parent's right edge.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mEntry.setLayoutParams(params);
            mSuffix.setVisibility(GONE);
        }
        // hide prefix box if there is no prefix
        if (Utilities.stringIsBlank(mField.getFieldPrefix()))
        {
            // auto-expand entry box to use up all available space
            ViewGroup.LayoutParams params = mEntry.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mPrefix.setVisibility(GONE);
        }

        // show separator when a prefix or suffix is present
        if (!Utilities.stringIsBlank(mField.getFieldPrefix()) || !Utilities.stringIsBlank(mField.getFieldSuffix()))
        {
            View separator = findViewById(R.id.txt_single_line_entry_numeric_separator);
            separator.setVisibility(VISIBLE);
        }

        // determine whether or not to allow negative numbers to be entered
        Boolean allowsNegative = (mField.getMinValue() < 0.0 || (mField.getMinValue() == 0.0 && mField.getMaxValue() == 0.0));

        // determine whether or not to allow decimal point to be entered
        Boolean allowsDecimalPoint = (mField.getDecimalPositions() > 0);

        // determine whether or not to hide text entered
        Boolean isSecure = mField.getSecure();

        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (allowsDecimalPoint)
        {
            // For example, 2 decimal places and min -10 give TYPE_CLASS_NUMBER |
            // TYPE_NUMBER_FLAG_DECIMAL | TYPE_NUMBER_FLAG_SIGNED.
            inputType = inputType | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        if (allowsNegative)
        {
            inputType = inputType | InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if (inputType > 0)
        {
            mEntry.setInputType(inputType);
        }
        if (isSecure)
        {
            mEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // populate the field
        if (!Utilities.stringIsBlank(mField.getValue()))
        {
            mEntry.setText(String.valueOf(mField.getValue()));
        }
        else
        {
            mEntry.setText(null);
        }
        // datatype catcher
        mEntry.setOnFocusChangeListener((v, hasFocus) ->
        {
            // make sure the field has a value (this can be null)
            if (mField.getValue() == null)
            {
                // attempt to pull the value from the screen itself
                if (!Utilities.stringIsBlank(mEntry.getText().toString()))
                {
                    mField.setValue(mEntry.getText().toString());
                }
            }
            if (mField.getValue() == null)
            {
                // nothing to check
            }
            else
            {
                // Numeric values are converted to strings so the (String) casts in the validation
                // calls below hold.
                if (mField.getValue() instanceof Integer)
                {
                    mField.setValue(mField.getValue().toString());
                }
                else if (mField.getValue() instanceof Long)
                {
                    mField.setValue(mField.getValue().toString());
                }
                else if (mField.getValue() instanceof Double)
                {
                    // honor display preference for number of decimal places
                    if (mField.getDecimalPositions() > 0)
                    {
                        NumberFormat format = new DecimalFormat("#"); // don't use "0" here because there is no INTERNAL numeric representation of a decimal with trailing 0's
                        format.setMaximumFractionDigits(mField.getDecimalPositions());
                        // FLOOR rounds toward negative infinity, and "#" drops trailing zeros.
                        // With 2 decimal places, 3.14159 becomes "3.14", -3.141 becomes "-3.15"
                        // and 2.50 becomes "2.5".
                        format.setRoundingMode(RoundingMode.FLOOR);

                        mField.setValue(format.format(mField.getValue()));
                    }
                    else
                    {
                        // intValue truncates toward zero, so 7.9 becomes 7 and -7.9 becomes -7.
                        // Doubles outside the int range saturate at Integer.MIN_VALUE or
                        // Integer.MAX_VALUE.
                        int temp = ((Double) mField.getValue()).intValue();

                        mField.setValue(Integer.toString(temp));
                    }
                }
                // handle case where focus restored into the field but without a change made originally to the item on the screen
                if (!mEntry.getText().toString().equals(mField.getValue()))
                {
                    // it is currently possible for the screen value and mField value to fall out of sync, so before validating, synchronize them
                    mField.setValue(mEntry.getText().toString());
                }
                // Gaining focus validates without the range dialog from validate and shows its own
                // dialog, which has no revert. Tapping OK only clears mRequestingFocus.
                if (hasFocus)
                {
                    // check for errors
                    if (!validate((String) mField.getValue(), true, false))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(String.format("%s - Invalid Number Entered", mField.getFieldName()));
                        builder.setMessage(getErrorMessage((String) mField.getValue(), mField.getMaxValue(), mField.getMinValue(), mField.getDecimalPositions()));
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", (dialog, id) ->
                        {
                            mRequestingFocus = false;
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else
                    {
                        mRequestingFocus = false;
                    }
                }
                else
                {
                    // Guards against running focus-loss validation again while a refocus is
                    // pending; the flag stays set until focus returns with a valid value or the
                    // user taps OK.
                    if (!mRequestingFocus)
                    {
                        mRequestingFocus = true;
                        // When the value is invalid, focus is sent back to the entry. Regaining
                        // focus then runs the hasFocus branch, which shows the error dialog.
                        if (!validate((String) mField.getValue(), true, false))
                        {
                            // kick user back into the field that is invalid
                            // use handler to prevent Force Close Exception when leaving field
                            new Handler().post(() ->
                            {
                                mEntry.requestFocus();
                            });
                        }
                        else
                        {
                            // The value reported here is the normalized String.
                            mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
                        }
                    }
                }
            }
        });
        // Attached after the initial setText so populating the entry does not trigger validation
        // or a delayed notification.
        mEntry.addTextChangedListener(textWatcher);
    }

    public void render(Field field)
    {
        mField = field;
        // label, prefixed when required
        if (mField.getRequired())
        {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        }
        else
        {
            mName.setText(mField.getFieldName());
        }

        // units
        if (!Utilities.stringIsBlank(mField.getFieldSuffix()))
        {
            mSuffix.setText(mField.getFieldSuffix());
        }
        if (!Utilities.stringIsBlank(mField.getFieldPrefix()))
        {
            mPrefix.setText(mField.getFieldPrefix());
        }

        // get the placeholder text from the field
        String hintText = mField.getPlaceholderText();
        // The placeholder text must not be null, since its length is read directly.
        if (hintText.length() > 0)
        {
            mEntry.setHint(hintText);
            mEntry.setHintTextColor(Color.GRAY);
        }
        // populate the field
        String formValue = "";

        if (mField.getValue() instanceof String)
        {
            formValue = (String)mField.getValue();
        }
        else if (mField.getValue() instanceof Integer)
        {
            formValue = mField.getValue().toString();
        }
        else if (mField.getValue() instanceof Long)
        {
            formValue = mField.getValue().toString();
        }
        else if (mField.getValue() instanceof Double)
        {
            if (mField.getDecimalPositions() > 0)
            {
                NumberFormat format = new DecimalFormat("#");
                format.setMaximumFractionDigits(mField.getDecimalPositions());
                format.setRoundingMode(RoundingMode.FLOOR);
                formValue = format.format(mField.getValue());
            }
            else
            {
                int temp = ((Double) mField.getValue()).intValue();
                formValue = Integer.toString(temp);
            }
        }
        // Normalization, validation and cleansing run only when the screen text differs from the
        // formatted stored value. mEnableEvents is also only refreshed here; otherwise it keeps
        // its previous value, which starts out true.
        if (!mEntry.getText().toString().equals(formValue))
        {
            // convert the field value to a String
            if (mField.getValue() instanceof Integer)
            {
                mField.setValue(mField.getValue().toString());
            }
            else if (mField.getValue() instanceof Long)
            {
                mField.setValue(mField.getValue().toString());
            }
            else if (mField.getValue() instanceof Double)
            {
                // honor display preference for number of decimal places
                if (mField.getDecimalPositions() > 0)
                {
                    NumberFormat format = new DecimalFormat("#"); // don't use "0" here because there is no INTERNAL numeric representation of a decimal with trailing 0's
                    format.setMaximumFractionDigits(mField.getDecimalPositions());
                    format.setRoundingMode(RoundingMode.FLOOR);

                    mField.setValue(format.format(mField.getValue()));
                }
                else
                {
                    int temp = ((Double) mField.getValue()).intValue();

                    mField.setValue(Integer.toString(temp));
                }
            }
            else if (mField.getValue() instanceof String)
            {
                mField.setValue(mField.getValue());
            }

            // check for errors
            if (!Utilities.stringIsBlank(mField.getValue()))
            {
                // An out-of-range stored value is blanked during render, and the minimum is
                // checked as well.
                if (!validate((String) mField.getValue(), true))
                {
                    // on validation failure, set value to blank
                    mKeepChange = true;

                    mField.setValue("");
                }
            }

            // prevent issues with empty, dropped values
            if (mField.getValue() != null && ((String) mField.getValue()).trim().length() > 0)
            {
                try
                {
                    Double.parseDouble((String) mField.getValue());
                }
                catch (Exception ex)
                {
                    // strip out any invalid characters
                    try
                    {
                        // treat a comma as the decimal separator
                        // strip all other non-numeric characters
                        String valueCleansed = ((String)mField.getValue()).replaceAll(",", ".");
                        // The comma becomes a point first, then every character other than digits,
                        // points and commas is dropped: "1,5" gives "1.5" and "$12.50" gives
                        // "12.50". "1,234.5" gives "1.234.5", which does not parse, so the value
                        // becomes "".
                        valueCleansed = valueCleansed.replaceAll("[^\\d.,]","");
                        Double.parseDouble(valueCleansed);

                        // if that did not throw an exception, we can now assign the cleansed value back to mField
                        mField.setValue(valueCleansed);
                    }
                    catch(Exception ex2)
                    {
                        mField.setValue("");
                    }
                }
            }

            // handle whether or not to enable events
            mEnableEvents = false;
            // the entry shows the value as it now stands
            mEntry.setText((String) mField.getValue());
            // With events disabled, onTextChanged writes each kept change straight into mField
            // instead of relying only on the delayed handler.
            if (mField.isEnableEvents())
            {
                mEnableEvents = true;
            }
        }

        // hide label, if applicable
        if (mField.getLabelHidden())
        {
            mName.setVisibility(GONE);
        }
        // set background color, if applicable
        if (!Utilities.stringIsBlank( mField.getBgColor()))
        {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, such
            // as one lacking the leading "#".
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        }
        else
        {
            // if no background set, use the default
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        // set font color, if applicable
        if (!Utilities.stringIsBlank(mField.getFontColor()))
        {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
        }
        else
        {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    // honor display preference for number of decimal places
    private static String getErrorMessage(String invalidValue, double maxValue, double minValue, int decimalPositions)
    {
        String errorMessage;

        if (decimalPositions > 0)
        {
            NumberFormat format = new DecimalFormat("#"); // don't use "0" here because there is no INTERNAL numeric representation of a decimal with trailing 0's
            format.setMaximumFractionDigits(decimalPositions);
            format.setRoundingMode(RoundingMode.FLOOR);

            errorMessage = String.format("An invalid value of '%s' was entered.\n" +
                            "This field requires that the value be between %s and %s",
                    invalidValue, format.format(minValue), format.format(maxValue));

        }
        else
        {
            errorMessage = String.format("An invalid value of '%s' was entered.\n" +
                            "This field requires that the value be between %s and %s",
                    invalidValue, (int) minValue, (int) maxValue);

        }

        return errorMessage;
    }

    // flip the enabled state (pass-through to actual component members)
    public void setEnabled(Boolean pStatus)
    {
        mEntry.setEnabled(pStatus);
        mName.setEnabled(pStatus);
    }

    /**
     * This two-argument form always allows the range dialogs.
     */
    private boolean validate(String currentValue, boolean validateMinimum)
    {
        return validate(currentValue, validateMinimum, true);
    }

    // field validation logic
    // return true if data was successfully validated, else false
    private boolean validate(String currentValue, boolean validateMinimum, boolean showDialog)
    {
        // assume change should be kept unless otherwise discarded by validation
        mKeepChange = true;

        if (currentValue.length() > 0)
        {
            // check the number of digits behind the decimal point
            if (mField.getDecimalPositions() > 0)
            {
                int decimalPos = currentValue.indexOf('.');
                if (decimalPos != -1)
                {
                    // too many digits after the decimal point
                    if ((decimalPos + mField.getDecimalPositions() + 1 < currentValue.length()))
                    {
                        try
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(String.format("%s - Invalid Number Entered", mField.getFieldName()));
                            builder.setMessage(String.format("This field only allows %s decimal places.", mField.getDecimalPositions()));
                            builder.setPositiveButton("OK", (dialog, id) ->
                            {
                                // revert field value back to last valid field value
                                try
                                {
                                    mField.setValue(mPreviousValue);
                                    mEntry.setText(mPreviousValue);
                                    mEntry.setSelection(mPreviousPosition, mPreviousPosition);
                                }
                                catch (Exception exception)
                                {
                                    Utilities.logException(exception);
                                    Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), exception.getMessage()));
                                }

                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        catch (Exception ex)
                        {
                            Utilities.logException(ex);
                            Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), ex.getMessage()));
                        }

                        // discard invalid value
                        mKeepChange = false;
                    }
                }
            }
            // if no error thrown by decimal digit check, continue test
            if (mKeepChange)
            {
                // handle min and max limits
                if (mField.getEnableMinMaxValues())
                {
                    try
                    {
                        double dValue;

                        Boolean validateMax = true;

                        // with a negative maximum, always check the minimum; the maximum is skipped unless the minimum was requested
                        if (mField.getMaxValue() < 0.0d)
                        {
                            if (!validateMinimum)
                            {
                                validateMax = false;
                            }

                            validateMinimum = true;
                        }

                        // A parse failure lands in the catch below, where only the partial inputs
                        // ".", "-" and "-." are kept; something like "1-" is rejected with a
                        // dialog.
                        dValue = Double.parseDouble(currentValue);

                        // field range checks
                        if ((validateMax && dValue > mField.getMaxValue()) || (validateMinimum && dValue < mField.getMinValue()))
                        {
                            if (showDialog)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(mField.getFieldName() + " - Invalid Number Entered");
                                builder.setMessage(getErrorMessage(currentValue, mField.getMaxValue(), mField.getMinValue(), mField.getDecimalPositions()));
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", (dialog, id) ->
                                {
                                    // revert field value back to last valid field value
                                    try
                                    {
                                        mField.setValue(mPreviousValue);
                                        mEntry.setText(mPreviousValue);
                                        mEntry.setSelection(mPreviousPosition, mPreviousPosition);
                                    }
                                    catch (Exception exception)
                                    {
                                        Utilities.logException(exception);
                                        Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), exception.getMessage()));
                                    }

                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }

                            // discard all invalid values, regardless of whether or not dialog is shown
                            mKeepChange = false;
                        }
                    }
                    catch (Exception ex)
                    {
                        String temp = currentValue.trim();

                        if (".".equals(temp) || "-".equals(temp) || "-.".equals(temp))
                        {
                            // incomplete number still being typed, keep it
                            mKeepChange = true;
                        }
                        else
                        {
                            Utilities.logException(ex);
                            Utilities.logError(TAG, String.format("validate(): %s", ex.getMessage()));

                            // on error, display an AlertDialog with message
                            try
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(String.format("%s - Invalid Number Entered", mField.getFieldName()));
                                builder.setMessage(getErrorMessage(currentValue, mField.getMaxValue(), mField.getMinValue(), mField.getDecimalPositions()));
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", (dialog, id) ->
                                {
                                    // revert field value back to last valid field value
                                    try
                                    {
                                        mField.setValue(mPreviousValue);
                                        mEntry.setText(mPreviousValue);
                                        mEntry.setSelection(mPreviousPosition, mPreviousPosition);
                                    }
                                    catch (Exception exception)
                                    {
                                        Utilities.logException(exception);
                                        Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), exception.getMessage()));
                                    }

                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            catch (Exception exception)
                            {
                                Utilities.logException(exception);
                                Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), exception.getMessage()));
                            }

                            // discard invalid value
                            mKeepChange = false;
                        }
                    }
                }
            }
        }

        return mKeepChange;
    }

    /**
     * Stateless check with no dialogs: returns null when the value is valid or converts to an
     * empty string, otherwise the error message to show.
     */
    public static String validate(Object fieldValue, double minValue, double maxValue, int decimalPlaces, boolean enableMinMaxValues)
    {
        String error = null;
        String fieldValueAsString = convertToString(fieldValue, decimalPlaces);  // convert to String so we don't need field model in here

        if (fieldValueAsString.length() > 0)
        {
            double dValue;

            // check the number of digits behind the decimal point
            if (decimalPlaces > 0)
            {
                int decimalPos = fieldValueAsString.indexOf('.');
                if (decimalPos != -1)
                {
                    // user has only a decimal point with no other value
                    if (fieldValueAsString.trim().length() == 1 && fieldValueAsString.trim().equals("."))
                    {
                        error = "Only a decimal point has been entered, without any numeric values. This field also requires numeric values.";
                    }
                    // too many digits after the decimal point
                    else if ((decimalPos + decimalPlaces + 1 < fieldValueAsString.length()))
                    {
                        error = "Too many digits to the right of the decimal place. Only " + decimalPlaces + " places are allowed.";
                    }
                }
            }
            // if no error thrown by decimal digit check, continue test
            if (error == null)
            {
                // handle min and max limits
                if (enableMinMaxValues)
                {
                    try
                    {
                        dValue = Double.parseDouble(fieldValueAsString);

                        // field range checks
                        if (dValue > maxValue || dValue < minValue)
                        {
                            error = getErrorMessage(fieldValueAsString, maxValue, minValue, decimalPlaces);
                        }
                    }
                    catch (Exception ex)
                    {
                        error = String.format("An invalid value of '%s' was entered.", fieldValueAsString);
                    }
                }
            }
        }

        return error;
    }

    /**
     * null and unsupported types become "", so the static validate treats them as valid.
     */
    private static String convertToString(Object fieldValue, int decimalPlaces)
    {
        String value = "";

        // handle case where value comes in as object
        if (fieldValue instanceof Integer)
        {
            value = fieldValue.toString();
        }
        else if (fieldValue instanceof Long)
        {
            value = fieldValue.toString();
        }
        else if (fieldValue instanceof Double)
        {
            if (decimalPlaces > 0)
            {
                // Double.toString is used here rather than the FLOOR formatting, so 2.5 becomes
                // "2.5" and is checked as written.
                value = fieldValue.toString();
            }
            else
            {
                int temp = ((Double) fieldValue).intValue();

                value = Integer.toString(temp);
            }
        }
        else if (fieldValue instanceof String)
        {
            value = (String)fieldValue;
        }

        return value;
    }

    public void clearValue()
    {
        // TODO: fill this in
    }
}
