/*
 * Captures or shows the signature for one form field. An empty field shows a gesture pad; a field
 * with a value shows its saved image in an ImageView. The options menu offers Done for a new
 * signature and Delete for an existing one. Both return RESULT_OK with "fieldKey": Done adds
 * "fieldValueString" naming a new JPEG written to the form's media directory, while Delete leaves
 * it out. A stroke in progress survives recreation through the saved-state bundle.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

public class SignatureCaptureViewActivity extends AppCompatActivity {


	private String mFieldKey;

	private GestureOverlayView mSignaturePad;
	private Field mField;

	/**
	 * Bundle key under which the pad's current gesture is saved and restored.
	 */
	private final static String GESTURE = "signatureGesture";

	@Override

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature_capture_view);

		// With no current form, the helper may finish the activity; returning avoids resolving the
		// field against a null form.
		if (GlobalState.getInstance().currentForm == null) {
			LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
			if (isFinishing())
				return;
		}

		Bundle b = getIntent().getExtras();
		String parentFieldKey = null;

		if(b != null) {
			mFieldKey = b.getString("fieldKey");
			parentFieldKey = b.getString("parentFieldKey");
		}

		// Checked again because the helper may leave the form null without finishing.
		if(GlobalState.getInstance().currentForm != null) {
			if (parentFieldKey != null)
				mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
			else
				mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
		}

		ActionBar actionBar = getSupportActionBar();

		mSignaturePad = findViewById(R.id.signaturePad);
		ImageView image = findViewById(R.id.imgSignatureCaptured);

		// A mode is chosen only when both the action bar and the field are present; otherwise both
		// views keep their layout visibility.
		if (actionBar != null && mField != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (mField.getValue() == null) {
				actionBar.setTitle("Sign Below");
				image.setVisibility(View.GONE);
				mSignaturePad.setVisibility(View.VISIBLE);
			} else {
				actionBar.setTitle("Signature Viewer");
				mSignaturePad.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				// The field value is treated as a file name inside the form's media directory.
				String photoFileName = String.valueOf(mField.getValue());
				Bitmap bitmap = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), photoFileName);
				image.setImageBitmap(bitmap);
			}
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		GlobalState gs = GlobalState.getInstance();

		if (gs.currentForm != null) {
			// Just save the currentFormInstanceId
			// so we know which form to load onCreate
			outState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
		}

		// Only a gesture that has been drawn is saved.
		if(mSignaturePad.getGesture() != null){
			outState.putParcelable(GESTURE, mSignaturePad.getGesture());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Gesture gesture = savedInstanceState.getParcelable(GESTURE);

		if(gesture != null) {
			// The restored gesture is applied through the pad's message queue with post, not
			// directly within this callback.
			mSignaturePad.post(() -> mSignaturePad.setGesture(gesture));
		}
	}

	/**
	 * Deleting only returns the field key without a value to the caller; no file is removed here.
	 */
	private void deleteSignature() {

		Utilities.logInfo("SignatureCaptureViewActivity", "deletePhoto");

		AlertDialog.Builder cameraPhotoDeleteAlertBuilder = new AlertDialog.Builder(this);
		cameraPhotoDeleteAlertBuilder.setTitle("Signature Delete");
		cameraPhotoDeleteAlertBuilder.setMessage("Are you sure you want to delete the selected signature?");
		cameraPhotoDeleteAlertBuilder.setNegativeButton("CANCEL", null);

		cameraPhotoDeleteAlertBuilder.setPositiveButton("DELETE", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,	int id)
			{
				//Return the field without a value
				Intent resultIntent = new Intent();
				resultIntent.putExtra("fieldKey", mFieldKey);
				resultIntent.removeExtra("fieldValueString");
				setResult(RESULT_OK, resultIntent);

				finish();
			}
		});

		cameraPhotoDeleteAlertBuilder.show();
	}

	/**
	 * Renders the pad's drawing cache to a bitmap and writes a full-size JPEG at quality 100 plus
	 * a "thumb_" copy at quality 80. It returns the name with ".jpg" appended. On an exception the
	 * error is logged and the activity stays open.
	 */
	private void saveSignature() {
		try
		{
			mSignaturePad.setDrawingCacheEnabled(true);
			mSignaturePad.buildDrawingCache(true);
			String newImageNameNoExt = Utilities.createUniqueIdentifier();

			// The copy is taken before destroyDrawingCache releases the cached bitmap.
			Bitmap createdBitmap = Bitmap.createBitmap(mSignaturePad.getDrawingCache());

			mSignaturePad.destroyDrawingCache();

			if (createdBitmap != null) {

				//Save full size image
				Utilities.saveImageJPEG(createdBitmap,
						createdBitmap.getWidth(),
						createdBitmap.getHeight(),
						newImageNameNoExt,
						GlobalState.getInstance().currentForm.mediaDirectory(),
						100);

				//Create thumb
				Utilities.saveImageJPEG(createdBitmap,
						Constants.IMAGE_THUMBNAIL_SAVE_SIZE,
						"thumb_" + newImageNameNoExt,
						GlobalState.getInstance().currentForm.mediaDirectory(),
						80);

				// Return the new signature file name to the caller
				Intent resultIntent = new Intent();
				resultIntent.putExtra("fieldKey", mFieldKey);
				resultIntent.putExtra("fieldValueString", newImageNameNoExt + ".jpg");
				setResult(RESULT_OK, resultIntent);

				finish();
			}
		}
		catch (Exception ex)
		{
			Utilities.logException(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Up navigation finishes without calling setResult, so the caller receives the default
		// cancelled result.
		if(id == android.R.id.home)
		{
			finish();
			return true;
		}

		else if(id == R.id.menu_signature_action_done)
		{
			saveSignature();
		}

		else if(id == R.id.menu_signature_action_delete)
		{
			deleteSignature();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// A new signature hides Delete. An existing signature, or a field that could not be
		// resolved, hides Done.
		if(mField != null && mField.getValue() == null)
		{
			menu.findItem(R.id.menu_signature_action_delete).setVisible(false);
		}
		else
		{
			//Existing signature: no done menu option
			menu.findItem(R.id.menu_signature_action_done).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.signature_capture_view, menu);
		return true;
	}
}
