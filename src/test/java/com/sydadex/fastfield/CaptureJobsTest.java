/*
 * Drives each capture screen of the app end to end under Robolectric. A test taps a field's
 * launcher on the opened form, builds the started screen from the intent it was given, and plays
 * the outside party itself: a camera app, a picker, a tag or the user's touches. It then hands the
 * finished screen's result back and checks the field's value and the files in the form's media
 * directory. The helpers share Robolectric's per-activity queue of intents started for a result.
 * tap and drawing only peek at it, while giveBack, takePhoto and the tests pop from it, so each
 * request must be popped in the order the screens were started.
 */
package com.sydadex.fastfield;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.views.DrawingView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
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
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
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

    /**
     * Runs before every test. It empties FileProvider's cached roots so that content URIs for
     * camera output resolve against the current test's data directory rather than a path cached by
     * an earlier test.
     */
    @Before
    public void freshFileProvider() throws Exception {
        // FileProvider keeps its roots in a static cache, but each test has its own data directory
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so reflection is needed, and get(null) reads it without an
        // instance; the map is cleared in place.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Taps the launcher of a field's view and builds the screen it starts for a result. */
    static <T extends Activity> ActivityController<T> tap(FormActivity form, String key, int launcher, Class<T> type) {
        // The launcher is looked up inside the field's own view, so two fields with the same
        // launcher id cannot be confused.
        fieldView(form, key).findViewById(launcher).performClick();
        // Peek leaves the intent queued; giveBack later pops the same entry so that receiveResult
        // matches the request code the form used.
        Intent next = shadowOf(form).peekNextStartedActivityForResult().intent;
        // Fails early if the launcher started a different screen than the caller expects, before
        // that screen is built.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume. The controller is returned so callers can
        // recreate the screen, save its state or destroy it.
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Hands the result of a finished screen back to the one that started it. */
    static void giveBack(Activity host, Activity done) {
        // Lets posted work run first, since several screens finish from a callback after
        // background processing rather than in the click itself.
        ShadowLooper.idleMainLooper();
        // The result code and intent are read from the finished screen, so it must already be
        // finishing here.
        assertTrue(done.isFinishing());
        // Pops the host's oldest pending request. If a test left an earlier request queued, the
        // wrong one would be answered.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        // Delivers the finished screen's code and data to the host's onActivityResult under that
        // request's code.
        shadowOf(host).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        // Idles again so that UI updates the host posts in response, such as refreshed field
        // views, are done before assertions.
        ShadowLooper.idleMainLooper();
    }

    /** Picks an entry of the source dialog (0 camera, 1 library). */
    static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /** The camera app: writes a photo where the screen asked and answers OK. */
    static void takePhoto(Activity screen) throws Exception {
        // Pops the request, so the camera intent must be the screen's next pending one. After this
        // call it is no longer queued.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written through the content resolver to the URI the screen put in
        // EXTRA_OUTPUT, which is how the screen expects to find it.
        try (OutputStream out = screen.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A blank 400x300 JPEG at quality 90; its size differs from libraryPhoto's 200x100, so
            // the two sources can be told apart.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data intent is null because the photo travels through EXTRA_OUTPUT, not the result.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** A photo in the device's library, as the document picker hands it back. */
    static Intent libraryPhoto(Activity screen) throws Exception {
        // The file lives in the screen's cache directory, outside the form's media directory, so a
        // copy into media proves the screen imported it.
        File file = new File(screen.getCacheDir(), "library.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    /** The annotation screen the given one started, laid out. */
    static DrawingActivity drawing(Activity from) {
        // Waits because the annotation screen may be started only after the photo has been
        // processed off the main thread. The request is peeked, not popped, so giveBack(from,
        // drawing) can pop it later.
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()
                .equals(DrawingActivity.class.getName()));
        // visible() attaches and lays out the window, so the drawing view has a size for touches
        // and its bitmap can be read by pixel().
        return Robolectric.buildActivity(DrawingActivity.class, shadowOf(from).peekNextStartedActivityForResult().intent)
                .setup().visible().get();
    }

    /** A finger stroke on the drawing view. */
    static void stroke(DrawingActivity drawing, float x0, float y0, float x1, float y1) {
        // Down, one move to the midpoint, then up, with event times 0, 10 and 20 ms. For
        // stroke(10, 30, 90, 30) the move lands at (50, 30), the pixel c6 checks.
        View view = drawing.findViewById(R.id.draw_view);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Shows the options menu again (as the framework does before each showing) and picks an item. */
    static void select(Activity screen, Menu menu, int item) {
        // Re-running onPrepareOptionsMenu on the same Menu lets items whose title or checked state
        // depends on screen state, such as the traffic toggle, reflect the previous selection.
        screen.onPrepareOptionsMenu(menu);
        // The item is looked up by id in this menu, so the id must be one that onCreateOptionsMenu
        // added.
        screen.onOptionsItemSelected(menu.findItem(item));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a detached MenuBuilder and fills it through the screen's own onCreateOptionsMenu.
     * Callers keep and reuse it across select calls so its state carries over.
     */
    static Menu menu(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Types into a manual entry dialog and presses OK. */
    static void enter(android.app.Dialog dialog, String text) {
        // Takes the first EditText found in the dialog's view tree, so the dialog must hold only
        // one text field, or the entry field must come first.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that what the positive button's listener posts, such as updating the field
        // value, has happened before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Opens a popup of the drawing screen's bottom bar and picks its entry at position. */
    static void tool(DrawingActivity drawing, int barItem, int position) {
        ((BottomNavigationView) drawing.findViewById(R.id.bottom_navigation)).setSelectedItemId(barItem);
        // Selecting the bar item makes the screen show a popup; idling lets it appear before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        // The application shadow tracks the most recent popup, which is the one just opened.
        PopupWindow popup = shadowOf(drawing.getApplication()).getLatestPopupWindow();
        // The position is the popup list's row index; each test picks tools by this index.
        find(popup.getContentView(), ListView.class).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the ARGB colour of the drawing view's bitmap at (x, y); 0 means fully transparent,
     * that is, nothing drawn there.
     */
    static int pixel(DrawingActivity drawing, int x, int y) {
        return ((DrawingView) drawing.findViewById(R.id.draw_view)).getBitmap().getPixel(x, y);
    }

    /**
     * Resolves a file name against the media directory of the form GlobalState holds as current,
     * so it only works after a form has been opened.
     */
    static File media(String name) {
        return new File(GlobalState.getInstance().currentForm.mediaDirectory(), name);
    }

    /**
     * Creates the media directory if needed, then writes three bytes; only the file's existence
     * matters to the tests.
     */
    static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
    }

    /** What the microphone wrote for the recording just made. */
    static File recorded(ActivityController<AudioCaptureViewActivity> audio) throws Exception {
        // Saving the instance state is how the test learns the name the screen chose for its
        // recording, stored under "fieldValueString".
        Bundle state = new Bundle();
        audio.saveInstanceState(state);
        File file = media(state.getString("fieldValueString"));
        // The recording file is written here so that it exists for playback and deletion checks.
        write(file);
        // Gives the file a 500 ms duration with no preparation delay, so the player prepares at
        // once and, after one second of idling in c1, has reached its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        return file;
    }

    @Test
    public void c1AudioRecordPlayDelete() throws Exception {
        FormActivity form = openForm();
        // Grants the permission and declares a microphone so the record button is allowed to
        // start.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow in creation order: index 0 is the first clip's player and
        // the last index is the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<AudioCaptureViewActivity> c = tap(form, "audio", R.id.audioPicker, AudioCaptureViewActivity.class);
        AudioCaptureViewActivity audio = c.get();
        audio.findViewById(R.id.recordButton).performClick();
        audio.findViewById(R.id.stopButton).performClick();
        File first = recorded(c);
        audio.findViewById(R.id.playButton).performClick();
        // While a clip plays, the stop button is enabled; this distinguishes playing from
        // finished.
        assertTrue(audio.findViewById(R.id.stopButton).isEnabled());
        // One second is past the 500 ms duration set by recorded(), so the completion callback
        // fires.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // playback ran to its end; playing again frees the player before
        assertFalse(audio.findViewById(R.id.stopButton).isEnabled());
        audio.findViewById(R.id.playButton).performClick();
        // Pressing play again released the first player, which the shadow reports as state END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        audio.findViewById(R.id.deleteButton).performClick();
        // Delete removes the recording from the media directory, not just the value.
        assertFalse(first.exists());
        // a new recording after the delete
        audio.findViewById(R.id.recordButton).performClick();
        audio.findViewById(R.id.stopButton).performClick();
        File second = recorded(c);
        // Up while the new clip plays: leaving the screen stops its player
        audio.findViewById(R.id.playButton).performClick();
        // Up while playing, followed by the full lifecycle down to destroy, must leave the newest
        // player in END as well.
        shadowOf(audio).clickMenuItem(android.R.id.home);
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        giveBack(form, audio);
        // The field ends up holding the second recording's file name, and that file survives the
        // screen's teardown.
        assertEquals(second.getName(), value("audio"));
        assertTrue(second.exists());
    }

    @Test
    public void c2VideoCapturePlayDelete() throws Exception {
        FormActivity form = openForm();
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The controller is kept so the screen can be recreated mid-capture below.
        ActivityController<VideoCaptureViewActivity> turning = tap(form, "video", R.id.videoPicker, VideoCaptureViewActivity.class);
        VideoCaptureViewActivity video = turning.get();
        // Entry 0 of the source dialog is the camera.
        choose(0);
        // the camera app writes the clip where it was asked to
        Intent camera = shadowOf(video).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The clip's file name is the last segment of the output URI, and the same name is looked
        // up in the media directory.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = video.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{1, 2, 3});
        }
        String name = output.getLastPathSegment();
        String path = media(name).getPath();
        // Registers metadata under the media path: 320x240 and 2000 ms. The frame is registered at
        // 1,000,000 µs, the midpoint of the 2000 ms duration.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // The result reaches the first instance before the recreate, so processing starts there.
        shadowOf(video).receiveResult(camera, Activity.RESULT_OK, null);
        // the screen turns while the clip is processed: the new one takes the result
        video = turning.recreate().get();
        waitFor(video::isFinishing);
        giveBack(form, video);
        assertEquals(name, value("video"));
        // The thumbnail name keeps the clip's full name, extension included, and adds ".jpg",
        // giving thumb_<name>.jpg.
        assertTrue(media(name).exists() && media("thumb_" + name + ".jpg").exists());
        ImageButton launcher = fieldView(form, "video").findViewById(R.id.videoPicker);
        // The launcher now shows the thumbnail bitmap instead of its icon drawable.
        assertTrue(launcher.getDrawable() instanceof BitmapDrawable);

        // Reopening with a value shows the captured clip; tapping it starts the viewer on the
        // media path.
        VideoCaptureViewActivity again = tap(form, "video", R.id.videoPicker, VideoCaptureViewActivity.class).get();
        again.findViewById(R.id.imgVideoCaptured).performClick();
        VideoViewerActivity viewer = started(again, VideoViewerActivity.class);
        assertEquals(path, shadowOf((VideoView) viewer.findViewById(R.id.video_viewer)).getVideoPath());
        shadowOf(again).clickMenuItem(R.id.item_video_capture_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        giveBack(form, again);
        assertNull(value("video"));

        // a library clip that can't be read is refused
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        VideoCaptureViewActivity library = tap(form, "video", R.id.videoPicker, VideoCaptureViewActivity.class).get();
        choose(1);
        Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
        shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/1")));
        // Waits for either outcome so that a wrong one fails the assertions below instead of
        // hanging.
        waitFor(() -> library.isFinishing() || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(library.isFinishing());
        // The refusal is shown as an alert titled "Invalid Video File" while the screen stays
        // open.
        assertEquals("Invalid Video File", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void c3PhotoCameraAnnotateViewOnlyZoom() throws Exception {
        FormActivity form = openForm();
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The fail_photo field opens the single-photo screen, which offers a source dialog first.
        PhotoSingleCaptureActivity single = tap(form, "fail_photo", R.id.photoPicker, PhotoSingleCaptureActivity.class).get();
        choose(0);
        takePhoto(single);
        // After the camera result, the single screen opens the annotation screen on the new photo.
        DrawingActivity drawing = drawing(single);
        stroke(drawing, 10, 10, 60, 40);
        shadowOf(drawing).clickMenuItem(R.id.menu_drawing_action_done);
        waitFor(drawing::isFinishing);
        // Results are handed back inner first: drawing to single, then single to the form; the
        // reverse order would pop the wrong requests.
        giveBack(single, drawing);
        giveBack(form, single);
        String name = (String) value("fail_photo");
        // A photo and its thumbnail share the stem; the overlay is a separate PNG named
        // overlay_<stem>.png.
        String stem = name.replace(".jpg", "");
        assertTrue(media(name).exists() && media("thumb_" + stem + ".jpg").exists() && media("overlay_" + stem + ".png").exists());

        // a photo field without annotation, from the library
        PhotoCaptureViewOnlyActivity viewOnly = tap(form, "site_photo", R.id.photoPicker, PhotoCaptureViewOnlyActivity.class).get();
        choose(1);
        Intent pick = shadowOf(viewOnly).getNextStartedActivityForResult().intent;
        // Entry 1 is the library; the result carries the file URI built by libraryPhoto.
        shadowOf(viewOnly).receiveResult(pick, Activity.RESULT_OK, libraryPhoto(viewOnly));
        ImageView shown = viewOnly.findViewById(R.id.photo_view_only_image);
        // Waits until the library image has been decoded into the view, so Done has a photo to
        // save.
        waitFor(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap() != null);
        shadowOf(viewOnly).clickMenuItem(R.id.menu_photo_view_only_done);
        giveBack(form, viewOnly);
        // The chosen photo was copied into the media directory under the name the field now holds.
        assertTrue(media((String) value("site_photo")).exists());

        // the inline photo, downloaded from the server, opens zoomed
        waitFor(() -> value("logo") != null);
        fieldView(form, "logo").findViewById(R.id.photoStatic).performClick();
        // Tapping the inline image starts the zoom screen, which shows a decoded bitmap.
        PhotoZoomActivity zoom = started(form, PhotoZoomActivity.class);
        assertNotNull(((BitmapDrawable) ((ImageView) zoom.findViewById(R.id.photo_zoom_image)).getDrawable()).getBitmap());
    }

    /**
     * An inline photo whose value names a file not on the device (a photo the server holds) gets
     * it from the server, then from the cache, by its own name and not the default's.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void c3InlinePhotoValueNotOnTheDevice() throws Exception {
        // Waits for the first download so that later steps start from a settled form.
        FormActivity form = openForm();
        waitFor(() -> value("logo") != null);
        // The bytes the stub server holds for form_1001.png; both downloads below must reproduce
        // them exactly.
        byte[] sent = Files.readAllBytes(new File("stubs/server/data/media/form_1001.png").toPath());
        // Sets the value directly to a name that is not yet in the media directory.
        GlobalState.getInstance().currentForm.getField("logo").setValue("form_1001.png");
        // A second FormActivity built from the same intent binds the field again with the changed
        // value.
        Robolectric.buildActivity(FormActivity.class, form.getIntent()).setup();
        // The value is replaced by a new local name, different from the server name.
        waitFor(() -> !"form_1001.png".equals(value("logo")));
        assertArrayEquals(sent, Files.readAllBytes(media((String) value("logo")).toPath()));
        // delete() returning true shows that a file under the server's own name was stored as
        // well.
        assertTrue(media("form_1001.png").delete());
        GlobalState.getInstance().currentForm.getField("logo").setValue("form_1001.png");
        Robolectric.buildActivity(FormActivity.class, form.getIntent()).setup();
        // Asserted without waiting: after the file is deleted, the second form restores it by
        // setup's end, and the value's file matches too.
        assertArrayEquals(sent, Files.readAllBytes(media("form_1001.png").toPath()));
        assertArrayEquals(sent, Files.readAllBytes(media((String) value("logo")).toPath()));
    }

    /** A camera-only photo: Retake goes straight to the camera; cancelling it keeps the old photo. */
    @Test
    public void c3RetakeCancelledKeepsPhoto() throws Exception {
        FormActivity form = openForm();
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // cam_photo offers no source dialog, so the camera request is pending as soon as the
        // screen is up.
        PhotoSingleCaptureActivity single = tap(form, "cam_photo", R.id.photoPicker, PhotoSingleCaptureActivity.class).get();
        takePhoto(single);
        DrawingActivity drawing = drawing(single);
        // Done without drawing still saves the photo and finishes the annotation screen.
        shadowOf(drawing).clickMenuItem(R.id.menu_drawing_action_done);
        waitFor(drawing::isFinishing);
        giveBack(single, drawing);
        giveBack(form, single);
        String name = (String) value("cam_photo");
        single = tap(form, "cam_photo", R.id.photoPicker, PhotoSingleCaptureActivity.class).get();
        // With a value, reopening goes straight to the annotation screen on the stored photo.
        drawing = drawing(single);
        // Entry 2 of the More popup finishes the annotation screen (giveBack asserts it), after
        // which the single screen starts the camera.
        tool(drawing, R.id.menu_drawing_item_more, 2);
        giveBack(single, drawing);
        Intent camera = shadowOf(single).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Cancelling the camera must not disturb the stored photo or its thumbnail.
        shadowOf(single).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // Here the thumbnail name is thumb_ plus the full name, extension included.
        assertTrue(media(name).exists() && media("thumb_" + name).exists());
        // The single screen reopens annotation on the old photo, passed in the "photo" extra.
        assertEquals(name, drawing(single).getIntent().getStringExtra("photo"));
    }

    /** The device's media store, holding one photo; it serves no file contents. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; tests set it before registering
         * the provider.
         */
        static String photo;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as ready to serve queries.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns the same single row whatever the URI, projection or selection: the path in
            // photo as DATA, id 1 and display name "clip.mp4".
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{photo, 1, "clip.mp4"});
            return cursor;
        }

        /**
         * Reads of type and all writes are no-ops; the tests only query this provider.
         */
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
        ActivityController<PhotoMultiCaptureActivity> turning = tap(form, "fail_photos", R.id.photoAdd, PhotoMultiCaptureActivity.class);
        PhotoMultiCaptureActivity multi = turning.get();
        // Entry 0 starts the app's own camera screen, which is built from that intent.
        choose(0);
        Intent toCamera = shadowOf(multi).getNextStartedActivityForResult().intent;
        CameraCaptureActivity camera = Robolectric.buildActivity(CameraCaptureActivity.class, toCamera).setup().get();
        // The in-app camera screen itself asks the camera app for a photo, which takePhoto
        // answers.
        takePhoto(camera);
        camera.findViewById(R.id.camera_capture_done).performClick();
        // Passed by hand because toCamera was already popped from multi's queue, so giveBack
        // cannot be used here.
        shadowOf(multi).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // the screen turns while the photo is processed: the new one takes the result
        multi = turning.recreate().get();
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
        // The click is given the adapter's view for row 0 so the picker can mark that row as
        // selected.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        gallery.findViewById(R.id.btnGalleryOk).performClick();
        shadowOf(multi2).receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        waitFor(multi2::isFinishing);
        giveBack(form, multi2);
        ArrayList<MultiPhoto> photos = (ArrayList<MultiPhoto>) value("fail_photos");
        // One photo from the camera and one from the gallery, in that order, both copied into
        // media.
        assertEquals(2, photos.size());
        assertTrue(media(photos.get(0).getPhoto()).exists() && media(photos.get(1).getPhoto()).exists());

        // notes on the second photo, from the listing
        PhotoMultiListingActivity listing = tap(form, "fail_photos", R.id.photoEdit, PhotoMultiListingActivity.class).get();
        ((ListView) listing.findViewById(R.id.photo_listing_list)).performItemClick(null, 1, 1);
        DrawingActivity drawing = drawing(listing);
        shadowOf(drawing).clickMenuItem(R.id.menu_drawing_options_notes);
        ShadowLooper.idleMainLooper();
        // The notes dialog is a fragment found by its tag after the menu click has been idled
        // through.
        DialogFragment notes = (DialogFragment) drawing.getSupportFragmentManager().findFragmentByTag("notesDialog");
        ((EditText) notes.getDialog().findViewById(R.id.drawing_notes_text)).setText("Rust on the valve");
        notes.getDialog().findViewById(R.id.drawing_notes_done).performClick();
        shadowOf(drawing).clickMenuItem(R.id.menu_drawing_action_done);
        waitFor(drawing::isFinishing);
        giveBack(listing, drawing);
        // Up finishes the listing, whose result then carries the edited list back to the form.
        shadowOf(listing).clickMenuItem(android.R.id.home);
        giveBack(form, listing);
        // The note is stored on the second photo only.
        assertEquals("Rust on the valve", ((ArrayList<MultiPhoto>) value("fail_photos")).get(1).getComment());
    }

    @Test
    public void c7LocationFixTrafficPinSaveDelete() {
        FormActivity form = openForm();
        LocationManager manager = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix with 5 m accuracy and the current time; the accuracy is checked again after
        // the second save.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.78);
        fix.setLongitude(-89.65);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is given to the location manager shadow before the screen asks for it.
        shadowOf(manager).simulateLocation(fix);
        LocationCaptureViewActivity map = tap(form, "location", R.id.locationPicker, LocationCaptureViewActivity.class).get();
        ShadowLooper.idleMainLooper();
        // the user grants the location permission that the screen asks for, and gets the device fix
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        select(map, menu(map), R.id.menu_location_action_done);
        giveBack(form, map);
        // The saved location carries the fix's latitude to within 1e-9.
        assertEquals(39.78, ((FastFieldLocation) value("location")).getLatitude(), 1e-9);

        // satellite, traffic on and off again, saved again: the device accuracy stays
        ActivityController<LocationCaptureViewActivity> again = tap(form, "location", R.id.locationPicker, LocationCaptureViewActivity.class);
        ShadowLooper.idleMainLooper();
        // One menu is reused so the traffic toggle's state carries across the selects.
        Menu menu = menu(again.get());
        select(again.get(), menu, R.id.map_type_satellite);
        select(again.get(), menu, R.id.map_show_traffic);
        // Selected twice, traffic ends up off, which the saved state confirms.
        select(again.get(), menu, R.id.map_show_traffic);
        Bundle state = new Bundle();
        again.saveInstanceState(state);
        assertFalse(state.getBoolean("isTrafficEnabled"));
        select(again.get(), menu, R.id.menu_location_action_done);
        giveBack(form, again.get());
        FastFieldLocation saved = (FastFieldLocation) value("location");
        assertEquals("satellite", saved.getSelectedMapType());
        // The accuracy stays at the device's 5 m after the map type and traffic changes and the
        // second save.
        assertEquals(5.0, saved.getHorizontal_accuracy(), 1e-6);

        // a long press pins the point the map shows
        LocationCaptureViewActivity pin = tap(form, "location", R.id.locationPicker, LocationCaptureViewActivity.class).get();
        ShadowLooper.idleMainLooper();
        // A long press on the map fragment's view pins the shown point, so the saved location is
        // flagged as user-defined.
        pin.getSupportFragmentManager().findFragmentById(R.id.map_location).getView().performLongClick();
        select(pin, menu(pin), R.id.menu_location_action_done);
        giveBack(form, pin);
        assertTrue(((FastFieldLocation) value("location")).isUserDefinedLocation());

        LocationCaptureViewActivity delete = tap(form, "location", R.id.locationPicker, LocationCaptureViewActivity.class).get();
        ShadowLooper.idleMainLooper();
        // Delete asks for confirmation; after it the field is empty.
        select(delete, menu(delete), R.id.menu_location_action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        giveBack(form, delete);
        assertNull(value("location"));
    }

    @Test
    public void c8NfcManualEntryAndTag() {
        FormActivity form = openForm();
        // no NFC reader: the capture screen offers typed entry
        NFCCaptureActivity manual = tap(form, "nfc", R.id.nfcReader, NFCCaptureActivity.class).get();
        enter(ShadowDialog.getLatestDialog(), "TAG-0041");
        giveBack(form, manual);
        assertEquals("TAG-0041", value("nfc"));
        // and so does the field's value
        find(fieldView(form, "nfc"), TextView.class, View::hasOnClickListeners).performClick();
        ShadowLooper.idleMainLooper();
        enter(((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("nfcDialog")).getDialog(), "TAG-0042");
        assertEquals("TAG-0042", value("nfc"));

        // a reader and a tag holding a text record
        shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<NFCCaptureActivity> nfc = tap(form, "nfc", R.id.nfcReader, NFCCaptureActivity.class);
        // These are the extras Android's Ndef technology reads from a tag's bundle; the message
        // holds one text record, "TAG-0043".
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createTextRecord("en", "TAG-0043")));
        ndef.putInt("ndefmaxlength", 256);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        // A mock tag with a four-byte id that supports only NDEF, carrying the bundle above.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0L);
        // The tag arrives through onNewIntent as an NDEF_DISCOVERED intent of type text/plain; the
        // screen then reads the text and finishes.
        nfc.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag));
        waitFor(nfc.get()::isFinishing);
        giveBack(form, nfc.get());
        assertEquals("TAG-0043", value("nfc"));
    }

    @Test
    public void c9BarcodeScanAndManualEntry() throws Exception {
        FormActivity form = openForm();
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarCodeScanActivity scan = tap(form, "barcode", R.id.barcodeReader, BarCodeScanActivity.class).get();
        // the camera photographs a QR code
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        // Encodes "ASSET-77" as a 240x240 QR matrix, copied pixel by pixel into a bitmap below.
        BitMatrix code = new MultiFormatWriter().encode("ASSET-77", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        try (OutputStream out = scan.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // PNG keeps the black and white modules exact, so the screen can decode the text from
            // the saved file.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(scan::isFinishing);
        giveBack(form, scan);
        // The scanned text becomes the field's value.
        assertEquals("ASSET-77", value("barcode"));

        find(fieldView(form, "barcode"), TextView.class, View::hasOnClickListeners).performClick();
        ShadowLooper.idleMainLooper();
        // The field's clickable text opens typed entry as the fragment "barCodeDialog".
        enter(((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("barCodeDialog")).getDialog(), "ASSET-78");
        assertEquals("ASSET-78", value("barcode"));
    }

    /** Cancelling an NFC scan or a barcode scan goes back to the form, which keeps and shows each value. */
    @Test
    public void c8c9CancelledScansKeepValues() {
        FormActivity form = openForm();
        // Values are set directly so that both cancellations can be checked against known values.
        GlobalState.getInstance().currentForm.getField("nfc").setValue("TAG-0041");
        GlobalState.getInstance().currentForm.getField("barcode").setValue("ASSET-77");
        // With NFC declared, the screen shows its cancel button rather than the typed-entry
        // dialog.
        shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NFCCaptureActivity nfc = tap(form, "nfc", R.id.nfcReader, NFCCaptureActivity.class).get();
        nfc.findViewById(R.id.cancelNFC).performClick();
        giveBack(form, nfc);
        assertEquals("TAG-0041", value("nfc"));
        // Both the stored value and the text shown on the form are unchanged.
        assertEquals("TAG-0041", find(fieldView(form, "nfc"), TextView.class, View::hasOnClickListeners).getText().toString());

        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarCodeScanActivity scan = tap(form, "barcode", R.id.barcodeReader, BarCodeScanActivity.class).get();
        // The camera request is answered as cancelled; the scan screen then finishes without a
        // value.
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        giveBack(form, scan);
        assertEquals("ASSET-77", value("barcode"));
        assertEquals("ASSET-77", find(fieldView(form, "barcode"), TextView.class, View::hasOnClickListeners).getText().toString());
    }

    @Test
    public void c10DocumentAndPdfReport() throws Exception {
        FormActivity form = openForm();
        // The PDF is copied into the cache directory, so storing it in the media directory shows
        // the field imported it.
        File pdf = new File(form.getCacheDir(), "site.pdf");
        Files.copy(new File("stubs/server/data/media/site_manual.pdf").toPath(), pdf.toPath());
        fieldView(form, "manual").findViewById(R.id.chooseDocument).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // The picker result is a file URI; the value appears once the copy is done.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        waitFor(() -> value("manual") != null);
        assertTrue(media((String) value("manual")).exists());

        // no PDF app on the device: the report opens in the app's own viewer
        shadowOf(form.getApplication()).checkActivities(true);
        fieldView(form, "manual").findViewById(R.id.documentPicker).performClick();
        // The document screen hands the file to the report screen, which finishes after starting
        // the app's own viewer.
        DocumentViewerActivity document = started(form, DocumentViewerActivity.class);
        PDFReportActivity report = started(document, PDFReportActivity.class);
        assertTrue(report.isFinishing());
        ReportDefaultActivity viewer = started(report, ReportDefaultActivity.class);
        // The viewer's subtitle shows the page count, starting at page 1.
        assertTrue(String.valueOf(viewer.getSupportActionBar().getSubtitle()).startsWith("Page 1 of"));

        // a report that is not there: the error stays until OK, and no viewer opens
        while (shadowOf(form).getNextStartedActivity() != null) {
            // started before
        }
        // Built directly with a path to a file that does not exist in the media directory.
        PDFReportActivity missing = Robolectric.buildActivity(PDFReportActivity.class,
                new Intent().putExtra("pdfFilePath", media("gone.pdf").getPath())).setup().get();
        // The report screen stays open, starts nothing, and finishes only once OK is pressed.
        assertFalse(missing.isFinishing());
        assertNull(shadowOf(missing).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(missing.isFinishing());
    }

    @Test
    public void c10DocumentDownloadFails() {
        // Opening the form first sets up the session and the current form the document screen
        // relies on.
        openForm();
        // a document that the server no longer has
        DocumentViewerActivity document = Robolectric.buildActivity(DocumentViewerActivity.class,
                new Intent().putExtra("mediaKey", "gone.pdf").putExtra("allowDeviceUpload", "false")).setup().get();
        // the failure is told, no viewer opens, and OK closes the screen
        Predicate<Dialog> told = d -> d instanceof AlertDialog && d.isShowing();
        // Searches all shown dialogs rather than the latest one, so another dialog shown later
        // cannot hide the error.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(told));
        AlertDialog error = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(told).findFirst().get();
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().startsWith("The document could not be downloaded."));
        // On failure no viewer is started, and OK closes the screen.
        assertNull(shadowOf(document).getNextStartedActivity());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(document.isFinishing());
    }

    @Test
    public void c5SignatureSignAndDelete() {
        FormActivity form = openForm();
        // visible() lays out the pad so the touch coordinates fall inside it.
        SignatureCaptureViewActivity pad = tap(form, "signature", R.id.signaturePicker, SignatureCaptureViewActivity.class).visible().get();
        View surface = pad.findViewById(R.id.signaturePad);
        // One stroke: down at (20, 20), a move to (80, 60), then up at (120, 40).
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 120, 40, 0));
        shadowOf(pad).clickMenuItem(R.id.menu_signature_action_done);
        giveBack(form, pad);
        String name = (String) value("signature");
        // The signature and its thumbnail, named thumb_ plus the full name, are both in media.
        assertTrue(media(name).exists() && media("thumb_" + name).exists());

        SignatureCaptureViewActivity viewer = tap(form, "signature", R.id.signaturePicker, SignatureCaptureViewActivity.class).get();
        // Reopening with a value allows delete; after confirmation the field is empty.
        shadowOf(viewer).clickMenuItem(R.id.menu_signature_action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        giveBack(form, viewer);
        assertNull(value("signature"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void c6DrawingColourWidthUndoRedoEraser() throws Exception {
        FormActivity form = openForm();
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PhotoSingleCaptureActivity single = tap(form, "fail_photo", R.id.photoPicker, PhotoSingleCaptureActivity.class).get();
        choose(0);
        takePhoto(single);
        DrawingActivity drawing = drawing(single);
        // The blue from the app's resources is the colour the stroke's midpoint must show.
        int blue = drawing.getResources().getColor(R.color.blue);
        // Colour popup entry 1 and line popup entry 9 are chosen before drawing.
        tool(drawing, R.id.menu_drawing_item_color, 1);
        tool(drawing, R.id.menu_drawing_item_line, 9);
        // A horizontal stroke along y = 30 from x = 10 to 90, whose move event passes through (50,
        // 30).
        stroke(drawing, 10, 30, 90, 30);
        assertEquals(blue, pixel(drawing, 50, 30));
        ((BottomNavigationView) drawing.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_drawing_item_undo);
        // 0 is a fully transparent pixel, so the stroke is gone.
        assertEquals(0, pixel(drawing, 50, 30));
        // More popup entry 1 brings the undone stroke back.
        tool(drawing, R.id.menu_drawing_item_more, 1);
        assertEquals(blue, pixel(drawing, 50, 30));
        // the eraser takes the stroke away; the pen afterwards draws again
        tool(drawing, R.id.menu_drawing_item_tool, 6);
        stroke(drawing, 10, 30, 90, 30);
        assertEquals(0, pixel(drawing, 50, 30));
        tool(drawing, R.id.menu_drawing_item_tool, 0);
        stroke(drawing, 10, 30, 90, 30);
        assertEquals(blue, pixel(drawing, 50, 30));
        shadowOf(drawing).clickMenuItem(R.id.menu_drawing_action_done);
        waitFor(drawing::isFinishing);
        // The overlay is named from the result's value with .jpg replaced by .png, prefixed with
        // overlay_.
        assertTrue(media("overlay_" + ((String) shadowOf(drawing).getResultIntent().getStringExtra("fieldValueString")).replace(".jpg", ".png")).exists());
    }
}
