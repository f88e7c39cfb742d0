/*
 * Shows a multi-photo field as a label and a photo count, with one button that starts
 * PhotoMultiCaptureActivity to add photos and another that starts PhotoMultiListingActivity to
 * edit them. Both activities are started for a result on the hosting Activity and get the field
 * key and the parent field key, so the count reflects new photos only when render() is called
 * again with the updated field. The field value is read as an ArrayList whose size is the count.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.PhotoMultiCaptureActivity;
import com.sydadex.fastfield.PhotoMultiListingActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Class Description:
 * Photo field type, for collecting multiple photos.
 * <p>
 * The photo field class renders and manages these field types.
 * <p>
 * Class Inheritance:
 * LinearLayout -> Class()
 */
public class PhotoMultiPicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {
	private Context mContext;
	private Field mField;
	/**
	 * Key of the enclosing field, passed on to both photo activities.
	 */
	private String mParentFieldKey;
	private TextView mName;
	private TextView mPhotoCount;
	private ImageButton mPhotoAdd;
	private ImageButton mPhotoEdit;

	/**
	 * Builds an empty layout: no views are inflated and no field is attached.
	 */
	public PhotoMultiPicker(Context context) {
		super(context);
	}

	public PhotoMultiPicker(Context context, Field field, String parentKey) {
		super(context);
		mContext = context;
		mField = field;
		mParentFieldKey = parentKey;
		initialize();
		render(mField);
	}

	/**
	 * Initially load the field view layout, and establish references to the UI components for later
	 * manipulation.
	 */
	private void initialize() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.field_photo_multi_picker, this);

		mName = this.findViewById(R.id.txt_photo_multipicker_name);

		mPhotoCount = this.findViewById(R.id.photoCount);
		mPhotoCount.setFocusable(true);

		mPhotoAdd = this.findViewById(R.id.photoAdd);
		mPhotoAdd.setFocusable(true);
		// When camera permission is missing, the tap only requests it with request code 0 and does
		// not open the capture activity; the user has to tap again after granting.
		mPhotoAdd.setOnClickListener(view -> {
			//region Permissions
			if (!Utilities.permissionCamera(mContext)) {
				ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 0);
			} else {
//region Set up the Multi Picker Activity, and start it for result.
				Bundle fields = new Bundle();
				fields.putString("fieldKey", mField.getFieldKey());
				fields.putString("parentFieldKey", mParentFieldKey);

				Intent captureIntent = new Intent(mContext, PhotoMultiCaptureActivity.class);
				captureIntent.putExtras(fields);
				((Activity) mContext).startActivityForResult(captureIntent, Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE.intValue());
//endregion
			}
			//endregion
		});

		mPhotoEdit = this.findViewById(R.id.photoEdit);
		mPhotoEdit.setFocusable(true);
		mPhotoEdit.setOnClickListener(view -> {
			// Editing opens only when the value is a non-empty list; a null value or a list of
			// size 0 does nothing.
			if (mField.getValue() != null) {
				ArrayList photos;
				photos = (ArrayList) mField.getValue();

				if (photos != null && photos.size() > 0) {
					Bundle fields = new Bundle();
					fields.putString("fieldKey", mField.getFieldKey());
					fields.putString("parentFieldKey", mParentFieldKey);

					Intent editIntent = new Intent(mContext, PhotoMultiListingActivity.class);
					editIntent.putExtras(fields);
					((Activity) mContext).startActivityForResult(editIntent, Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE.intValue());
				}
			}
		});
	}

	@Override
	public void render(Field field) {
		mField = field;

		String fieldName = field.getFieldName();
		// An empty field name leaves the label text as it was.
		if (fieldName.length() > 0) {
			if (mField.getRequired()) {
				mName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldName));
			} else {
				mName.setText(fieldName);
			}
		}

		if (!Utilities.stringIsBlank(mField.getBgColor())) {
			setBackgroundColor(Color.parseColor(mField.getBgColor()));
		} else {
			setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
		}

		// The count's colour is split across two methods: a set font colour is applied here, while
		// a blank one is replaced by the dark orange in setDisplayValue().
		if (!Utilities.stringIsBlank(mField.getFontColor())) {
			mName.setTextColor(Color.parseColor(mField.getFontColor()));
			mPhotoCount.setTextColor(Color.parseColor(mField.getFontColor()));
		} else {
			mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
		}

		setDisplayValue();
	}

	/**
	 * Get the count of photos for this field, and display it to the user.
	 */
	private void setDisplayValue() {
		// Icon tints are reapplied on every render.
		mPhotoAdd.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
		mPhotoEdit.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

		if (Utilities.stringIsBlank(mField.getFontColor())) {
			mPhotoCount.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
		}

		// The count is the list size, for example a list of 3 photos shows "3"; a null value shows
		// "0".
		if (mField.getValue() != null) {
			ArrayList photos;
			photos = (ArrayList) mField.getValue();
			mPhotoCount.setText(String.valueOf(photos.size()));
		} else {
			mPhotoCount.setText("0");
		}

		// Nothing here makes the label visible again, so once hidden it stays hidden for later
		// renders.
		if (mField.getLabelHidden()) {
			mName.setVisibility(View.GONE);
		}
	}

	/**
	 * The count view is not included, so only the label and the two buttons change state.
	 */
	@Override
	public void setEnabled(Boolean enabled) {
		mPhotoAdd.setEnabled(enabled);
		mPhotoEdit.setEnabled(enabled);
		mName.setEnabled(enabled);
	}

	@Override
	public void clearValue() {

	}
}
