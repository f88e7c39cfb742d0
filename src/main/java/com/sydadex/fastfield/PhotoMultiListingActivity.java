package com.sydadex.fastfield;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * The photos of a multi-photo field, edited in place: a tap opens the photo in DrawingActivity
 * (drawing, notes, retake), the delete button removes it. Up and Back return the request code
 * FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE as result with the launch intent (fieldKey), so the host
 * saves the form; RESULT_OK would make the host store the absent fieldValueString as the value.
 */
public class PhotoMultiListingActivity extends AppCompatActivity implements ImageResultProcessingListener {
    private static final String TAG = "PhotoMultiListingActivi";
    private static final String POSITION_KEY = "positionKey";
    private static final String CAPTURE_FILE_KEY = "captureFileKey";
    private static final String RETAKE_FILE_KEY = "retakeFileKey";

    private Field mField;
    private String mParentFieldKey;
    private ArrayList<MultiPhoto> mPhotos;
    private PhotoAdapter mAdapter;
    private int mPosition;
    private String mCaptureFileNameNoExt;
    private String mRetakeOldFileNameWithExt;
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }
        setContentView(R.layout.activity_photo_multi_listing);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Photos");
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String fieldKey = extras.getString("fieldKey");
            mParentFieldKey = extras.getString("parentFieldKey");
            if (mParentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(mParentFieldKey, fieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(fieldKey);
            }
        }
        if (mField == null) {
            Utilities.logError(TAG, "mField null in onCreate. Forcing logout.");
            setResult(7600);
            finish();
            return;
        }
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(POSITION_KEY);
            mCaptureFileNameNoExt = savedInstanceState.getString(CAPTURE_FILE_KEY);
            mRetakeOldFileNameWithExt = savedInstanceState.getString(RETAKE_FILE_KEY);
        }
        mPhotos = mField.getValue() != null ? (ArrayList<MultiPhoto>) mField.getValue() : new ArrayList<>();
        mAdapter = new PhotoAdapter(this, mPhotos);
        ListView listView = findViewById(R.id.photo_listing_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> startDrawingActivity(position));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (GlobalState.getInstance().currentForm != null) {
            outState.putString("currentFormInstanceId", GlobalState.getInstance().currentForm.getSubmissionId());
        }
        outState.putInt(POSITION_KEY, mPosition);
        outState.putString(CAPTURE_FILE_KEY, mCaptureFileNameNoExt);
        outState.putString(RETAKE_FILE_KEY, mRetakeOldFileNameWithExt);
        super.onSaveInstanceState(outState);
    }

    private void startDrawingActivity(int position) {
        mPosition = position;
        Bundle drawingData = new Bundle();
        drawingData.putString("fieldKey", mField.getFieldKey());
        drawingData.putString("parentFieldKey", mParentFieldKey);
        drawingData.putString("photoQuality", mField.getPhotoQuality());
        drawingData.putString("photoFileExt", mField.getPhotoFileExt());
        drawingData.putString("photo", mPhotos.get(position).getPhoto());
        drawingData.putInt("position", position);
        drawingData.putString("comment", mPhotos.get(position).getComment());
        drawingData.putInt("requestCode", Constants.REQUEST_DRAWING_ACTIVITY);
        drawingData.putBoolean("allowAnnotation", true);
        drawingData.putBoolean("inlinePhoto", false);
        drawingData.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());
        Intent intent = new Intent(this, DrawingActivity.class);
        intent.putExtras(drawingData);
        startActivityForResult(intent, Constants.REQUEST_DRAWING_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }
        if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY) {
            if (resultCode == RESULT_OK && data != null) {
                mPhotos.get(mPosition).setComment(data.getStringExtra("comment"));
            } else if (resultCode == Constants.RESULT_RETAKE_PHOTO_CAMERA || resultCode == Constants.RESULT_RETAKE_PHOTO_LIBRARY) {
                // without the old name the drawing screen has deleted the old files already
                mRetakeOldFileNameWithExt = (data != null) ? data.getStringExtra("retakeOldFileNameWithExt") : null;
                if (resultCode == Constants.RESULT_RETAKE_PHOTO_CAMERA) {
                    mCaptureFileNameNoExt = ImageResultProcessingTask.pickFromCamera(this, mField);
                } else {
                    mCaptureFileNameNoExt = ImageResultProcessingTask.pickFromLibrary(this);
                }
            }
        } else if (requestCode == ImageResultProcessingTask.PICK_FROM_CAMERA || requestCode == ImageResultProcessingTask.PICK_FROM_FILE_KITKAT) {
            if (resultCode == RESULT_OK) {
                new ImageResultProcessingTask(this, mCaptureFileNameNoExt, mField, progressDialog, this).execute(requestCode, resultCode, data);
            } else if (mRetakeOldFileNameWithExt != null) {
                // retake cancelled: back to the old photo
                mRetakeOldFileNameWithExt = null;
                startDrawingActivity(mPosition);
            } else {
                // retake cancelled after its files were deleted: the entry goes too
                mPhotos.remove(mPosition);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onImageResultProcessingTaskDone(String photoFileName) {
        if (mRetakeOldFileNameWithExt != null) {
            Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
            mRetakeOldFileNameWithExt = null;
        }
        mPhotos.get(mPosition).setPhoto(photoFileName);
        mField.setModified(true);
        mAdapter.notifyDataSetChanged();
        startDrawingActivity(mPosition);
    }

    private void deletePhoto(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Photo Delete");
        builder.setMessage("Are you sure you want to delete this photo?");
        builder.setNegativeButton("CANCEL", null);
        builder.setPositiveButton("DELETE", (dialog, which) -> {
            Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, position);
            mPhotos.remove(position);
            mField.setModified(true);
            mAdapter.notifyDataSetChanged();
            if (mPhotos.isEmpty()) {
                finishListing();
            }
        });
        builder.show();
    }

    private void finishListing() {
        // an empty list leaves the field without a value
        if (mPhotos.isEmpty()) {
            mField.setValue(null);
        }
        setResult(Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE, getIntent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishListing();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishListing();
    }

    @Override
    protected void onDestroy() {
        progressDialog.hideProgress();
        super.onDestroy();
    }

    /**
     * A row per photo: its thumbnail, its notes and a delete button.
     */
    private class PhotoAdapter extends ArrayAdapter<MultiPhoto> {
        PhotoAdapter(Context context, ArrayList<MultiPhoto> photos) {
            super(context, R.layout.row_photo_listing, photos);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.row_photo_listing, parent, false);
            MultiPhoto photo = getItem(position);
            String stem = photo.getPhoto().replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "");
            ((ImageView) row.findViewById(R.id.row_photo_listing_thumb)).setImageBitmap(
                    Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "thumb_" + stem + ".jpg"));
            String comment = photo.getComment();
            ((TextView) row.findViewById(R.id.row_photo_listing_comment)).setText(Utilities.stringIsBlank(comment) ? "No notes" : comment);
            row.findViewById(R.id.row_photo_listing_delete).setOnClickListener(v -> deletePhoto(position));
            return row;
        }
    }
}
