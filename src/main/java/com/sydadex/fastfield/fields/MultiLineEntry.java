package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * Class Description:
 * Multi-Line text input field type.
 * <p>
 * The multi-line entry field class renders and manages one of these field types.
 * <p>
 * Class Inheritance:
 * LinearLayout -> Class()
 */
public class MultiLineEntry extends LinearLayout implements FieldRuleListener, FieldRefreshListener {
	/**
	 * Message code for the delayed publish; the watcher posts it and DelayHandler matches on it.
	 */
	private final int TRIGGER_SEARCH = 1;
	private Field mField;
	private Context mContext;
	private TextView mName;
	private EditText mEntry;
	private Boolean mEnableEvents = true;
	private DelayHandler handler;
	private FieldListener mListener;
	private String finalString;
	private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;
	/**
	 * Debounces typing so that the listener hears one value per pause rather than one per
	 * keystroke.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Programmatic updates from render() land here. They store the text on the field
			// without notifying the listener.
			if (!mEnableEvents) {
				mField.setValue(s.toString());
				return;
			}

			// Latest text, read by DelayHandler when the delayed message fires.
			finalString = s.toString();
			if (finalString.length() > 0) {
				// Dropping the pending message restarts the delay. For example, keystrokes 300 ms
				// apart publish only once, 1000 ms after the last one.
				handler.removeMessages(TRIGGER_SEARCH);

				// Publish the value only after typing has paused for the trigger delay
				handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
			} else {
				// Clearing the text is published at once and as null, not as an empty string; a
				// publish still pending from the typing before is dropped.
				handler.removeMessages(TRIGGER_SEARCH);
				mListener.onValueChanged(mField.getFieldKey(), null);
			}
		}

		@Override
		public void afterTextChanged(Editable s) { }
	};

	public MultiLineEntry(Context context, Field field) {
		super(context);
		mContext = context;
		mField = field;
		// The handler holds this view only weakly, so a pending delayed message does not keep it
		// alive.
		handler = new DelayHandler(new WeakReference<MultiLineEntry>(this));
		initialize();
		render(mField);
	}

	/**
	 * Initially load the field view layout, and establish references to the UI components for later
	 * manipulation.
	 * Create a listener reference, so that events related to this field can be published up to
	 * the activity, and down to the other objects in the FastField framework.
	 * Add listener for input changes and pass change events back to the listener.
	 */
	private void initialize() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.field_multiline_entry, this);

		// The context must be an Activity that implements FieldListener, or construction fails
		// with ClassCastException.
		Activity activity = (Activity) mContext;
		try {
			mListener = (FieldListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FieldListener");
		}
		mName = this.findViewById(R.id.txt_multiline_entry_name);
		mEntry = this.findViewById(R.id.edit_multiline_entry);
		// A generated id keeps several instances of this layout in one hierarchy from sharing the
		// same EditText id.
		mEntry.setId(ViewCompat.generateViewId());

		// A max length of zero or less means no length limit.
		if (mField.getMaxLength() > 0) {
			addInputFilter(new InputFilter.LengthFilter(mField.getMaxLength()));
		}

		int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

		String format = mField.getFormat();
		// Unknown formats leave the base input type. LOWER uses a filter because there is no
		// lower-case input flag.
		if (!Utilities.stringIsBlank(mField.getFormat())) {
			switch (format) {
				case "SENTENCE":
					inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
					break;

				case "UPPER":
					inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
					break;

				case "LOWER":
					addInputFilter(new SingleLineEntryAlpha.NoCapsFilter());
					break;

				default:
					break;
			}
		}

		// This applies whatever the format is, so UPPER also carries the sentence-caps flag.
		if (!mField.getNoCapitalize()) {
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}
		if (mField.getNoSpellCheck()) {
			inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		mEntry.setInputType(inputType);
		mEntry.addTextChangedListener(textWatcher);

		//region Set text focus change listener for each field control.
		mEntry.setOnFocusChangeListener((view, hasFocus) -> {
			// on focus change...
			if (!hasFocus) {
				// Runs only when focus leaves and min/max is enabled. For example, with a minimum
				// of 10 and 4 typed, the dialog reads "minimum of 10 characters, but only 4". It
				// cannot be dismissed except by OK, which returns focus to the entry.
				if (mField.getEnableMinMaxValues()) {
					if (mEntry.getText().length() < mField.getMinLength()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setCancelable(false);
						builder.setIcon(R.drawable.outline_warning);
						builder.setTitle("Minimum characters for this field were not supplied");
						builder.setMessage(String.format("This field requires a minimum of %s characters, but only %s have been added. Please add the required number of characters.", mField.getMinLength(), mEntry.getText().length()));
						builder.setPositiveButton("OK", (dialog, which) -> mEntry.requestFocus());
						builder.show();
					}
				}
			}
		});
		//endregion
	}

	/**
	 * Build the internal list of input filters and add the new filter.
	 * Ensure that any previously assigned input filters are preserved.
	 * @param inputFilter the filter to append
	 */
	private void addInputFilter(InputFilter inputFilter) {
		// Appends rather than replaces. With one existing filter, the result is two filters with
		// the new one last.
		InputFilter[] currentFilters = mEntry.getFilters();
		InputFilter[] newFilters = new InputFilter[currentFilters.length + 1];
		System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
		newFilters[currentFilters.length] = inputFilter;
		mEntry.setFilters(newFilters);
	}

	@Override
	public void render(Field field) {
		mField = field;
		mName.setText(mField.getRequired()
				? FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName())
				: mField.getFieldName());

		String placeholder = mField.getPlaceholderText();
		// The placeholder must be non-null; an empty one leaves the hint unset.
		if (placeholder.length() > 0) {
			mEntry.setHint(placeholder);
			mEntry.setHintTextColor(Color.GRAY);
		}

		// Events are muted around setText so the watcher only stores the value. Text is set only
		// when it differs, which avoids a redundant change event.
		if (mField.getValue() != null) {
			if (!mField.getValue().equals(mEntry.getText().toString())) {
				mEnableEvents = false;
				mEntry.setText(String.valueOf(mField.getValue()));
				if (mField.isEnableEvents()) {
					mEnableEvents = true;
				}
			}
		} else {
			mEnableEvents = false;
			mEntry.setText(null);
			if (mField.isEnableEvents()) {
				mEnableEvents = true;
			}
		}

		if (mField.getLabelHidden()) {
			mName.setVisibility(View.GONE);
		}

		// Color.parseColor throws IllegalArgumentException for strings it cannot parse.
		if (!Utilities.stringIsBlank(mField.getBgColor())) {
			setBackgroundColor(Color.parseColor(mField.getBgColor()));
		} else {
			setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
		}

		if (!Utilities.stringIsBlank(mField.getFontColor())) {
			mName.setTextColor(Color.parseColor(mField.getFontColor()));
			mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
		} else {
			mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
			mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
		}
	}

	@Override
	public void setEnabled(Boolean enabled) {
		mEntry.setEnabled(enabled);
		mName.setEnabled(enabled);
	}

	@Override
	public void clearValue() {

	}

	/**
	 * A static class holds no implicit reference to the outer view.
	 */
	private static class DelayHandler extends Handler {
		WeakReference<MultiLineEntry> outer;

		DelayHandler(WeakReference<MultiLineEntry> outer) {
			this.outer = outer;
		}

		@Override
		public void handleMessage(Message msg) {
			if (outer.get() == null) {
				return;
			}

			// Sends whatever finalString holds when the delay ends, which is the text as of the
			// last change.
			if (msg.what == outer.get().TRIGGER_SEARCH) {
				if (outer.get().mListener != null && outer.get().mField != null) {
					outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(),
							(outer.get().finalString));
				}
			}
		}
	}
}
