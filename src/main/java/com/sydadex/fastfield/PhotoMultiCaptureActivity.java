/*
 * Collects photos for one form field, from the camera, the photo library, or a choice between the
 * two, and returns the names of the saved copies to its caller. The camera or gallery picker
 * answers in onActivityResult with source file paths. These go to PerformImageResultTask, which
 * decodes, rotates and saves each image plus a thumbnail into the form's media directory and
 * writes EXIF data. The task adds each generated file name to mCapturedFileNames. That list is
 * reset whenever a picker is launched, kept across recreation, and finally returned by the task on
 * the activity's own intent. The running task is handed to a recreated instance through the
 * non-configuration instance, and it always works on the latest activity.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoMultiCaptureActivity extends AppCompatActivity {

	public static final String CAMERA = "CAMERA";
	public static final String PHOTO_LIBRARY = "PHOTO LIBRARY";

	private static final String TAG = "PhotoMultiCaptureActivity";
	private static final String CAPTURED_FILE_NAMES_KEY = "capturedFileNames";
	private static final String RETAKE_FILENAME_KEY = "retakeOldFileNameWithExt";

	/**
	 * Holds the labels shown in the source dialog. The dialog's click index is looked up here to
	 * decide which picker to open.
	 */
	List<String> pickerItems = null;

	private String mFieldKey;
	private String mParentFieldKey;
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_FILE = 2;
	/**
	 * Names of the saved copies, without a directory. This is null until a picker is launched or
	 * state is restored.
	 */
	private ArrayList<String> mCapturedFileNames = null;
	/**
	 * Name of a photo being replaced. It is read from any returned extras and deleted from the
	 * form once a new photo arrives.
	 */
	private String mRetakeOldFileNameWithExt;

	/**
	 * One shared progress dialog, so a recreated instance can hide the old dialog and show it
	 * again bound to itself.
	 */
	private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

	private Field mField;
	private PerformImageResultTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_multi_capture);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Photo Capture");
		}
		
		if (GlobalState.getInstance().currentForm == null) {
			LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
			if (this.isFinishing()) {
				return;
			}
		}
		
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			mFieldKey = extras.getString("fieldKey");
			mParentFieldKey = extras.getString("parentFieldKey"); // may be null

		}
		
		// Restores the list and the pending retake name. Because a saved state exists,
		// showCaptureOptions is skipped further down and the activity only waits for a result.
		if (savedInstanceState != null) {
			mCapturedFileNames = savedInstanceState.getStringArrayList(CAPTURED_FILE_NAMES_KEY);
			mRetakeOldFileNameWithExt = savedInstanceState.getString(RETAKE_FILENAME_KEY);			
		}

		// An image task still running for the instance before a recreation hands its result,
		// and the names it has added so far, to this one.
		mTask = (PerformImageResultTask) getLastCustomNonConfigurationInstance();
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			// The earlier instance's list holds names the task has already added. Moving it over
			// keeps them, and repointing the weak reference makes the task fill and finish this
			// instance.
			PhotoMultiCaptureActivity before = mTask.photoMultiCaptureActivity.get();
			if (before != null) mCapturedFileNames = before.mCapturedFileNames;
			mTask.photoMultiCaptureActivity = new WeakReference<>(this);
			progressDialog.hideProgress();
			progressDialog.showProgress(this, "Processing Images...");
		}
		
		// A parent key means the field lives inside a sub-form, so it is looked up in two steps.
		if( mParentFieldKey != null ) {
			mField = GlobalState.getInstance().currentForm.getSubFormField(mParentFieldKey, mFieldKey);
		} else {
			mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
		}
		
		if( savedInstanceState == null ) {
			showCaptureOptions();
		} 
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returned to the next instance through getLastCustomNonConfigurationInstance so that
		// instance can adopt the running task.
		return mTask;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		GlobalState gs = GlobalState.getInstance();
		if( gs.currentForm != null ) {
			outState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
		}
		// Saves the names so far. A restored instance can then return them even if it was
		// recreated while a picker was open.
		outState.putStringArrayList(CAPTURED_FILE_NAMES_KEY, mCapturedFileNames);
		outState.putString(RETAKE_FILENAME_KEY, mRetakeOldFileNameWithExt);
		super.onSaveInstanceState(outState);
	}

	private void showCaptureOptions() {
		
		// Only when both sources are allowed is the user asked. Otherwise the library is used if
		// enabled, and the camera in every other case, even if the camera flag is off.
		if( mField.getCameraEnabled() && mField.getPhotoLibraryEnabled() ) {
			pickerItems = new ArrayList<>();

			pickerItems.add(CAMERA);
			pickerItems.add(PHOTO_LIBRARY);

			final CharSequence[] items = pickerItems.toArray(new CharSequence[0]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select a Photo Source");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String selectedItem = pickerItems.get(item);
					if (CAMERA.equalsIgnoreCase(selectedItem)) {
						pickFromCamera();
					} else if (PHOTO_LIBRARY.equalsIgnoreCase(selectedItem) ) {
						pickFromGallery();
					}
				}
			});
			// Both the CANCEL button and dismissing the dialog finish the activity, so no empty
			// screen remains.
			builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PhotoMultiCaptureActivity.this.finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					PhotoMultiCaptureActivity.this.finish();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			if( mField.getPhotoLibraryEnabled() ) {
				pickFromGallery();
			} else {
				pickFromCamera();
			}
		}		
	}


	private void pickFromCamera() {
		Bundle extras = new Bundle();
		// Each new capture starts a fresh name list. Names from an earlier run are never returned
		// with the new ones.
		mCapturedFileNames = new ArrayList<String>();
		extras.putString("fieldKey", mField.getFieldKey());
		extras.putString("photoExtention", mField.getPhotoFileExt());
		extras.putString("photoQuality", mField.getPhotoQuality());
		extras.putString("parentFieldKey", mParentFieldKey);

		Intent intent = new Intent(this, CameraCaptureActivity.class);
		intent.putExtras(extras);
		startActivityForResult(intent, PICK_FROM_CAMERA);
	}

	private void pickFromGallery() {
		Bundle extras = new Bundle();
		mCapturedFileNames = new ArrayList<String>();
		extras.putString("fieldKey", mField.getFieldKey());
        // Always opens the gallery in multiple mode, so the gallery picker returns its paths only
        // through its Ok button.
        extras.putBoolean("multiple", true);

		Intent intent = new Intent(this, PhotoGalleryPickerActivity.class);
		intent.putExtras(extras);
		startActivityForResult(intent, Constants.FIELD_PHOTOGALLERY_REQUEST_CODE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Location updates run only while this screen is visible, and only when the form needs
		// location and permission is granted.
		if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
			LocationServiceHelper.getInstance(getApplicationContext()).onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
			LocationServiceHelper.getInstance(getApplicationContext()).onPause();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		

		// pass this result code straight back to the caller
		if( resultCode == Constants.RESULT_GLOBAL_STATE_INVALID ) {
			setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
			finish();
			return;
		}
		// Resumes location updates here as well, since a result can arrive before onResume.
		if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
			LocationServiceHelper.getInstance(getApplicationContext()).onResume();
		}
		
		// This runs before the request code is checked, so any result carrying the key, including
		// a camera result, sets the name to replace.
		if( data != null && data.getExtras() != null ) {
			mRetakeOldFileNameWithExt = data.getExtras().getString("retakeOldFileNameWithExt");
		}
		
		// user is retaking a photo
		if(requestCode == Constants.REQUEST_DRAWING_ACTIVITY) {
			// A retake request relaunches the camera and keeps mRetakeOldFileNameWithExt. Any
			// other result from the drawing screen ends this activity.
			if( resultCode == Constants.RESULT_RETAKE_PHOTO_CAMERA) {
				// the camera's result comes back on its own request code
				pickFromCamera();
				return;
			} else {
				// user canceled the retake, or simply cancelled the photo
				this.finish();
				return;
			}
		}
		
		if(requestCode == PICK_FROM_CAMERA && resultCode == RESULT_OK) {
			if(data != null) {

				// user took a new photo
				if( !Utilities.stringIsBlank(mRetakeOldFileNameWithExt) ) {
					Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
					mRetakeOldFileNameWithExt = null;
				}

				String[] all_path = data.getStringArrayExtra("photos");

				PerformImageResultTask task = new PerformImageResultTask(PhotoMultiCaptureActivity.this, progressDialog);
				mTask = task;
				// The source flag is the task's first argument and the path array its second.
				// doInBackground reads them back by position.
				task.execute(PICK_FROM_CAMERA, all_path);
			} else {
				this.finish();
			}
		} else if (requestCode == Constants.FIELD_PHOTOGALLERY_REQUEST_CODE.intValue() && resultCode == RESULT_OK) {
			Utilities.logInfo(TAG, "gallery picker returned");
            // The gallery picker sends null data when nothing was selected, so this ends the
            // activity without a result.
            if (data != null) {

				if( !Utilities.stringIsBlank(mRetakeOldFileNameWithExt) ) {
					Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
					mRetakeOldFileNameWithExt = null;
				}

				String[] all_path = data.getStringArrayExtra("photos");

				PerformImageResultTask task = new PerformImageResultTask(PhotoMultiCaptureActivity.this, progressDialog);
				mTask = task;
				task.execute(PICK_FROM_FILE, all_path);
			} else {
				this.finish();
			}
		} else {
			// Any other result, including a cancelled camera or gallery, finishes without setting
			// a result here.
			this.finish();
		}
	}

    /**
     * Holds the activity only weakly, so a destroyed activity can be collected. The reference is
     * replaced by the next instance after recreation.
     */
    private static class PerformImageResultTask extends AsyncTask<Object, String, Boolean> {

        private WeakReference<PhotoMultiCaptureActivity> photoMultiCaptureActivity;
        private SharedProgressDialog progressDialog;
        /**
         * Set when geotagging a camera photo fails. It is returned as the "nolocation" extra.
         */
        private boolean nolocation = false;

        PerformImageResultTask(PhotoMultiCaptureActivity activity, SharedProgressDialog progressDialog) {
			this.photoMultiCaptureActivity = new WeakReference<>(activity);
			this.progressDialog = progressDialog;
		}

		protected void onProgressUpdate(String... progress) {
			if (this.photoMultiCaptureActivity != null && this.photoMultiCaptureActivity.get() != null
					&& !this.photoMultiCaptureActivity.get().isFinishing()) {

				progressDialog.updateProgressMessage(progress[0]);

            }
		}

		protected void onCancelled () {
			// No dialog is touched when the activity is gone or finishing.
			if (this.photoMultiCaptureActivity.get() == null || photoMultiCaptureActivity.get().isFinishing()) {
				return;
			}
			progressDialog.hideProgress();
		}

		protected void onPreExecute() {
			if (this.photoMultiCaptureActivity != null && this.photoMultiCaptureActivity.get() != null
					&& !this.photoMultiCaptureActivity.get().isFinishing()) {
				progressDialog.showProgress(this.photoMultiCaptureActivity.get(), "Processing Images...");
            }
        }

	    protected Boolean doInBackground(Object... args) {

			int from = (Integer) args[0];
	    	String[] photoPaths = (String[])args[1];

			// Each path is handled on its own. An image that cannot be decoded is skipped and no
			// name is recorded for it.
			for (String photo : photoPaths) {

				Bitmap bitMap = Utilities.decodeBitmapFromPath (photo);

				// skip photos that could not be decoded
				if (bitMap == null) {

					continue;

				}

				// The screen may have been closed and collected; the photos left are then not
				// processed.
				PhotoMultiCaptureActivity activity = photoMultiCaptureActivity.get();
				if (activity == null) {
					return false;
				}

				// A fresh id names the full image, its "thumb_" thumbnail and the recorded file
				// name. For an id "x1" and ".jpg" the name recorded is "x1.jpg".
				String nextId = Utilities.createUniqueIdentifier();
				int orientation;
                ExifInterface exif = null;
				String filename = nextId + activity.mField.getPhotoFileExt();

				try {
					exif = new ExifInterface(photo);
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				} catch (IOException e) {
					Utilities.logException(e);
					// An unreadable header sets orientation to 0, which is no larger than 1, so no
					// rotation is applied.
					orientation = 0;
				}

                // In EXIF, orientation 1 is normal and 0 undefined. Only larger values call for
                // rotating the bitmap.
                if (orientation > 1) {
					Utilities.logInfo("ExifInteface", "Rotation needed: image rotation = " + orientation);
					bitMap = Utilities.getRotatedBitmapImage(bitMap, orientation);
				}

                String mediaDirPath = GlobalState.getInstance().currentForm.mediaDirectory();

				// The full image uses the field's quality setting. The thumbnail is always written
				// as JPEG at quality 100.
				Utilities.saveImage(bitMap, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE, nextId, mediaDirPath, activity.mField.getPhotoQuality());
				Utilities.saveImageJPEG(bitMap, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, "thumb_" + nextId, mediaDirPath, 100);

				if (from == PICK_FROM_CAMERA) { // photo from the camera

                    // mark image with geo tag if it doesnt have one, and gps requirement is on.
				    if (activity.mField.getGpsRequired() && activity.permissionLocation()) {

				    	// When the camera photo already has a location, its EXIF is copied onto
				    	// the saved file. Otherwise the saved file is geotagged from a location
				    	// fix.
				    	if (exif != null && !Utilities.exifIsMissingLocation(exif)) { // Exif Header of photo has location.
                            try {
                                String pathString = mediaDirPath + "/" + nextId + activity.mField.getPhotoFileExt();

                                // do not try to update EXIF of the photo if the filetype is png
                                if (!".png".equalsIgnoreCase(activity.mField.getPhotoFileExt())) {
                                    // copy the exif
                                    ExifInterface destinationExif = new ExifInterface(pathString);
                                    Utilities.copyExif(destinationExif, exif, false);
                                    destinationExif.saveAttributes();
                                }
                            } catch (IOException e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, e.getMessage() + " on file: " + nextId + activity.mField.getPhotoFileExt());
                            }
                        } else { // exif header of photo does not have location.
                            // The dialog text changes because finding a location can take
                            // noticeably longer than saving.
                            publishProgress("Getting Location Information...");
                            // do not try to update EXIF of the photo if the filetype is png
                            if (!".png".equalsIgnoreCase(activity.mField.getPhotoFileExt())) {
                                String path = mediaDirPath + "/" + nextId + activity.mField.getPhotoFileExt();
                                Context appContext = activity.getApplicationContext();
                                boolean successful = Utilities.MarkGeoTagImage(path, appContext, exif); // EXIF is mark with location.
                                if (!successful) {
                                    // this indicates that there is no location info for this image, we should notify the user
                                    nolocation = true;
                                }
                            }
                        }
                    } else { // gps requirement is off, do not mark the photo with geo tag.
				        try {
							// do not try to update EXIF of the photo if the filetype is png
							if (exif != null && !".png".equalsIgnoreCase(activity.mField.getPhotoFileExt())) {
								// copy the exif
								ExifInterface destinationExif = new ExifInterface(mediaDirPath + "/" + nextId +
										activity.mField.getPhotoFileExt());
								// The third argument of copyExif is true only on this path, where
								// GPS is not required.
								Utilities.copyExif(destinationExif, exif, true);
								destinationExif.saveAttributes();
							}
						} catch (IOException e) {
							Utilities.logException(e);
							Utilities.logError(TAG, e.getMessage() + " on file: " + nextId + activity.mField.getPhotoFileExt());
						}
                    }
                } else {
                    try {

						// from photo library, and not a PNG.
                        if (from == PICK_FROM_FILE && !".png".equalsIgnoreCase(activity.mField.getPhotoFileExt())) {

							// copy the exif
							ExifInterface destinationExif = new ExifInterface(mediaDirPath + "/" + filename);
                            Utilities.copyExif(destinationExif, exif, false);
                            destinationExif.saveAttributes();
                        }
                    } catch (IOException error) {
                        Utilities.logException(error);
                        Utilities.logError(TAG, error.getMessage() + " on file: " + filename);
                    }
                }

                // Names are recorded on the activity taken for this photo. Camera originals are
                // deleted after copying, but library originals never are.
                if (activity != null) {
					if (activity.mCapturedFileNames == null) {
						activity.mCapturedFileNames = new ArrayList<>();
					}
					activity.mCapturedFileNames.add(filename);

					// Camera originals are temporary and are removed once the copy is saved.
					// Library originals belong to the user's gallery.
					if (from == PICK_FROM_CAMERA) {
						Utilities.deleteFile(photo);
					}

				}
			}
			// True even when every photo was skipped, so the caller then gets an empty array.
			return true;
		}

		/**
		 * A false result from doInBackground (the activity was gone) or a null name list blocks the
		 * result. If no photo could be decoded, an empty array is still returned.
		 */
		protected void onPostExecute(Boolean result) {
			// The dialog is hidden only for a live activity. A gone activity leaves nothing to
			// return.
			if (this.photoMultiCaptureActivity.get() != null && !photoMultiCaptureActivity.get().isFinishing()) {
				progressDialog.hideProgress();
			}
			if (this.photoMultiCaptureActivity.get() == null) {
				return;
			}

			if (photoMultiCaptureActivity.get().mCapturedFileNames != null && result) {

				// Copies the names into an array in order, because the "photos" extra is sent as a
				// String[].
				String photos[] = new String[photoMultiCaptureActivity.get().mCapturedFileNames.size()];
				for( int i=0;i<photos.length; i++) {
					photos[i] = photoMultiCaptureActivity.get().mCapturedFileNames.get(i);
				}

				// The activity's own launch intent is reused as the result, so the extras the
				// caller sent also travel back with the photos.
				photoMultiCaptureActivity.get().getIntent().putExtra("photos", photos);
				photoMultiCaptureActivity.get().getIntent().putExtra("nolocation", nolocation);
				photoMultiCaptureActivity.get().getIntent().putExtra("fieldKey", photoMultiCaptureActivity.get().mFieldKey);

				// The result code sent is FIELD_PHOTOPICKER_MULTI_REQUEST_CODE rather than
				// RESULT_OK, so callers must match on that value.
				photoMultiCaptureActivity.get().setResult(Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE, photoMultiCaptureActivity.get().getIntent());
				photoMultiCaptureActivity.get().finish();
			}
		}	   	
    }

	private boolean permissionLocation() {
		// Used both for pausing and resuming location and for deciding whether camera photos get
		// geotagged.
		return Utilities.permissionLocation(getApplicationContext());
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
