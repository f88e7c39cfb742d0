/*
 * A single-line text entry view that builds its input behaviour from a Field model and reports
 * typed text to the hosting Activity after a pause. The constructor runs initialize, which
 * inflates the layout, finds the listener and sets the input type, filters and focus check, and
 * then runs render; render can be called again later with a new Field. While mEnableEvents is
 * true, each text change is saved in finalString and a delayed message is queued. DelayHandler
 * then passes the field key and that text, or null for empty text, to the listener. While render
 * writes text itself, events are off, so those changes go straight into the Field and are not
 * reported.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;

public class SingleLineEntryAlpha extends LinearLayout implements FieldRuleListener, FieldRefreshListener {

    private Context mContext;
    private Field mField;
    private TextView mName;
    private EditText mEntry;
    private FieldListener mListener;
    /**
     * Latest text typed while events are enabled; DelayHandler reads it when the delay runs out.
     */
    private String finalString;

    private static final int TRIGGER_SEARCH = 1;
    /**
     * Each text change restarts this two-second wait, so the listener is called only after typing
     * pauses.
     */
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 2000;

    /**
     * When false, text changes are written into mField instead of being reported. Render leaves it
     * false if the field's isEnableEvents is false.
     */
    private Boolean mEnableEvents = true;

    /**
     * The context must be an Activity that implements FieldListener, or initialize throws
     * ClassCastException.
     */
    public SingleLineEntryAlpha(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_singleline_entry_alpha, this);

        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        mName = findViewById(R.id.txt_single_line_entry_alpha_name);
        mEntry = findViewById(R.id.edit_single_line_entry_alpha);
        // Replaces the id from the layout with a generated one, so several of these fields in one
        // hierarchy do not share an id.
        mEntry.setId(ViewCompat.generateViewId());

        // Length filter
        if (mField.getMaxLength() > 0) {
            // A max length of zero or less adds no length filter.
            addInputFilter(new InputFilter.LengthFilter(mField.getMaxLength()));
        }

        // Input type
        int inputType = InputType.TYPE_CLASS_TEXT;

        if(mField.getSecure()) { inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD; }

        if(mField.getNoSpellCheck()) { inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; }

        // Format
        if (!Utilities.stringIsBlank(mField.getFormat())) {
            // The match is case-sensitive, and any other value leaves the input type as it is.
            // Lowercase is enforced by a filter that rewrites typed characters, not by an input
            // type flag.
            switch (mField.getFormat()) {
                case "UPPER":
                case "UPPERCASE":
                    inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                    break;
                case "LOWER":
                case "LOWERCASE":
                    addInputFilter(new NoCapsFilter());
                    break;
                case "SENTENCE":
                    inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;
                default:
                    break;
            }
        }

        mEntry.setInputType(inputType);

        mEntry.addTextChangedListener(textWatcher);

        mEntry.setOnFocusChangeListener((view, hasFocus) -> {
            // perform specific actions when focus is lost
            if (!hasFocus) {

                // Min value
                if (mField.getEnableMinMaxValues()) {
                    // Checked only when min/max values are enabled. For example, with a minimum of
                    // 5 and "abc" typed, the dialog reports 5 required and 3 added.
                    if (mEntry.getText().length() < mField.getMinLength()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        // The dialog can't be cancelled, so it closes only through OK, which puts
                        // focus back on the entry.
                        builder.setCancelable(false);
                        builder.setIcon(R.drawable.outline_warning);
                        builder.setTitle("Minimum characters not supplied");
                        builder.setMessage(String.format("This field requires a minimum of %s characters, but only %s have been added. Please add the required number of characters.", mField.getMinLength(), mEntry.getText().length()));
                        builder.setPositiveButton("OK", (dialog, id) -> mEntry.requestFocus());

                        builder.show();
                    }
                }
            }
        });
    }

    @Override
    public void render(Field field) {
        mField = field;

        // setText below moves the cursor, so its position is saved here and restored at the end.
        int cursorPosition = mEntry.getSelectionStart();

        // Set field label
        if (mField.getRequired()) {
            // Required asterisk
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mName.setText(mField.getFieldName());
        }

        String placeholderString = mField.getPlaceholderText();

        // Set placeholder
        if (!Utilities.stringIsBlank(placeholderString)) {
            mEntry.setHint(placeholderString);
            mEntry.setHintTextColor(Color.GRAY);
        }

        // Set field value
        if (mField.getValue() != null) {
            // Set entry string
            // If it's not what the user just entered in the field, then update it with new input
            if (!mField.getValue().equals(mEntry.getText().toString())) {
                // Events are switched off so that the watcher writes this text back into mField
                // instead of queuing a callback.
                mEnableEvents = false;
                mEntry.setText(String.valueOf(mField.getValue()));
                if (mField.isEnableEvents()) {
                    mEnableEvents = true;
                }
            }
        } else {
            mEnableEvents = false;
            // A null value clears the entry.
            mEntry.setText((String) null);
            if (mField.isEnableEvents()) {
                mEnableEvents = true;
            }
        }

        // Label hidden
        if (mField.getLabelHidden()) {
            // Hiding is one-way here: a later render with the label shown does not make it visible
            // again.
            mName.setVisibility(View.GONE);
        }

        // Set colors
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            // Color.parseColor throws IllegalArgumentException if the color string can't be
            // parsed.
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

        try {
            // If the new text is shorter than the saved position, setSelection throws. The
            // exception is swallowed and the cursor stays where setText left it.
            mEntry.setSelection(cursorPosition);
        } catch (Exception ee) {
            // Do nothing
        }
    }

    @Override
    public void setEnabled(Boolean isEnabled) {
        mEntry.setEnabled(isEnabled);
        mName.setEnabled(isEnabled);
    }

    public void hideKeyBoard(View v) {
        if (v != null) {
            InputMethodManager inputMethod = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
            inputMethod.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Appends to the existing filters instead of replacing them, so the length filter added first
     * stays in effect.
     */
    private void addInputFilter(InputFilter filter) {
        InputFilter[] oldFilters = mEntry.getFilters();
        InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
        newFilters[oldFilters.length] = filter;
        mEntry.setFilters(newFilters);
    }

    @Override
    public void clearValue() {
    }

// -----------------------------------------------------------------------------------------
// Custom filters
// -----------------------------------------------------------------------------------------

    public static class NoCapsFilter implements InputFilter {

        public NoCapsFilter() {}

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Scans only the inserted range. If any character in it is uppercase, the whole range
            // is returned in lowercase, so pasting "aBc" inserts "abc".
            for (int i = start ; i < end ; i++) {

                if (Character.isUpperCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();

                    // Spans from the source are copied onto the lowercased text so that styling or
                    // composing spans are kept.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source,
                                start, end, null, sp, 0);
                        return sp;
                    } else {
                        return s;
                    }
                }
            }
            // Returning null tells the framework to accept the input unchanged.
            return null; // keep original
        }
    }

    // ---------------------------------------------------------
    // Text watcher
    // ---------------------------------------------------------

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Reached during render's own setText, or whenever the field has events disabled. The
            // text is stored in the model without notifying the listener.
            if (!mEnableEvents) {
                mField.setValue(charSequence.toString());
            } else {
                finalString = charSequence.toString();
                // Drops any pending trigger before queuing a new one. Typing "a", "ab" and "abc"
                // within two seconds gives one callback with "abc", two seconds after the last
                // change.
                handler.removeMessages(TRIGGER_SEARCH);
                handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * The handler holds the view only weakly, so a queued message does not keep a discarded view
     * alive.
     */
    private Handler handler = new DelayHandler(new WeakReference<>(this));

    private static class DelayHandler extends Handler
    {
        WeakReference<SingleLineEntryAlpha> outer;

        DelayHandler(WeakReference<SingleLineEntryAlpha> outer)
        {
            this.outer = outer;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // If the view has already been collected, the message is dropped.
            if(outer.get() != null)
            {
                switch (msg.what)
                {
                    // Any other message is ignored.
                    case TRIGGER_SEARCH:
                        // An empty or unset string is reported as null rather than "".
                        if (outer.get().finalString != null && outer.get().finalString.length() > 0) {
                            outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), outer.get().finalString);
                        } else {
                            outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), null);
                        }
                        break;
                }
            }
        }
    }
}
