/*
 * Lets the user browse the device's MediaStore images in a grid and returns the chosen file paths
 * to the calling activity as a "photos" string array. onCreate reads the "multiple" extra, sets up
 * the shared Universal Image Loader, and then builds the grid. In single mode a tap returns one
 * path at once. In multiple mode taps toggle selection in the adapter, and the Ok button returns
 * every selected path. The image query leaves out files under the current form's media area, so
 * the form's own photos are not offered again.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.adapters.CustomGallery;
import com.sydadex.fastfield.adapters.GalleryAdapter;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PhotoGalleryPickerActivity extends AppCompatActivity {

	private ImageView imgNoMedia;
	private GalleryAdapter adapter;
	private ImageLoader imageLoader;
	/**
	 * Set from the "multiple" extra. It decides whether the grid toggles selections and shows the
	 * bottom Ok bar, or returns on the first tap.
	 */
	private Boolean mMultiple = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_gallery_picker);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Photo Gallery Capture");
		}
		
		// handleActivityNullFormState may finish the activity. Returning then keeps init from
		// running, because getGalleryPhotos reads currentForm.
		if (GlobalState.getInstance().currentForm == null) {
			LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
			if (this.isFinishing()) {
				return;
			}
		}

        Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
            mMultiple = bundle.getBoolean("multiple");
        }

		// The image loader must be set up before init, because the adapter and the scroll listener
		// are both built around the imageLoader field.
		initImageLoader();
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		GlobalState gs = GlobalState.getInstance();
		if( gs.currentForm != null ) {
			// Stores the form's submission id in the saved bundle, which onCreate hands to
			// handleActivityNullFormState when the global form is missing after recreation.
			outState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
		}
		super.onSaveInstanceState(outState);
	}

	private void initImageLoader() {
		try {
			String internalCacheDirPath = Utilities.getInternalCacheDirectory();
			String forceCacheDir = internalCacheDirPath + "/.temp_tmp";

			(new File(forceCacheDir)).mkdirs();
			File cacheDir = StorageUtils.getOwnCacheDirectory(getBaseContext(), forceCacheDir);

			// Thumbnails are cached on disc, scaled exactly to their target size and decoded as
			// RGB_565, which uses 2 bytes per pixel instead of 4.
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
					getBaseContext())
					.defaultDisplayImageOptions(defaultOptions)
					.discCache(new UnlimitedDiscCache(cacheDir))
                    .memoryCache(new WeakMemoryCache());

			ImageLoaderConfiguration config = builder.build();
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);
		} catch(Exception e) {
			// A failure is only logged, so init still runs with whatever imageLoader then holds.
			Utilities.logException(e);
		}
	}

	private void init() {
		GridView gridGallery = findViewById(R.id.gridGallery);
		gridGallery.setFastScrollEnabled(true);
		adapter = new GalleryAdapter(getApplicationContext(), imageLoader);
        // The two true flags pause image loading while the grid scrolls and while it flings.
        gridGallery.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				true, true));
        
        if(mMultiple){
			findViewById(R.id.layoutPhotoGalleryBottomContainer).setVisibility(View.VISIBLE);
            gridGallery.setOnItemClickListener(mItemMulClickListener);
            adapter.setMultiplePick(true);
		}
        else {
			findViewById(R.id.layoutPhotoGalleryBottomContainer).setVisibility(View.GONE);
            gridGallery.setOnItemClickListener(mItemSingleClickListener);
            adapter.setMultiplePick(false);
		}

		gridGallery.setAdapter(adapter);
		imgNoMedia = findViewById(R.id.imgNoMedia);
		Button okButton = findViewById(R.id.btnGalleryOk);
		okButton.setOnClickListener(mOkClickListener);

		// The photos are added first, so the empty-state image reflects the loaded list.
		adapter.addAll(getGalleryPhotos());
		checkImageStatus();
	}

	private void checkImageStatus() {
		if (adapter.isEmpty()) {
			imgNoMedia.setVisibility(View.VISIBLE);
		} else {
			imgNoMedia.setVisibility(View.GONE);
		}
	}
	
	private View.OnClickListener mOkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ArrayList<CustomGallery> selected = adapter.getSelected();
			int selectedAmount = selected.size();

			String photos[] = new String[selectedAmount];

			for (int i = 0; i < selectedAmount; i++) {
				photos[i] = selected.get(i).sdcardPath;
			}

			// With nothing selected the result is still RESULT_OK but carries no data.
			// PhotoMultiCaptureActivity treats null data as "finish without photos".
			Intent data = selectedAmount == 0 ? null : new Intent().putExtra("photos", photos);
			setResult(RESULT_OK, data);
			finish();
		}
	};

	private AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// In multiple mode a tap only flips that cell's selection. The paths are collected
			// later by the Ok button from adapter.getSelected().
			adapter.changeSelection(v, position);
		}
	};

	private AdapterView.OnItemClickListener mItemSingleClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// Single mode returns a one-element array under the same "photos" key, so callers read
			// both modes alike.
			String photo[] = new String[1];
			photo[0] = adapter.getItem(position).sdcardPath;

			Intent data = new Intent().putExtra("photos", photo);
			setResult(RESULT_OK, data);
			finish();
		}
	};

	private ArrayList<CustomGallery> getGalleryPhotos() {
		ArrayList<CustomGallery> galleryList = new ArrayList<>();
		try {
			String pathExcluding="";
			String mediaDirectory = GlobalState.getInstance().currentForm.mediaDirectory();
			if( mediaDirectory != null ) {
				// Keeps the text up to the last slash and appends the LIKE wildcard. For
				// "/a/forms/f1/media" this gives "/a/forms/f1%", which excludes every path
				// starting with the media directory's parent.
				pathExcluding = mediaDirectory.substring(0, mediaDirectory.lastIndexOf("/")) + "%";
			}

			String[] selectionArgs = new String[]{pathExcluding};
			// Rows come back in ascending _ID order. The reverse at the end turns this into
			// descending _ID.
			String orderBy = MediaStore.Images.Media._ID;
			final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			Cursor imagecursor = null;
			try {
				// exclude the form's own media from the gallery
				if(mediaDirectory!=null && mediaDirectory.trim().length()>0) {
					imagecursor = getContentResolver()
							.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
									MediaStore.Images.Media.DATA + " not like ? ", selectionArgs,
									orderBy);
				}
				else{
					imagecursor = getContentResolver()
							.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
									orderBy);
				}
				// A null cursor or zero rows leaves galleryList empty, so the grid shows the
				// no-media image.
				if (imagecursor != null && imagecursor.getCount() > 0) {
					while (imagecursor.moveToNext()) {
						CustomGallery item = new CustomGallery();

						// Only the DATA column, the file path, is kept. The projected _ID serves
						// only for ordering.
						String sdcardPath = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATA));
						item.sdcardPath = sdcardPath;
						galleryList.add(item);
					}
				}
			} catch(Exception e) {
				Utilities.logException(e);
				Utilities.logError("PhotoGalleryPickerActivity", "getGalleryPhotos : " + e.getMessage());
			}
			finally {
				// make sure cursor is closed
				if (imagecursor != null) {
					imagecursor.close();
				}
			}
		}
		catch(Exception e){
			// Any failure outside the cursor block, such as reading currentForm, is only logged.
			// The list gathered so far is still returned.
			Utilities.logException(e);
		}
		// show newest images at beginning of list
		Collections.reverse(galleryList);
		return galleryList;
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
