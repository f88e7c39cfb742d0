/*
 * Shows a form field that holds one document: the user can attach a file from the device, open the
 * stored or default document in DocumentViewerActivity, or delete the attachment. Choosing a file
 * starts the system document picker through the hosting activity, recording this field's key in
 * GlobalState first. processFileChooserResult then takes the picker's result Intent and rejects
 * files over 25 MB. It copies any other file into the current form's media directory, stores the
 * copy's name as the field value and keeps the original name as the placeholder shown to the user.
 * Delete removes that copy and resets the field.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.DocumentViewerActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class DocumentViewer extends LinearLayout
    implements FieldRefreshListener, FieldRuleListener {

    /**
     * Preference key under which the field that launched the picker is recorded, since the picker
     * result goes to the activity rather than to this view.
     */
    public static final String DOCUMENT_VIEWER_ACTIVE_FIELD_KEY = "documentViewerActiveFieldKey";

    private static final String TAG = "DocumentViewer";
    private Context mContext;
    private Field mField;
    private TextView mTxtName;
    private Button mBtnDeleteDocument;
    private Button mBtnChooseFile;
    private ImageButton mBtnDocumentLauncher;
    private TextView mTxtDocumentValue;

    /**
     * Builds the view without inflating a layout or setting a field; the other methods rely on
     * views and an mField that only the two-argument constructor sets.
     */
    public DocumentViewer(Context context) {
        super(context);
    }

    public DocumentViewer(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_document_viewer, this);

        mTxtName = findViewById(R.id.txt_document_viewer_name);
        if (mField.getRequired())
            mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        else mTxtName.setText(mField.getFieldName());

        mTxtDocumentValue = findViewById(R.id.documentValue);
        mTxtDocumentValue.setId(ViewCompat.generateViewId());
        mTxtDocumentValue.setFocusable(true);

        mBtnDeleteDocument = findViewById(R.id.deleteDocument);
        mBtnDeleteDocument.setOnClickListener((View v) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setCancelable(false)
                .setTitle("Deleting Uploaded Document")
                .setMessage("Are you sure you want to delete this document from the form? It cannot be recovered once removed unless the original file still exists on your device.")
                .setPositiveButton("OK", (dialog, id) -> {
                    // The path is built from the current value, so the file has to be deleted
                    // before the value is cleared below.
                    Utilities.deleteFile(GlobalState.getInstance().currentForm.mediaDirectory() + File.separator + mField.getValue());
                    // Clearing the placeholder drops the original file name too, and the buttons
                    // return to the empty-upload state that initialize uses when no value is set.
                    mField.setPlaceholderText(null);
                    mField.setValue(null);
                    mTxtDocumentValue.setText(null);
                    mBtnDeleteDocument.setVisibility(GONE);
                    mBtnChooseFile.setVisibility(VISIBLE);
                    mBtnDocumentLauncher.setVisibility(GONE);
                })
                .setNegativeButton("CANCEL", (dialog, id) -> dialog.dismiss());
            AlertDialog ad = builder.create();
            ad.show();
        });

        mBtnChooseFile = findViewById(R.id.chooseDocument);
        mBtnChooseFile.setOnClickListener((View v) -> {
            // opens the system document picker for any openable file
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            GlobalState.getInstance().addPreferenceString(DOCUMENT_VIEWER_ACTIVE_FIELD_KEY, mField.getFieldKey());
            ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE);
        });

        mBtnDocumentLauncher = findViewById(R.id.documentPicker);
        mBtnDocumentLauncher.setFocusable(true);
        mBtnDocumentLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

        mBtnDocumentLauncher.setOnClickListener((v) -> {
            Bundle bundle = new Bundle();
            // The viewer is given the uploaded copy's name when set, else the field's default
            // value, else an empty key.
            String mediaKey = mField.getValue() != null ? String.valueOf(mField.getValue()) : mField.getDefaultValue() != null ? mField.getDefaultValue() : "";
            bundle.putString("mediaKey", mediaKey);
            // getAllowDeviceUpload returns a boxed Boolean here, passed on as the text "true" or
            // "false".
            bundle.putString("allowDeviceUpload", mField.getAllowDeviceUpload().toString());
            Intent docviewer = new Intent(mContext, DocumentViewerActivity.class);
            docviewer.putExtras(bundle);
            mContext.startActivity(docviewer);
        });

        // Upload allowed with a file shows delete and view; upload allowed without a file shows
        // choose only; upload not allowed shows view only.
        if (mField.getAllowDeviceUpload()) {
            if (mField.getValue() != null) {
                mBtnDeleteDocument.setVisibility(VISIBLE);
                mBtnChooseFile.setVisibility(GONE);
                mBtnDocumentLauncher.setVisibility(VISIBLE);
            } else {
                mBtnDeleteDocument.setVisibility(GONE);
                mBtnChooseFile.setVisibility(VISIBLE);
                mBtnDocumentLauncher.setVisibility(GONE);
            }
        } else {
            mBtnDeleteDocument.setVisibility(GONE);
            mBtnChooseFile.setVisibility(GONE);
            mBtnDocumentLauncher.setVisibility(VISIBLE);
        }

        if(mField.getLabelHidden())
            mTxtName.setVisibility(GONE);
        // A placeholder, such as the original name of an attached file, is what the value text
        // shows.
        if (!Utilities.stringIsBlank(mField.getPlaceholderText()))
            mTxtDocumentValue.setText(mField.getPlaceholderText());

        // render only applies colours, so it runs after the views are found and their visibility
        // is set.
        render(mField);
    }

    public void processFileChooserResult(Intent data) {
        try {
            // Any exception here, including a null data Intent or a missing name or size column
            // (getColumnIndex gives -1), ends in the catch below, which logs it and shows the
            // invalid-file dialog; the field is updated only after the copy returns.
            Uri selectedFileUri = data.getData();
            ContentResolver resolver = mContext.getContentResolver();
            if (selectedFileUri != null) {
                // plain file uris are turned into content uris through the app's file provider
                if ("file".equalsIgnoreCase(selectedFileUri.getScheme())) {
                    if (selectedFileUri.getPath() != null) {
                        File file = new File(selectedFileUri.getPath());
                        selectedFileUri = FileProvider.getUriForFile(
                            mContext,
                            mContext.getApplicationContext().getPackageName() + ".provider",
                            file);
                    }
                }
                AssetFileDescriptor assetFileDescriptor = resolver.openAssetFileDescriptor(selectedFileUri, "r");
                Cursor contentCursor = resolver.query(selectedFileUri, null, null, null, null);
                if (contentCursor != null && assetFileDescriptor != null) {
                    int nameIndex = contentCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = contentCursor.getColumnIndex(OpenableColumns.SIZE);
                    // Only the first row is read, and the cursor is closed as soon as the name and
                    // size are taken.
                    contentCursor.moveToFirst();
                    String filename = contentCursor.getString(nameIndex);
                    if (filename != null)
                        filename = new File(filename).getName();
                    long contentLength = contentCursor.getLong(sizeIndex);
                    contentCursor.close();
                    // Bytes to megabytes in 1024-based units: 26,214,400 bytes is exactly 25.0 and
                    // is accepted, while one byte more fails the strict comparison.
                    double mb = (contentLength / 1024.0) / 1024.0;
                    if (mb > 25.0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setCancelable(false)
                            .setTitle("File Too Large")
                            .setMessage("The file you have selected is larger than 25 mb, which is the largest file size that can be uploaded.")
                            .setPositiveButton("OK", (dialog, id) -> dialog.dismiss());
                        AlertDialog ad = builder.create();
                        ad.show();
                        assetFileDescriptor.close();
                    } else {
                        // copy to disk at intended location
                        String targetFilename = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentAccountId(), GlobalState.getInstance().currentForm.getSubmissionId(), filename);
                        File localImageFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), targetFilename);
                        Utilities.copyFile(assetFileDescriptor.createInputStream(), localImageFile);

                        // The value is the stored copy's name, used by delete and the viewer; the
                        // placeholder keeps the original name for display.
                        mField.setPlaceholderText(filename);
                        mField.setValue(targetFilename);
                        mBtnDeleteDocument.setVisibility(VISIBLE);
                        mBtnChooseFile.setVisibility(GONE);
                        mBtnDocumentLauncher.setVisibility(VISIBLE);

                        mTxtDocumentValue.setText(mField.getPlaceholderText());
                    }
                } else {
                    // The log records which of the two was null, and whichever one did open is
                    // closed.
                    String msg = String.format("processFileChooserResult Null detected: contentCursor null?: %s; assetFileDescriptor null?: %s",
                            (contentCursor == null), (assetFileDescriptor == null));
                    Utilities.logError(TAG, msg);
                    showInvalidFileDialog();
                    if (contentCursor != null) contentCursor.close();
                    if (assetFileDescriptor != null) assetFileDescriptor.close();
                }
            } else {
                Utilities.logError(TAG, "processFileChooserResult selectedFileUri is null");
                showInvalidFileDialog();
            }
        } catch (Exception e) {
            Utilities.logError(TAG, String.format("File Processing Error: %s", e.getMessage()));
            showInvalidFileDialog();
        }
    }

    private void showInvalidFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false)
            .setTitle("Unexpected File Error")
            .setMessage("The file you have selected may be invalid. Please verify the file is valid, and that you are not out of space on the device and try again.")
            .setPositiveButton("OK", (dialog, id) -> dialog.dismiss());
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Only the view button and the label are toggled; the choose and delete buttons keep their
     * state.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        mBtnDocumentLauncher.setEnabled(enabled);
        mTxtName.setEnabled(enabled);
    }

    @Override
    public void clearValue() {
        // nothing to do here
    }

    /**
     * Only colours are applied here; the value text and button visibility stay as initialize and
     * the upload and delete handlers last set them, even when the new field differs.
     */
    @Override
    public void render(Field field) {
        mField = field;
        if (! Utilities.stringIsBlank(mField.getBgColor()))
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        else setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
            mTxtDocumentValue.setTextColor(Color.parseColor(mField.getFontColor()));

        } else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mTxtDocumentValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));

        }
    }
}
