/*
 * Shows one photo field as a labelled camera button inside a form layout. The constructor inflates
 * the layout and wires the button, then render applies the label, the colours and the current
 * image. setDisplayValue is the shared step that decides what the button shows, and it runs again
 * after a delete. A tap either asks for camera permission or starts a capture activity for a
 * result, passing the field key, the parent key and the current file name; a long press offers to
 * delete the photo. The image comes from a thumb_ file in the current form's media directory,
 * which is built from the full photo when it is missing.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.PhotoCaptureViewOnlyActivity;
import com.sydadex.fastfield.PhotoSingleCaptureActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;

public class PhotoSinglePicker
    extends LinearLayout
    implements FieldRefreshListener, FieldRuleListener {
    /**
     * Holds the photo file name, either as a String or as an ArrayList whose first entry is used;
     * render replaces it with the field it is given.
     */
    private Field mField;
    /**
     * Passed along unchanged to the capture activity with the field key.
     */
    private String mParentFieldKey;

    private Context mContext;
    private TextView mName;
    private TextView mPhotoValue;

    private ImageButton mPhotoPicker;

    @Override
    public void clearValue() {

    }

    /**
     * Builds the bare layout only: nothing is inflated and no field is set, because initialize and
     * render are not run.
     */
    public PhotoSinglePicker(Context context) {
        super(context);
    }

    public PhotoSinglePicker(Context context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;
        // initialize must run before render, since render writes into the views that initialize
        // finds.
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_photo_picker, this);

        mName = findViewById(R.id.txt_photo_picker_name);
        mPhotoValue = findViewById(R.id.photoValue);
        // Gives the value text a freshly generated id, so several pickers on one screen do not
        // share the layout's id.
        mPhotoValue.setId(ViewCompat.generateViewId());

        mPhotoPicker = findViewById(R.id.photoPicker);
        mPhotoPicker.setFocusable(true);
        mPhotoPicker.setOnClickListener(view -> {
            // Without camera permission the tap only requests it, with request code 0, and opens
            // nothing; after granting, the user taps again to reach the capture screen.
            if (!Utilities.permissionCamera(mContext)) {
                ActivityCompat.requestPermissions( (Activity)this.mContext, new String[]{Manifest.permission.CAMERA}, 0 );
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("fieldKey", mField.getFieldKey());
                bundle.putString("parentFieldKey", mParentFieldKey);
                // Stays null when there is no value; a list value sends its first entry, e.g.
                // ["a.jpg","b.jpg"] sends "a.jpg".
                String fieldValueString = null;
                if (mField.getValue() instanceof String) {
                    fieldValueString = (String)mField.getValue();
                }
                else if (mField.getValue() instanceof ArrayList) {
                    fieldValueString = ((ArrayList<String>) mField.getValue()).get(0);
                }
                bundle.putString("fieldValueString", fieldValueString);
                Intent intent;
                // Fields that allow annotation open the capture screen with editing; all others
                // open the view-only capture screen.
                if (mField.getAllowAnnotation()) {
                    intent = new Intent(mContext, PhotoSingleCaptureActivity.class);
                } else {
                    intent = new Intent(mContext, PhotoCaptureViewOnlyActivity.class);
                }
                intent.putExtras(bundle);
                ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_PHOTOPICKER_REQUEST_CODE);
            }
        });

        mPhotoPicker.setLongClickable(true);
        mPhotoPicker.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Photo Delete");
                builder.setMessage("Are you sure you want to delete this photo?");
                builder.setNegativeButton("CANCEL", null);
                builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the stored photo at index 0 of the current form, then clears the
                        // value and redraws, so the button goes back to the tinted camera icon.
                        Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, 0);
                        mField.setValue(null);
                        setDisplayValue();
                    }
                });
                builder.show();
                return true;
            }
        });

    }

    public void render(Field field) {
        mField = field;
        // An empty name leaves the label text as inflated; required fields get the prefixed label.
        if (mField.getFieldName().length() > 0) {
            if (mField.getRequired()) {
                mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
            }
            else {
                mName.setText(mField.getFieldName());
            }
        }
        setDisplayValue();

        // Colours go through Color.parseColor, so a field colour must be a parseable string such
        // as "#FFFFFF". Blank colours fall back to the defaults, for the background and for both
        // text views.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        }
        else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mPhotoValue.setTextColor(Color.parseColor(mField.getFontColor()));
        }
        else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mPhotoValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    private void setDisplayValue() {
        // A value and a current form are both needed before any image is looked up; otherwise the
        // empty state (camera icon plus placeholder hint) is shown.
        String fieldValueString = "";
        if (mField.getValue() != null && GlobalState.getInstance().currentForm != null) {
            if (mField.getValue() instanceof ArrayList) {
                fieldValueString = ((ArrayList<String>)mField.getValue()).get(0);
            }
            else if (mField.getValue() instanceof String) {
                fieldValueString = (String)mField.getValue();
            }
            // Thumbnails are always named .jpg, e.g. "IMG.PNG" maps to "IMG.jpg" and "a.jpeg" to
            // "a.jpg", so the file looked for is thumb_a.jpg; a ".jpg" name is kept as is.
            String thumbFileName = fieldValueString.replaceAll("(?i)\\.png$|(?i)\\.jpeg$", ".jpg");
            File thumbFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), "thumb_" + thumbFileName);
            if (thumbFile.exists()) {
                Bitmap image = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(),
                        "/thumb_" + thumbFileName);
                mPhotoPicker.setImageBitmap(image);
                mPhotoPicker.setColorFilter(null);
            }
            else {
                try {
                    File photoFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), fieldValueString);
                    if (photoFile.exists()) {
                        Bitmap bitmapPhoto = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), fieldValueString);
                        // Builds the missing thumbnail from the full photo. The name given has its
                        // extension stripped, e.g. "a.png" passes "thumb_a", and the thumbnail is
                        // then read back as thumb_a.jpg.
                        Utilities.saveImageJPEG(bitmapPhoto, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, "thumb_" + thumbFileName.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ""), GlobalState.getInstance().currentForm.mediaDirectory(), 100);

                        Bitmap image = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(),
                                "/thumb_" + thumbFileName);
                        mPhotoPicker.setImageBitmap(image);
                        mPhotoPicker.setColorFilter(null);
                    }
                    else {
                        // Neither thumbnail nor full photo is on disk, so the tinted camera icon
                        // is shown, with a grey hint when placeholder text is set.
                        mPhotoPicker.setImageResource(R.drawable.form_camera);
                        mPhotoPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
                        String placeholderText = mField.getPlaceholderText();
                        if (!Utilities.stringIsBlank(placeholderText)) {
                            mPhotoValue.setHint(placeholderText);
                            mPhotoValue.setHintTextColor(Color.GRAY);
                        }
                    }
                }
                catch (Exception e) {
                    // Any exception while loading or saving is logged, and the view falls back to
                    // the same empty state.
                    Utilities.logException(e);
                    Utilities.logError("PhotoPicker, setDisplayValue(), create thumbnail", e.getMessage());

                    mPhotoPicker.setImageResource(R.drawable.form_camera);
                    mPhotoPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
                    String placeholderText = mField.getPlaceholderText();
                    if (!Utilities.stringIsBlank(placeholderText)) {
                        mPhotoValue.setHint(placeholderText);
                        mPhotoValue.setHintTextColor(Color.GRAY);
                    }
                }
            }
        }
        else {
            mPhotoPicker.setImageResource(R.drawable.form_camera);
            mPhotoPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
            String placeholderText = mField.getPlaceholderText();
            if (!Utilities.stringIsBlank(placeholderText)) {
                mPhotoValue.setHint(placeholderText);
                mPhotoValue.setHintTextColor(Color.GRAY);
            }
        }

        // Applied on every redraw, after the image has been chosen.
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }

    }

    /**
     * Switches the button and the label together; a disabled button fires neither its tap nor its
     * long-press listener.
     */
    public void setEnabled(Boolean enabled) {
        mPhotoPicker.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

}
