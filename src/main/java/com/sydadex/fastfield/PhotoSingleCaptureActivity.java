/*
 * Gets one photo for a form field and hands it to DrawingActivity for annotation. If the field is
 * empty, the user picks a source: the camera or the system image picker. If the field already
 * holds a photo, drawing opens on that file straight away. Every result arrives in
 * onActivityResult. A capture result goes to ImageResultProcessingTask, which calls back
 * onImageResultProcessingTaskDone, and that opens DrawingActivity. A drawing result either ends
 * the activity or starts a retake. The generated capture names and the name of the photo being
 * replaced are kept in fields and saved across recreation, so a result that arrives after the
 * activity is rebuilt can still be handled.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoSingleCaptureActivity extends AppCompatActivity implements ImageResultProcessingListener  {

    private static final String TAG = "PhotoSingleCaptureActiv";

    /**
     * Request codes for capture launches. onActivityResult treats all three alike as capture
     * results when a retake is cancelled.
     */
    private static final int PICK_FROM_CAMERA       = 1;
    private static final int PICK_FROM_FILE         = 2;
    private static final int PICK_FROM_FILE_KITKAT  = 3;

    /**
     * Labels shown in the source picker dialog. The click handler matches them without regard to
     * case.
     */
    public static final String CAMERA             = "CAMERA";
    public static final String PHOTO_LIBRARY      = "PHOTO LIBRARY";

    private Field mField;
    private String mParentFieldKey;

    /**
     * Holds the picker labels in display order, so the index the dialog passes to onClick maps
     * back to a label.
     */
    List<String> pickerItems = null;
    /**
     * Unique base name generated for each capture. Without the extension it is handed to the
     * processing task; with the field's extension it names the camera output file.
     */
    private String mCaptureFileNameNoExt = null;
    private String mCaptureFileNameWithExt = null;

    private final String CAPTURE_FILE_KEY           = "captureFileKey";
    private final String CAPTURE_WITH_EXT_FILE_KEY  = "captureWithExtFileKey";
    private final String RETAKE_FILE_KEY            = "retakeFileKey";
    /**
     * Name of the photo a retake would replace. It is read from the extras of returned results. It
     * is used to reopen that photo if the retake is cancelled, and the file is deleted once a new
     * capture succeeds.
     */
    private String mRetakeOldFileNameWithExt;

    /**
     * Shared progress dialog instance handed to the processing task and hidden in onDestroy.
     */
    private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // With no current form, the helper deals with the state and may finish the activity;
        // returning then avoids dereferencing the null form below.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing())
                return;
        }

        Bundle b = getIntent().getExtras();

        //Retrieve the field being captured.
        if(b != null) {
            String fieldKey = b.getString("fieldKey");
            mParentFieldKey = b.getString("parentFieldKey");
            // A parent key means the field sits inside a sub-form, so it is looked up there
            // instead of on the top-level form.
            if (mParentFieldKey != null)
                mField = GlobalState.getInstance().currentForm.getSubFormField(mParentFieldKey, fieldKey);
            else
                mField = GlobalState.getInstance().currentForm.getField(fieldKey);
        }

        // Restores the names saved in onSaveInstanceState, so a capture or drawing result
        // delivered after recreation still knows its files.
        if (savedInstanceState != null) {
            mCaptureFileNameNoExt = savedInstanceState.getString((CAPTURE_FILE_KEY));
            mCaptureFileNameWithExt = savedInstanceState.getString(CAPTURE_WITH_EXT_FILE_KEY);
            mRetakeOldFileNameWithExt = savedInstanceState.getString(RETAKE_FILE_KEY);
        }

        // Without a resolved field nothing can be captured, so the invalid-state result is sent
        // back for the caller to handle.
        if (mField == null) {
            String errMsg = "mField null in onCreate. Forcing logout.";
            Utilities.logError(TAG, errMsg);
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // Don't re-run this method if the Activity is resuming from the background
        if (savedInstanceState == null) {
            // An empty field starts source selection. An existing value reopens drawing on that
            // file: for a list value only its first entry is used, and any other value type leaves
            // the name unchanged.
            if(mField.getValue() == null) {
                showPickerOptions();
            } else {
                if (mField.getValue() instanceof ArrayList<?>)
                    mCaptureFileNameWithExt = (String) ((ArrayList<?>)mField.getValue()).get(0);
                else if (mField.getValue() instanceof String)
                    mCaptureFileNameWithExt = (String) mField.getValue();
                startDrawingActivityForResult(mCaptureFileNameWithExt);
            }
        }
    }

    /**
     * Saves the current form's submission id plus the three file-name fields, which onCreate reads
     * back on recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState gs = GlobalState.getInstance();

        if (gs.currentForm != null) {
            // Just save the currentFormInstanceId
            // so we know which form to load onCreate
            outState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
        }

        outState.putString((CAPTURE_FILE_KEY), mCaptureFileNameNoExt);
        outState.putString((CAPTURE_WITH_EXT_FILE_KEY), mCaptureFileNameWithExt);
        outState.putString((RETAKE_FILE_KEY), mRetakeOldFileNameWithExt);

        super.onSaveInstanceState(outState);
    }

    /**
     * Callback from ImageResultProcessingTask once the captured or picked image has been stored
     * under photoFileName.
     */
    @Override
    public void onImageResultProcessingTaskDone(String photoFileName) {
        startDrawingActivityForResult(photoFileName);
    }

    /**
     * Launches DrawingActivity on the given file with annotation allowed and non-inline mode. Its
     * result comes back under REQUEST_DRAWING_ACTIVITY, which sends onActivityResult into its
     * drawing branch.
     */
    private void startDrawingActivityForResult(String photoFileName) {
        Bundle drawingData = new Bundle();
        drawingData.putString("fieldKey", mField.getFieldKey());
        drawingData.putString("parentFieldKey", mParentFieldKey);
        drawingData.putString("photoQuality", mField.getPhotoQuality());
        drawingData.putString("photoFileExt", mField.getPhotoFileExt());
        drawingData.putString("photo", photoFileName);
        drawingData.putInt("requestCode", Constants.REQUEST_DRAWING_ACTIVITY);
        drawingData.putBoolean("allowAnnotation", true);
        drawingData.putBoolean("inlinePhoto", false);
        drawingData.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());

        Intent intent = new Intent(this, DrawingActivity.class);
        intent.putExtras(drawingData);
        startActivityForResult(intent, Constants.REQUEST_DRAWING_ACTIVITY);
    }

    private void showPickerOptions() {

        pickerItems = new ArrayList<String>();

        // The dialog appears only when both sources are enabled. With only the library enabled it
        // opens directly; in every other case, including neither enabled, the camera opens.
        if (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {

            pickerItems.add(CAMERA);
            pickerItems.add(PHOTO_LIBRARY);

            final CharSequence[] items = pickerItems.toArray(new CharSequence[0]);

            AlertDialog.Builder photoSourcePickerBuilder = new AlertDialog.Builder(this);
            photoSourcePickerBuilder.setTitle("Select a Photo Source");
            photoSourcePickerBuilder.setItems(items, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {
                    String sourceOption = pickerItems.get(item);

                        if(CAMERA.equalsIgnoreCase(sourceOption))
                        {
                            pickFromCamera();
                        }

                        else if(PHOTO_LIBRARY.equalsIgnoreCase(sourceOption))
                        {
                            pickFromLibrary();
                        }

                }
            });

            // Cancelling source selection ends the activity with RESULT_CANCELED and the launching
            // intent as data.
            photoSourcePickerBuilder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,	int id)
                {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }

            } );

            AlertDialog alert = photoSourcePickerBuilder.create();

            alert.show();
        }

        else if(mField.getPhotoLibraryEnabled()) {
            pickerItems.add(PHOTO_LIBRARY);
            pickFromLibrary();
        } else {
            pickFromCamera();
        }
    }

    /**
     * Generates a fresh name and asks the camera app to write the full image into the form's media
     * directory. The file is exposed through a FileProvider whose authority is the package name
     * plus ".provider".
     */
    private void pickFromCamera() {
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        mCaptureFileNameWithExt = mCaptureFileNameNoExt + mField.getPhotoFileExt();

        Intent intent	= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File cameraPhotoFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), mCaptureFileNameWithExt);

        Uri uriForFile = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", cameraPhotoFile);
        Utilities.setUriForPackages(getApplicationContext(), intent, uriForFile);

        // EXTRA_OUTPUT makes the camera write the full-size image to this URI instead of returning
        // a small bitmap in the result data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);

        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    /**
     * Also generates a fresh name, even though the picked image arrives as a content URI in the
     * result. The processing task stores it under mCaptureFileNameNoExt.
     */
    private void pickFromLibrary() {
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        mCaptureFileNameWithExt = mCaptureFileNameNoExt + mField.getPhotoFileExt();

        Intent intent;
        intent = new Intent();

        // Opens the system document picker filtered to images, offering only openable items. The
        // result arrives under PICK_FROM_FILE_KITKAT.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(intent, PICK_FROM_FILE_KITKAT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);

        // An invalid global state reported by any child activity is passed up to this activity's
        // caller unchanged.
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // Any result carrying extras overwrites the retake name, setting it to null when the key
        // is absent.
        if (data!=null && data.getExtras()!=null) {
            mRetakeOldFileNameWithExt = data.getExtras().getString("retakeOldFileNameWithExt");
        }

        // A drawing retake supplied the old name, and the user then cancelled the new capture, so
        // drawing reopens on the old photo instead of losing it. For example, drawing returns
        // RESULT_RETAKE_PHOTO_CAMERA with "abc.jpg"; the camera is then cancelled with no extras,
        // the name stays "abc.jpg", and drawing reopens on it.
        if (mRetakeOldFileNameWithExt !=null && resultCode == RESULT_CANCELED && (requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_FILE || requestCode == PICK_FROM_FILE_KITKAT)) {
            mCaptureFileNameWithExt = mRetakeOldFileNameWithExt;
            mRetakeOldFileNameWithExt = null;
            startDrawingActivityForResult(mCaptureFileNameWithExt);
        } else if (resultCode == RESULT_CANCELED) {
            Utilities.logInfo("PhotoSingleCaptureActivity", "Invalid/canceled result from capture");
            setResult(RESULT_CANCELED, data);
            finish();
            return;
        } else {
               if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY) {
                   // Retake codes start a new capture from the chosen source. Any other non-cancel
                   // drawing result is the final answer and is forwarded with its data.
                   if (resultCode == Constants.RESULT_RETAKE_PHOTO_CAMERA) {
                       pickFromCamera();
                   } else if (resultCode== Constants.RESULT_RETAKE_PHOTO_LIBRARY) {
                       pickFromLibrary();
                   } else {
                       setResult(RESULT_OK, data);
                       finish();
                   }
               } else {

                    // The new capture replaces the old photo, so the old file is deleted before
                    // the new one is processed.
                    if (!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) {
                        Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
                        mRetakeOldFileNameWithExt = null;
                    }

                    // The task receives the raw request code, result code and data, then reports
                    // back through onImageResultProcessingTaskDone.
                    ImageResultProcessingTask ira = new ImageResultProcessingTask(this, mCaptureFileNameNoExt, mField, progressDialog, this );
                    ira.execute(requestCode, resultCode, data);
                }
           }
    }

    @Override
    protected void onDestroy() {
        // Hides the shared progress dialog so it does not stay visible after this activity is
        // destroyed.
        if (progressDialog != null)
            progressDialog.hideProgress();
        super.onDestroy();
    }
}
