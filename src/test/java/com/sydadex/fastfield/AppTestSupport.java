package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server runs in the test's JVM on a free port, the app's
 * server setting points at it, and the app is started the way Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    @Before
    public void startServer() throws Exception {
        StandInServer.start(0);
        GlobalState.getInstance().setProdUrl(StandInServer.getBaseUrl());
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The launcher, as the manifest names it. */
    public static StartActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.sydadex.fastfield");
        Intent launcher = new Intent().setComponent(org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(main, 0).activityInfo.getComponentName());
        return Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
    }

    /** The sign-in dialog that StartActivity shows. */
    public static AlertDialog loginDialog(StartActivity start) {
        waitFor(() -> start.getSupportFragmentManager().findFragmentByTag("loginDialog") != null);
        return (AlertDialog) ((DialogFragment) start.getSupportFragmentManager().findFragmentByTag("loginDialog")).getDialog();
    }

    /** Types the user name and password into the sign-in dialog and presses Sign In. */
    public static void enterLogin(StartActivity start, String userName, String password) {
        AlertDialog dialog = loginDialog(start);
        ((EditText) dialog.findViewById(R.id.username)).setText(userName);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Signs in online from the launcher and gives the main screen it opens. */
    public static LibraryListActivity signIn(String userName, String password) {
        StartActivity start = launch();
        enterLogin(start, userName, password);
        waitFor(start::isFinishing);
        assertTrue(GlobalState.getInstance().isLoggedIn());
        Intent next;
        while ((next = shadowOf(start).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && LibraryListActivity.class.getName().equals(next.getComponent().getClassName())) {
                return Robolectric.buildActivity(LibraryListActivity.class, next).setup().get();
            }
        }
        return Robolectric.buildActivity(LibraryListActivity.class).setup().get();
    }

    /** Waits until the newest intent that the app started opens that type, and takes it. */
    public static Intent startedIntent(Activity from, Class<?> type) {
        waitFor(() -> opens(shadowOf(from).peekNextStartedActivity(), type));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + ", got " + next, opens(next, type));
        return next;
    }

    static boolean opens(Intent intent, Class<?> type) {
        return intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
    }

    /** Builds the activity that the given one started last, with that intent. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, startedIntent(from, type)).setup().get();
    }
}
