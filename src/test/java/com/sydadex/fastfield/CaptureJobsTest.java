package com.sydadex.fastfield;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The capture jobs C1-C10: sign in, open the sample form 1001 from All Forms, tap the field's
 * view, work the capture screen and hand its result back to the form.
 */
public class CaptureJobsTest extends AppTestSupport {

    /** Signs in as ann, opens All Forms, starts form 1001 and gives its FormActivity. */
    static FormActivity openForm() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        LibraryListActivity main = signIn("ann", "secret");
        ListFragment menu = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.library_list);
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((LibraryMenuItem) list.getAdapter().getItem(i)).id == 2) {
                list.performItemClick(null, i, i);
            }
        }
        LibraryDetailActivity detail = started(main, LibraryDetailActivity.class);
        ListFragment forms = (ListFragment) detail.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        waitFor(() -> forms.getListAdapter() != null && forms.getListAdapter().getCount() > 0);
        forms.getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        return started(detail, FormActivity.class);
    }

    /** The view of a field on the form. */
    static <T extends View> T fieldView(FormActivity form, String key) {
        return (T) form.mFormFieldViews.get(key);
    }

    /** Taps the launcher of a field's view and builds the screen it starts for a result. */
    static <T extends Activity> ActivityController<T> tap(FormActivity form, String key, int launcher, Class<T> type) {
        fieldView(form, key).findViewById(launcher).performClick();
        Intent next = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Hands the result of a finished screen back to the one that started it. */
    static void giveBack(Activity host, Activity done) {
        ShadowLooper.idleMainLooper();
        assertTrue(done.isFinishing());
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        waitFor(() -> false);
    }

    /** Picks an entry of the source dialog (0 camera, 1 library). */
    static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /** The camera app: writes a photo where the screen asked and answers OK. */
    static void takePhoto(Activity screen) throws Exception {
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = screen.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** A photo in the device's library, as the document picker hands it back. */
    static Intent libraryPhoto(Activity screen) throws Exception {
        File file = new File(screen.getCacheDir(), "library.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    /** The annotation screen the given one started, laid out. */
    static DrawingActivity drawing(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()
                .equals(DrawingActivity.class.getName()));
        return Robolectric.buildActivity(DrawingActivity.class, shadowOf(from).peekNextStartedActivityForResult().intent)
                .setup().visible().get();
    }

    /** A finger stroke on the drawing view. */
    static void stroke(DrawingActivity drawing, float x0, float y0, float x1, float y1) {
        View view = drawing.findViewById(R.id.draw_view);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static Object value(String key) {
        return GlobalState.getInstance().currentForm.getField(key).getValue();
    }

    static File media(String name) {
        return new File(GlobalState.getInstance().currentForm.mediaDirectory(), name);
    }

    static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
    }

    /** What the microphone wrote for the recording just made. */
    static File recorded(ActivityController<AudioCaptureViewActivity> audio) throws Exception {
        Bundle state = new Bundle();
        audio.saveInstanceState(state);
        File file = media(state.getString("fieldValueString"));
        write(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        return file;
    }

    @Test
    public void c1AudioRecordPlayDelete() throws Exception {
        FormActivity form = openForm();
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ActivityController<AudioCaptureViewActivity> c = tap(form, "audio", R.id.audioPicker, AudioCaptureViewActivity.class);
        AudioCaptureViewActivity audio = c.get();
        audio.findViewById(R.id.recordButton).performClick();
        audio.findViewById(R.id.stopButton).performClick();
        File first = recorded(c);
        audio.findViewById(R.id.playButton).performClick();
        assertTrue(audio.findViewById(R.id.stopButton).isEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // playback ran to its end
        assertFalse(audio.findViewById(R.id.stopButton).isEnabled());
        audio.findViewById(R.id.deleteButton).performClick();
        assertFalse(first.exists());
        // a new recording after the delete
        audio.findViewById(R.id.recordButton).performClick();
        audio.findViewById(R.id.stopButton).performClick();
        File second = recorded(c);
        shadowOf(audio).clickMenuItem(android.R.id.home);
        giveBack(form, audio);
        assertEquals(second.getName(), value("audio"));
        assertTrue(second.exists());
    }

    @Test
    public void c2VideoCapturePlayDelete() throws Exception {
        FormActivity form = openForm();
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        VideoCaptureViewActivity video = tap(form, "video", R.id.videoPicker, VideoCaptureViewActivity.class).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // the camera app writes the clip where it was asked to
        Intent camera = shadowOf(video).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = video.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{1, 2, 3});
        }
        String name = output.getLastPathSegment();
        String path = media(name).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        shadowOf(video).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(video::isFinishing);
        giveBack(form, video);
        assertEquals(name, value("video"));
        assertTrue(media(name).exists() && media("thumb_" + name + ".jpg").exists());
        ImageButton launcher = fieldView(form, "video").findViewById(R.id.videoPicker);
        assertTrue(launcher.getDrawable() instanceof BitmapDrawable);

        VideoCaptureViewActivity again = tap(form, "video", R.id.videoPicker, VideoCaptureViewActivity.class).get();
        again.findViewById(R.id.imgVideoCaptured).performClick();
        VideoViewerActivity viewer = started(again, VideoViewerActivity.class);
        assertEquals(path, shadowOf((VideoView) viewer.findViewById(R.id.video_viewer)).getVideoPath());
        shadowOf(again).clickMenuItem(R.id.item_video_capture_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        giveBack(form, again);
        assertNull(value("video"));
    }

    @Test
    public void c3PhotoCameraAnnotateViewOnlyZoom() throws Exception {
        FormActivity form = openForm();
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PhotoSingleCaptureActivity single = tap(form, "fail_photo", R.id.photoPicker, PhotoSingleCaptureActivity.class).get();
        choose(0);
        takePhoto(single);
        DrawingActivity drawing = drawing(single);
        stroke(drawing, 10, 10, 60, 40);
        shadowOf(drawing).clickMenuItem(R.id.menu_drawing_action_done);
        waitFor(drawing::isFinishing);
        giveBack(single, drawing);
        giveBack(form, single);
        String name = (String) value("fail_photo");
        String stem = name.replace(".jpg", "");
        assertTrue(media(name).exists() && media("thumb_" + stem + ".jpg").exists() && media("overlay_" + stem + ".png").exists());

        // a photo field without annotation, from the library
        PhotoCaptureViewOnlyActivity viewOnly = tap(form, "site_photo", R.id.photoPicker, PhotoCaptureViewOnlyActivity.class).get();
        choose(1);
        Intent pick = shadowOf(viewOnly).getNextStartedActivityForResult().intent;
        shadowOf(viewOnly).receiveResult(pick, Activity.RESULT_OK, libraryPhoto(viewOnly));
        ImageView shown = viewOnly.findViewById(R.id.photo_view_only_image);
        waitFor(() -> shown.getDrawable() != null);
        shadowOf(viewOnly).clickMenuItem(R.id.menu_photo_view_only_done);
        giveBack(form, viewOnly);
        assertTrue(media((String) value("site_photo")).exists());

        // the inline photo, downloaded from the server, opens zoomed
        waitFor(() -> value("logo") != null);
        fieldView(form, "logo").findViewById(R.id.photoStatic).performClick();
        PhotoZoomActivity zoom = started(form, PhotoZoomActivity.class);
        assertNotNull(((ImageView) zoom.findViewById(R.id.photo_zoom_image)).getDrawable());
    }

    /** The device's media store, holding one photo. */
    public static class DeviceMedia extends ContentProvider {
        static String photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
            cursor.addRow(new Object[]{photo, 1});
            return cursor;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void c4PhotosCameraGalleryListingNotes() throws Exception {
        FormActivity form = openForm();
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the in-app camera takes one photo
        PhotoMultiCaptureActivity multi = tap(form, "fail_photos", R.id.photoAdd, PhotoMultiCaptureActivity.class).get();
        choose(0);
        Intent toCamera = shadowOf(multi).getNextStartedActivityForResult().intent;
        CameraCaptureActivity camera = Robolectric.buildActivity(CameraCaptureActivity.class, toCamera).setup().get();
        takePhoto(camera);
        camera.findViewById(R.id.camera_capture_done).performClick();
        shadowOf(multi).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        waitFor(multi::isFinishing);
        giveBack(form, multi);

        // and one from the gallery
        DeviceMedia.photo = libraryPhoto(form).getData().getPath();
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        PhotoMultiCaptureActivity multi2 = tap(form, "fail_photos", R.id.photoAdd, PhotoMultiCaptureActivity.class).get();
        choose(1);
        Intent toGallery = shadowOf(multi2).getNextStartedActivityForResult().intent;
        PhotoGalleryPickerActivity gallery = Robolectric.buildActivity(PhotoGalleryPickerActivity.class, toGallery).setup().get();
        GridView grid = gallery.findViewById(R.id.gridGallery);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        gallery.findViewById(R.id.btnGalleryOk).performClick();
        shadowOf(multi2).receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        waitFor(multi2::isFinishing);
        giveBack(form, multi2);
        ArrayList<MultiPhoto> photos = (ArrayList<MultiPhoto>) value("fail_photos");
        assertEquals(2, photos.size());
        assertTrue(media(photos.get(0).getPhoto()).exists() && media(photos.get(1).getPhoto()).exists());

        // notes on the second photo, from the listing
        PhotoMultiListingActivity listing = tap(form, "fail_photos", R.id.photoEdit, PhotoMultiListingActivity.class).get();
        ((ListView) listing.findViewById(R.id.photo_listing_list)).performItemClick(null, 1, 1);
        DrawingActivity drawing = drawing(listing);
        shadowOf(drawing).clickMenuItem(R.id.menu_drawing_options_notes);
        ShadowLooper.idleMainLooper();
        DialogFragment notes = (DialogFragment) drawing.getSupportFragmentManager().findFragmentByTag("notesDialog");
        ((EditText) notes.getDialog().findViewById(R.id.drawing_notes_text)).setText("Rust on the valve");
        notes.getDialog().findViewById(R.id.drawing_notes_done).performClick();
        shadowOf(drawing).clickMenuItem(R.id.menu_drawing_action_done);
        waitFor(drawing::isFinishing);
        giveBack(listing, drawing);
        shadowOf(listing).clickMenuItem(android.R.id.home);
        giveBack(form, listing);
        assertEquals("Rust on the valve", ((ArrayList<MultiPhoto>) value("fail_photos")).get(1).getComment());
    }
}
