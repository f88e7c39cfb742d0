package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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
        // the test's background tasks (a form save, say) end before the next test begins
        waitForTasks();
        StandInServer.stop();
    }

    /** Runs the main looper until the background tasks have ended and delivered their results. */
    public static void waitForTasks() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
    }

    /** Once the tasks under way have ended, points the app at a server that takes one call, keeps silent for 2 s, then closes. */
    public static void silentServer() throws IOException {
        waitForTasks();
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        GlobalState.getInstance().setProdUrl("http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/");
        new Thread(() -> {
            try (ServerSocket listener = silent; Socket call = listener.accept()) {
                Thread.sleep(2000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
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

    /** Signs in from the launcher and gives the start screen, once it has finished. */
    public static StartActivity signInAt(String userName, String password) {
        StartActivity start = launch();
        enterLogin(start, userName, password);
        waitFor(start::isFinishing);
        return start;
    }

    /** Signs in online from the launcher and gives the main screen it opens. */
    public static LibraryListActivity signIn(String userName, String password) {
        StartActivity start = signInAt(userName, password);
        assertTrue(GlobalState.getInstance().isLoggedIn());
        return mainScreen(start);
    }

    /** The main screen that the finished start screen opened; a plain one when it opened none. */
    public static LibraryListActivity mainScreen(StartActivity start) {
        Intent next;
        while ((next = shadowOf(start).getNextStartedActivity()) != null) {
            if (opens(next, LibraryListActivity.class)) {
                return Robolectric.buildActivity(LibraryListActivity.class, next).setup().get();
            }
        }
        return Robolectric.buildActivity(LibraryListActivity.class).setup().get();
    }

    /** Taps the main screen's menu row whose LibraryMenuItem id is menuId. */
    public static void tapMenu(LibraryListActivity main, int menuId) {
        LibraryListFragment list = (LibraryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.library_list);
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            if (((LibraryMenuItem) list.getListAdapter().getItem(i)).id == menuId) {
                list.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu row " + menuId);
    }

    /** Signs in as ann, taps All Forms, then form 1001 and START; gives the FormActivity it opens. */
    public static FormActivity openForm() {
        LibraryListActivity main = signIn("ann", "secret");
        LibraryListFragment menu = (LibraryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.library_list);
        waitFor(() -> menu.getListAdapter() != null);
        tapMenu(main, Constants.MENU_ALL_FORMS);
        LibraryDetailActivity detail = started(main, LibraryDetailActivity.class);
        LibraryDetailFragment list = (LibraryDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        list.getListView().performItemClick(null, 0, 0);
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return started(detail, FormActivity.class);
    }

    /** The dialog shown last, once it is showing. */
    public static AlertDialog shownDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The view of a field (or section) on the form. */
    public static <T extends View> T fieldView(FormActivity form, String key) {
        return (T) form.mFormFieldViews.get(key);
    }

    /** The value of a field of the form being filled in. */
    public static Object value(String key) {
        return GlobalState.getInstance().currentForm.getField(key).getValue();
    }

    /** The first view of the type under root, depth first, root included; null when there is none. */
    public static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, view -> true);
    }

    /** The first view of the type under root, depth first, root included, that passes the test. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<? super T> which) {
        if (type.isInstance(root) && which.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the newest intent that the app started opens that type, and takes it. */
    public static Intent startedIntent(Activity from, Class<?> type) {
        waitFor(() -> opens(shadowOf(from).peekNextStartedActivity(), type));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + ", got " + next, opens(next, type));
        return next;
    }

    /** Whether the intent opens that activity type. */
    static boolean opens(Intent intent, Class<?> type) {
        return intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
    }

    /** Builds the activity that the given one started last, with that intent. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, startedIntent(from, type)).setup().get();
    }
}
