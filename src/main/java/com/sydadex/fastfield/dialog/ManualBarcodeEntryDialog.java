package com.sydadex.fastfield.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Typed entry of a barcode value. OK shows the text in the field's value view and reports it to
 * the host activity (a FieldListener) as the field's new value; a blank entry clears the value.
 */
public class ManualBarcodeEntryDialog extends DialogFragment {
    private static final String TAG = "ManualBarcodeEntryDialo";
    private static final String TEXT_KEY = "currentText";
    private static final String FIELD_KEY = "fieldKey";

    private TextView mEntryView;

    public ManualBarcodeEntryDialog() {
    }

    public ManualBarcodeEntryDialog(String currentText, String fieldKey, TextView entryView) {
        Bundle args = new Bundle();
        args.putString(TEXT_KEY, currentText);
        args.putString(FIELD_KEY, fieldKey);
        setArguments(args);
        mEntryView = entryView;
    }

    protected String getTitle() {
        return "Barcode Entry";
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final String fieldKey = args.getString(FIELD_KEY);
        final EditText editText = new EditText(requireContext());
        editText.setSingleLine(true);
        if (savedInstanceState == null && !Utilities.stringIsBlank(args.getString(TEXT_KEY))) {
            editText.setText(args.getString(TEXT_KEY));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getTitle());
        builder.setMessage("You may manually enter a value:");
        builder.setView(editText);
        builder.setPositiveButton("OK", (dialog, which) -> {
            String value = editText.getText().toString().trim();
            // after a recreation the value view is not known; the host re-renders from the value
            if (mEntryView != null) {
                mEntryView.setText(value);
            }
            Utilities.logInfo(TAG, "manual entry for " + fieldKey);
            ((FieldListener) requireActivity()).onValueChanged(fieldKey, value.isEmpty() ? null : value);
        });
        builder.setNegativeButton("CANCEL", null);
        return builder.create();
    }
}
