package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Turns one camera or library photo into a form photo: <noExt><ext> in the form's media directory
 * (upright, at most 1024, in the field's quality) and thumb_<noExt>.jpg, with EXIF copied and, when
 * the field needs it, a geotag. Run with (requestCode, resultCode, data): request 1 is the camera,
 * which wrote <noExt><ext> already; 2 and 3 are the library, whose data Uri is copied in.
 */
public class ImageResultProcessingTask extends AsyncTask<Object, String, String> {
    private static final String TAG = "ImageResultProcessingTa";
    static final int PICK_FROM_CAMERA = 1;
    static final int PICK_FROM_FILE_KITKAT = 3;

    private final WeakReference<Activity> activity;
    private final String captureFileNameNoExt;
    private final Field field;
    private final SharedProgressDialog progressDialog;
    private final ImageResultProcessingListener listener;
    private final Context appContext;

    public ImageResultProcessingTask(Activity activity, String captureFileNameNoExt, Field field,
                                     SharedProgressDialog progressDialog, ImageResultProcessingListener listener) {
        this.activity = new WeakReference<>(activity);
        this.captureFileNameNoExt = captureFileNameNoExt;
        this.field = field;
        this.progressDialog = progressDialog;
        this.listener = listener;
        this.appContext = activity.getApplicationContext();
    }

    /**
     * Starts the camera app on a new photo file of the field in the form's media directory, for
     * PICK_FROM_CAMERA; gives the file's name without extension, for the task.
     */
    static String pickFromCamera(Activity activity, Field field) {
        String captureFileNameNoExt = Utilities.createUniqueIdentifier();
        Utilities.startCamera(activity, new File(GlobalState.getInstance().currentForm.mediaDirectory(), captureFileNameNoExt + field.getPhotoFileExt()), PICK_FROM_CAMERA);
        return captureFileNameNoExt;
    }

    /**
     * Starts the document picker on images, for PICK_FROM_FILE_KITKAT; gives the name without
     * extension that the picked photo is to take, for the task.
     */
    static String pickFromLibrary(Activity activity) {
        String captureFileNameNoExt = Utilities.createUniqueIdentifier();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, PICK_FROM_FILE_KITKAT);
        return captureFileNameNoExt;
    }

    @Override
    protected void onPreExecute() {
        if (activity.get() != null && !activity.get().isFinishing()) {
            progressDialog.showProgress(activity.get(), "Processing Photo...");
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        progressDialog.updateProgressMessage(progress[0]);
    }

    @Override
    protected String doInBackground(Object... params) {
        int requestCode = (Integer) params[0];
        Intent data = (Intent) params[2];
        String ext = field.getPhotoFileExt();
        String mediaDir = GlobalState.getInstance().currentForm.mediaDirectory();
        String fileName = captureFileNameNoExt + ext;
        String path = mediaDir + "/" + fileName;
        boolean fromCamera = requestCode == PICK_FROM_CAMERA;
        File source = new File(path);
        try {
            if (!fromCamera) {
                // the library photo is copied aside first, so its own EXIF can be read
                Uri uri = (data != null) ? data.getData() : null;
                if (uri == null) {
                    Utilities.logError(TAG, "no photo in the library result");
                    return null;
                }
                source = new File(Utilities.getInternalCacheDirectory(), "pick_" + fileName);
                InputStream in = appContext.getContentResolver().openInputStream(uri);
                if (in == null) {
                    return null;
                }
                Utilities.copyFile(in, source);
            }
            Bitmap bitmap = Utilities.decodeBitmapFromPath(source.getPath());
            if (bitmap == null) {
                Utilities.logError(TAG, "photo could not be read: " + source.getPath());
                return null;
            }
            ExifInterface exif = new ExifInterface(source.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            if (orientation > 1) {
                bitmap = Utilities.getRotatedBitmapImage(bitmap, orientation);
            }
            Utilities.saveImage(bitmap, 1024, captureFileNameNoExt, mediaDir, field.getPhotoQuality());
            Utilities.saveImageJPEG(bitmap, 300, "thumb_" + captureFileNameNoExt, mediaDir, 100);

            // PNG files carry no EXIF
            if (!".png".equalsIgnoreCase(ext)) {
                boolean geotag = fromCamera && field.getGpsRequired() && Utilities.permissionLocation(appContext);
                if (geotag && Utilities.exifIsMissingLocation(exif)) {
                    publishProgress("Getting Location Information...");
                    Utilities.MarkGeoTagImage(path, appContext, exif);
                } else {
                    // location tags are dropped from camera photos that need no geotag
                    ExifInterface destination = new ExifInterface(path);
                    Utilities.copyExif(destination, exif, fromCamera && !geotag);
                    destination.saveAttributes();
                }
            }
            return fileName;
        } catch (IOException ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, ex.getMessage() + " on file: " + fileName);
            return null;
        } finally {
            if (!fromCamera) {
                source.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(String photoFileName) {
        Activity host = activity.get();
        if (host == null || host.isFinishing()) {
            return;
        }
        progressDialog.hideProgress();
        if (photoFileName != null) {
            listener.onImageResultProcessingTaskDone(photoFileName);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setTitle("Invalid Photo File");
        builder.setMessage("Error processing the photo file.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, which) -> {
            host.setResult(Activity.RESULT_CANCELED);
            host.finish();
        });
        builder.show();
    }
}
