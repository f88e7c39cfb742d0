/*
 * Shows an NFC value with its label and offers two ways to change it: tapping the value opens a
 * manual entry dialog, and tapping the scan button starts NFCCaptureActivity for a result. The
 * constructor inflates and wires the views in initialize() before render() fills them, because
 * render() writes to views that initialize() looks up. The context must be an Activity, and an
 * AppCompatActivity for the dialog, since both click handlers cast it.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.NFCCaptureActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.dialog.ManualNfcEntryDialog;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Class Description:
 * Field for reading an NFC value.
 * <p>
 * Class Inheritance:
 * LinearLayout -> Class()
 */
public class NFCReader extends LinearLayout implements FieldRuleListener, FieldRefreshListener {
	/**
	 * Request code passed to startActivityForResult, so the hosting Activity can match the scan
	 * result to this field.
	 */
	private static final int NFC_SCAN_REQUEST = 0;
	private Context mContext;
	private Field mField;
	private TextView mName;
	private TextView mEntry;
	private ImageButton mScanLauncher;

	public NFCReader(Context context, Field field) {
		super(context);
		mContext = context;
		mField = field;
		initialize();
		render(mField);
	}

	/**
	 * Load the field layout, open a manual entry dialog when the value is tapped, and start
	 * NFCCaptureActivity when the scan button is tapped.
	 */
	private void initialize() {
		// If no inflater is returned, the layout is skipped and the findViewById calls below
		// return null.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.field_nfc_reader, this);
		}
		mName = this.findViewById(R.id.txt_nfc_reader_name);
		mEntry = this.findViewById(R.id.nfcValue);
		// Each reader's value view gets its own generated id, so that several readers in one
		// hierarchy do not share the layout's id.
		mEntry.setId(ViewCompat.generateViewId());
		mEntry.setFocusable(true);
		mEntry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives the current text, the field key and the value view itself.
				ManualNfcEntryDialog manualNfcEntryDialog = new ManualNfcEntryDialog(mEntry.getText().toString(), mField.getFieldKey(), mEntry);
				manualNfcEntryDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "nfcDialog");
			}
		});

		mScanLauncher = this.findViewById(R.id.nfcReader);
		mScanLauncher.setImageResource(R.drawable.form_nfc);
		mScanLauncher.setFocusable(true);
		mScanLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
		mScanLauncher.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle fields = new Bundle();
				fields.putString("fieldKey", mField.getFieldKey());
				// The cast needs the field value to be a String or null.
				fields.putString("fieldValueString", (String) mField.getValue());

				Intent captureIntent = new Intent(mContext, NFCCaptureActivity.class);
				captureIntent.putExtras(fields);
				((Activity) mContext).startActivityForResult(captureIntent, NFC_SCAN_REQUEST);
			}
		});
	}

	@Override
	public void render(Field field) {
		// A null field keeps the previously rendered field, so render(null) redraws from the
		// current model.
		if (field != null) {
			mField = field;
		}
		if (mField.getFieldName() != null && mField.getFieldName().length() > 0) {
			this.setName(mField.getFieldName());
		}

		// The shown value is the field value if set, else the default value, else an empty string.
		if (mField.getValue() != null) {
			this.setDescription(String.valueOf(mField.getValue()));
		} else if (mField.getDefaultValue() != null) {
			this.setDescription(mField.getDefaultValue());
		} else {
			this.setDescription("");
		}

		// setName() above has just made the label visible, so this check must come after it for a
		// hidden label to stay hidden.
		if (mField.getLabelHidden()) {
			mName.setVisibility(View.GONE);
		}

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

	/**
	 * Required fields get their label through FieldUtils.createFieldLabelPrefixRequired; the label
	 * is always made visible.
	 */
	public void setName(String name) {
		mName.setText(mField.getRequired()
				? FieldUtils.createFieldLabelPrefixRequired(name)
				: name);
		mName.setVisibility(View.VISIBLE);
	}

	public void setDescription(String description) {
		mEntry.setText(description);
		mEntry.setVisibility(View.VISIBLE);
	}

	/**
	 * The label, the value and the scan button are all enabled or disabled together.
	 */
	@Override
	public void setEnabled(Boolean enabled) {
		mEntry.setEnabled(enabled);
		mName.setEnabled(enabled);
		mScanLauncher.setEnabled(enabled);
	}

	@Override
	public void clearValue() {

	}
}
