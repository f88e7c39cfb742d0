/*
 * Takes one photo with the camera and decodes a barcode from it on a background thread. onCreate
 * starts the camera; onActivityResult passes the cache file and any bitmap from the result to
 * DecodeBarcodeTask. The task prefers the file, down-samples it, deletes it and runs the decoder.
 * onBarcodeDecoded then either finishes with the text or offers a retry, which starts the same
 * cycle again. The launching intent carries the result back, so the caller's own extras return
 * with it.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a barcode: the device camera takes a picture (ACTION_IMAGE_CAPTURE into a cache file, or
 * the picture in the "data" extra) and ZXing reads the code from it. Returns FIELD_BARCODE_CODE
 * with fieldKey and fieldValueString, or RESULT_CANCELED.
 */
public class BarCodeScanActivity extends AppCompatActivity {
    private static final String TAG = "BarCodeScanActivity";
    private static final int TAKE_PICTURE = 1;
    /**
     * Longest side, in pixels, that a picture read from the file may keep after down-sampling.
     */
    private static final int MAX_SCAN_SIZE = 2048;
    private static final String SCAN_FILE_NAME = "barcode_scan.jpg";

    /**
     * One process-wide dialog, shown in onPreExecute and hidden in onPostExecute.
     */
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Barcode Scan");
        }
        // after a recreation the camera result is still on its way
        if (savedInstanceState == null) {
            takePicture();
        }
    }

    private File scanFile() {
        return new File(Utilities.getInternalCacheDirectory(), SCAN_FILE_NAME);
    }

    private void takePicture() {
        File file = scanFile();
        // The old file must go, because doInBackground treats an existing file as the camera's new
        // picture; a file left from an earlier scan would be read again.
        file.delete();
        Utilities.startCamera(this, file, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PICTURE) {
            return;
        }
        if (resultCode != RESULT_OK) {
            cancel();
            return;
        }
        // This bitmap is only a fallback, used when the file is missing or cannot be decoded.
        Bitmap picture = (data != null) ? data.getParcelableExtra("data") : null;
        new DecodeBarcodeTask(this).execute(scanFile(), picture);
    }

    private void cancel() {
        // The launching intent is returned, so its extras go back to the caller unchanged.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    private void onBarcodeDecoded(String value) {
        if (value != null) {
            // Added to the launching intent so that its extras, such as the field key, return
            // together with the value.
            getIntent().putExtra("fieldValueString", value);
            setResult(Constants.FIELD_BARCODE_CODE, getIntent());
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Barcode Found");
        builder.setMessage("No barcode could be read from the picture. Please try again.");
        // Not cancelable, so the user must choose RETRY, which deletes the file and reopens the
        // camera, or CANCEL.
        builder.setCancelable(false);
        builder.setPositiveButton("RETRY", (dialog, which) -> takePicture());
        builder.setNegativeButton("CANCEL", (dialog, which) -> cancel());
        builder.show();
    }

    /**
     * The text of the barcode in the picture, or null when none is found.
     */
    private static String decodeBarcode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, filled row by row with stride width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes the reader search longer for a code.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // ZXing reports no code, a bad checksum or a format error as a ReaderException, and
            // each of these gives null.
            return new MultiFormatReader().decode(binaryBitmap, hints).getText();
        } catch (ReaderException ex) {
            Utilities.logInfo(TAG, "no barcode found: " + ex);
            return null;
        }
    }

    /**
     * Reads the picture file (down-sampled), or the picture from the result, and decodes it.
     */
    private static class DecodeBarcodeTask extends AsyncTask<Object, String, String> {
        /**
         * A weak reference does not keep a finished activity alive; each callback checks get()
         * before using it.
         */
        private final WeakReference<BarCodeScanActivity> activity;

        DecodeBarcodeTask(BarCodeScanActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            if (activity.get() != null && !activity.get().isFinishing()) {
                activity.get().progressDialog.showProgress(activity.get(), "Reading Barcode...");
            }
        }

        @Override
        protected String doInBackground(Object... params) {
            File file = (File) params[0];
            Bitmap bitmap = (Bitmap) params[1];
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                options.inSampleSize = 1;
                // The sample size doubles until the longest side fits: 4032x3024 gives 4032 >
                // 2048, so 2; 2016 ≤ 2048 stops, decoding about 2016x1512.
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SCAN_SIZE) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                Bitmap fromFile = BitmapFactory.decodeFile(file.getPath(), options);
                // If the file cannot be decoded, the bitmap from the result is kept.
                if (fromFile != null) {
                    bitmap = fromFile;
                }
                // The file is deleted once read, whether or not it decoded.
                file.delete();
            }
            if (bitmap == null) {
                Utilities.logError(TAG, "no picture to scan");
                return null;
            }
            return decodeBarcode(bitmap);
        }

        @Override
        protected void onPostExecute(String value) {
            // A result arriving after the activity is gone or finishing is dropped.
            if (activity.get() == null || activity.get().isFinishing()) {
                return;
            }
            activity.get().progressDialog.hideProgress();
            activity.get().onBarcodeDecoded(value);
        }
    }
}
