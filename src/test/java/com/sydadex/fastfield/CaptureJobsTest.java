package com.sydadex.fastfield;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.VideoView;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.sydadex.fastfield.data.LibraryMenuItem;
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
import java.io.OutputStream;
import java.nio.file.Files;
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
}
