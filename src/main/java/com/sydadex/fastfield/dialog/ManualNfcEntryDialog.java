package com.sydadex.fastfield.dialog;

import android.widget.TextView;

/**
 * Typed entry of an NFC tag value; works as the barcode entry.
 */
public class ManualNfcEntryDialog extends ManualBarcodeEntryDialog {

    public ManualNfcEntryDialog() {
    }

    public ManualNfcEntryDialog(String currentText, String fieldKey, TextView entryView) {
        super(currentText, fieldKey, entryView);
    }

    @Override
    protected String getTitle() {
        return "NFC Entry";
    }
}
