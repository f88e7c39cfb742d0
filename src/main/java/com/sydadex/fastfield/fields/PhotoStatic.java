/*
 * Shows a fixed photo field as a labelled image that can be tapped to annotate or zoom. The
 * constructor inflates the layout, wires the tap and calls render, which sets the label and
 * colours and asks setDisplayValue for the image. That image is read from the current form's media
 * directory. When it is not found, or when only a default value is set, loadRemoteImage checks the
 * inline photo cache and either copies the cached file or starts AmazonDownloadFileTask, which
 * fetches it and hands back to loadImage. loadImage copies the photo into the media directory
 * under a new name and shows it, so displaying the field also changes its value.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.DrawingActivity;
import com.sydadex.fastfield.PhotoZoomActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotoStatic extends LinearLayout implements FieldRuleListener, FieldRefreshListener {
    private static final String TAG = "PhotoStatic";

    /**
     * The value is a file name in the media directory, and the default value names a file to
     * fetch. The download task keeps its own reference to this same object.
     */
    private Field mField;
    private String mParentFieldKey;

    private Context mContext;
    private TextView mName;
    private ImageView mPhotoView;


    public PhotoStatic(Context context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;
        initialize();
        render(mField);
    }

    /**
     * Builds an empty layout: nothing is inflated and no field is set.
     */
    public PhotoStatic(Context context) {
        super(context);
    }

    /**
     * Does nothing, so the photo value stays as it is.
     */
    public void clearValue() {

    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_photo_static, this);

        mName = findViewById(R.id.txt_photo_static_name);

        mPhotoView = findViewById(R.id.photoStatic);
        mPhotoView.setFocusable(true);
        mPhotoView.setOnClickListener(view -> {
            // Taps are ignored when the field is disabled or its value is blank.
            if (mField.getEnabled() && !Utilities.stringIsBlank(mField.getValue())) {
                if (mField.getAllowAnnotation()) {

                    Bundle bundle = new Bundle();
                    bundle.putString("fieldKey", mField.getFieldKey());
                    bundle.putString("parentFieldKey", mParentFieldKey);
                    bundle.putString("photoQuality", mField.getPhotoQuality());
                    bundle.putString("photoFileExt", mField.getPhotoFileExt());
                    bundle.putInt("position", 0);
                    // The value is sent as the photo at position 0, with the media directory read
                    // at tap time, so the editor works on that folder's file; a current form is
                    // needed here.
                    bundle.putString("photo", (String) mField.getValue());
                    bundle.putInt("requestCode", Constants.FIELD_PHOTOEDITOR_REQUEST_CODE);
                    bundle.putBoolean("allowAnnotation", true);
                    bundle.putBoolean("inlinePhoto", true);

                    bundle.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());

                    Intent intent = new Intent(mContext, DrawingActivity.class);

                    intent.putExtras(bundle);
                    ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_PHOTOEDITOR_REQUEST_CODE);
                }
                else {
                    Bundle bundle = new Bundle();
                    // Without annotation, the value's name is sent as imageUrl to a zoom screen
                    // that returns no result.
                    bundle.putString("imageUrl", (String) mField.getValue());
                    Intent intent = new Intent(mContext, PhotoZoomActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    public void render(Field field) {
        mField = field;
        String fieldName = mField.getFieldName();
        // An empty name leaves the label text as inflated.
        if (fieldName.length() > 0) {
            if (mField.getRequired()) {
                mName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldName));
            }
            else {
                mName.setText(fieldName);
            }
        }

        setDisplayValue();

        // Blank colours fall back to the defaults. Only the label takes the font colour, because
        // this layout has no value text.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        }
        else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
        }
        else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    private void setDisplayValue() {
        // Sources are tried in this order: the value's file in the media directory; then, when
        // online, the cache or a download for the value; then the default value. The tinted photo
        // icon is the fallback.
        if (!Utilities.stringIsBlank(mField.getValue())) {
            Bitmap image = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(),
                    (String) mField.getValue(), true);
            if (image != null) {
                mPhotoView.setImageBitmap(image);
            }
            else {
                // See if we are online anyhow and can download.
                if (Utilities.deviceHasConnectivity()) {
                    this.loadRemoteImage((String)mField.getValue());
                }
                else {
                    // Offline with no local file, so the tinted photo icon is shown.
                    mPhotoView.setImageResource(R.drawable.form_photo);
                    mPhotoView.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
                }
            }
        }
        else if (!Utilities.stringIsBlank(mField.getDefaultValue())){
            // Is the default value set? Normally, we need to download this from Amazon but
            // if it already exists in the cache folder we shouldn't.
            this.loadRemoteImage(mField.getDefaultValue());
        }
        else {
            mPhotoView.setImageResource(R.drawable.form_photo);
            mPhotoView.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        }

        // Applied on every redraw, after the image has been chosen.
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }
    }

    /**
     * On a cache miss, starts a download only when online, and the task updates the view later;
     * offline, the view keeps what it showed. On a hit, copies the cached file into the folder
     * named after the current submission id, sets the value to the name, then calls loadImage. Any
     * exception is logged and the view is left as is.
     */
    private void loadRemoteImage(String name) {
        try {
            String cacheMediaPath = Utilities.inlinePhotosCacheStorageDirectory();
            if (!Utilities.fileExists(cacheMediaPath, name)) {
                if (Utilities.deviceHasConnectivity()) {
                    // Conditional download
                    AmazonDownloadFileTask task = new AmazonDownloadFileTask(mField, this, name);
                    // The cache directory is the task's only parameter and becomes its mediaPath.
                    task.execute(cacheMediaPath);
                }
            }
            else {
                // The copy source is the cached file of the given name, and it keeps that name in
                // the submission folder.
                File cachedFile = new File(cacheMediaPath, name);
                File copyFile = new File(Utilities.getInternalStorageDirectory() + "/" + GlobalState.getInstance().currentForm.getSubmissionId(),
                        name);
                try {
                    Utilities.copyFile(cachedFile, copyFile);
                    mField.setValue(name);
                }
                catch (Exception fileCopyError) {
                    Utilities.logException(fileCopyError);
                    // A failed copy is only logged, and loadImage still runs from the cache
                    // directory.
                    Utilities.logError(TAG, "setDisplayValue() - copy file: " + fileCopyError.getMessage());
                }
                // The cached file exists here, so loadImage replaces the value set just above with
                // its own new unique name.
                this.loadImage(cacheMediaPath, name);
            }
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, "setDisplayValue(): " + e.getMessage());
        }
    }

    /**
     * Copies the cached photo of the given name (the value's or the default's) into the media
     * directory under a fresh unique name and makes that name the value. The extension is .jpg
     * when the photo quality contains "jpg" in any case, otherwise .png. For example "JPG" gives
     * uniqueId + ".jpg". Every call creates a new file and replaces the value.
     */
    private void loadImage(String cacheMediaPath, String name) {
        try {
            File remoteFile = new File(cacheMediaPath, name);
            if (remoteFile.exists()) {
                String uniqueId = Utilities.createUniqueIdentifier();
                String photoFileExtension = ".png";
                if (mField.getPhotoQuality().toLowerCase().contains("jpg")) {
                    photoFileExtension = ".jpg";
                }
                File file = new File(GlobalState.getInstance().currentForm.mediaDirectory(), uniqueId + photoFileExtension);
                // The target file is created first if missing, then filled by copyFile.
                if (!file.exists()) {
                    file.createNewFile();
                }
                Utilities.copyFile(remoteFile, file);
                mField.setValue(uniqueId + photoFileExtension);

                // The shown image is read back from the media directory copy, not from the cache;
                // a null result leaves the view unchanged.
                Bitmap image = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(),
                         (String) mField.getValue(), true);

                if (image != null) {
                    mPhotoView.setImageBitmap(image);
                }

            }
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, "loadImage(): " + e.getMessage());
        }
    }

    /**
     * Only the label is switched; taps are gated by the field's own enabled flag, which the click
     * handler checks.
     */
    public void setEnabled(Boolean enabled) {
        mName.setEnabled(enabled);
    }

    /**
     * Fetches one file by name into a given directory off the main thread, with the shared
     * progress dialog shown meanwhile. The view is held weakly, so a view that has gone away is
     * not kept alive. The field is held strongly and still gets the fetched name as its value in
     * that case.
     */
    private static class AmazonDownloadFileTask extends AsyncTask<Object, String, Boolean> {
        private static final String TAG = "AmazonDownloadFileTask";

        private final Field field;
        // the remote file to fetch: the value's name, or the default value's
        private final String name;
        /**
         * A shared dialog instance, hidden both when the task completes and when it is cancelled.
         */
        private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
        private final WeakReference<PhotoStatic> photoStatic;
        /**
         * Set from the first execute parameter in doInBackground; when it is blank, onPostExecute
         * skips the copy and the display.
         */
        private String mediaPath = "";

        AmazonDownloadFileTask(Field field, PhotoStatic instance, String name) {
            this.field = field;
            this.name = name;
            this.photoStatic = new WeakReference<>(instance);
        }

        protected void onCancelled() {
            this.progressDialog.hideProgress();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the download and uses the view's context for the
            // dialog.
            this.progressDialog.showProgress(photoStatic.get().mContext, "Downloading static photo for " + this.field.getFieldName());
        }

        @Override
        protected Boolean doInBackground(Object...params) {
            this.mediaPath = (String) params[0];
            String downloadUrl = "";
            try {
                // A failure here ends the task as failed, before any download.
                downloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(this.name);
            }
            catch (GatekeeperException e) {
                Utilities.logException(e);
                Utilities.logError(TAG, "doInBackground, setting downloadUrl: " + e.getMessage());
                return false;
            }
            try {
                // Downloads from the URL obtained above into mediaPath under the same name; a
                // failure at this step also returns false.
                GatekeeperApiClient.getInstance().mediaDownloadFile(downloadUrl, this.mediaPath, this.name);
            }
            catch (GatekeeperException e) {
                Utilities.logException(e);
                Utilities.logError(TAG, "doInBackground, calling mediaDownloadFile: " + e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            this.progressDialog.hideProgress();
            // Only a successful download with a path goes further; otherwise the dialog is hidden
            // and the view stays as it was.
            if (res && !Utilities.stringIsBlank(this.mediaPath)) {
                try {
                    File source = new File(this.mediaPath, this.name);
                    // The destination is the folder named after the current submission id, as on
                    // the cache-hit path in loadRemoteImage.
                    File dest = new File(Utilities.getInternalStorageDirectory() + "/" + GlobalState.getInstance().currentForm.getSubmissionId(),
                            this.name);
                    Utilities.copyFile(source, dest);
                    // The fetched name becomes the value only after the copy succeeds.
                    this.field.setValue(this.name);
                }
                catch (Exception e) {
                    // Only the message is logged here, without logException.
                    Utilities.logError(TAG, "onPostExecute: " + e.getMessage());
                }

                // Call loadImage to set the image.
                if (this.photoStatic.get() != null) {
                    // Runs even when the copy failed; loadImage copies the downloaded file into
                    // the media directory under a new name and replaces the value again.
                    this.photoStatic.get().loadImage(this.mediaPath, this.name);
                }
            }
        }
    }
}
