/*
 * Robolectric tests of the form queues after a sign-in: drafts in In-Progress, offline submissions
 * waiting in Ready To Sync, the Submitted folder's actions, and direct posts for accounts that
 * have their own post settings. Each test first signs in and stores the main screen in main, which
 * openList, switchAccount, ids and assertKept all use. Forms are made through newForm, queue or
 * submit. Tests then sync from the detail screen's menu and check the app's folders through
 * LibraryUtils and the server's records through StandInServer. Dialogs are found by title among
 * the shown ones, so a step fails with the missing title rather than acting on the wrong alert.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs L5 (In-Progress), L6 (Ready To Sync), L7 (Submitted) and L11 (direct post), from the main
 * screen after a sign-in against the stand-in server. Single pane: each list opens in
 * LibraryDetailActivity.
 */
public class SyncJobsTest extends AppTestSupport {

    /**
     * Set by signIn at the start of each test; a helper called before that has no screen to act
     * on.
     */
    private LibraryListActivity main;

    @Test
    public void inProgressDraftIsResumedAndDeleted() {
        // A saved draft can be reopened with its values, and deleting it removes its media folder.
        main = signIn("ann", "secret");
        ActivityController<FormActivity> form = newForm();
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        nav(form.get(), R.id.activity_sub_form_bottom_navigation, R.id.menu_form_item_save);
        // Destroying the form screen makes the In-Progress list read the draft from storage.
        form.pause().stop().destroy();

        LibraryDetailActivity screen = openList(3);
        LibraryDetailFragment list = rows(screen, 1);
        list.getListView().performItemClick(null, 0, 0);
        started(screen, FormActivity.class);
        assertEquals(id, GlobalState.getInstance().currentForm.getSubmissionId());
        // The restored field proves the values were kept, not just the id.
        assertEquals("Ann Lee", GlobalState.getInstance().currentForm.getField("inspector").getValue());

        longPress(list, 0);
        button(dialog("Delete Form?"), AlertDialog.BUTTON_POSITIVE);
        rows(screen, 0);
        // currentForm still refers to the deleted draft, so its media folder path can be checked.
        assertFalse(new File(GlobalState.getInstance().currentForm.mediaDirectory()).exists());
    }

    @Test
    public void readyToSyncFormsAreMovedDeletedAndSubmitted() {
        main = signIn("ann", "secret");
        // Turning auto-sync off keeps the queued forms in Ready To Sync until the refresh tap.
        GlobalState.getInstance().setAutoSyncForms(false);
        for (int i = 0; i < 3; i++) queue();
        LibraryDetailActivity screen = openList(4);
        LibraryDetailFragment list = rows(screen, 3);

        String moved = instanceAt(list, 0);
        longPress(list, 0);
        choose(dialog("Move or Delete this Form"), 0);
        button(dialog("Move Form?"), AlertDialog.BUTTON_POSITIVE);
        rows(screen, 2);
        // The media path is read before the delete, because the stored form can no longer be
        // fetched afterwards.
        String deleted = LibraryUtils.retrieveFormInstanceForm(instanceAt(list, 0), main).mediaDirectory();
        longPress(list, 0);
        choose(dialog("Move or Delete this Form"), 1);
        button(dialog("Delete Form?"), AlertDialog.BUTTON_POSITIVE);
        rows(screen, 1);
        String sent = instanceAt(list, 0);

        shadowOf(screen).clickMenuItem(R.id.library_forms_sync_refresh);
        waitFor(() -> ids(FormStatus.SUBMITTED).contains(sent));
        assertEquals("[" + moved + "]", ids(FormStatus.IN_PROGRESS).toString());
        assertEquals("[" + sent + "]", ids(FormStatus.SUBMITTED).toString());
        // Ready To Sync ends empty: the moved, deleted and sent forms have all left it.
        assertEquals(0, ids(FormStatus.SYNC).size());
        rows(screen, 0);
        assertFalse(new File(deleted).exists());
        assertKept(sent);
    }

    @Test
    public void mainScreenResumeSyncsTheQueueOnce() {
        main = signIn("ann", "secret");
        String id = queue();
        Robolectric.buildActivity(LibraryListActivity.class).setup();
        waitFor(() -> ids(FormStatus.SUBMITTED).contains(id));
        // The extra two seconds leave time for a duplicate send to show in the counter.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, main.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), 0).getInt("totalSubmissions", 0));
        assertKept(id);
    }

    @Test
    public void failedSyncShowsItsDialogAndKeepsTheQueue() {
        main = signIn("ann", "secret");
        GlobalState.getInstance().setAutoSyncForms(false);
        String lost = queue();
        String other = queue();
        Form form = LibraryUtils.retrieveFormInstanceForm(lost, main);
        // Deleting the first media file gives the lost form a missing upload.
        assertTrue(new File(form.mediaDirectory(), form.formMediaFiles().get(0)).delete());
        LibraryDetailActivity screen = openList(4);
        rows(screen, 2);

        // signed in on another device: the server refuses the upload authorisation
        String session = GlobalState.getInstance().getSessionToken();
        // A session token the server does not accept stands for a sign-in on another device.
        GlobalState.getInstance().setSessionToken("other-device");
        shadowOf(screen).clickMenuItem(R.id.library_forms_sync_refresh);
        button(dialog("Form Sync Error - Other"), AlertDialog.BUTTON_POSITIVE);
        // Both forms stay queued and the server has no submissions.
        assertEquals(2, ids(FormStatus.SYNC).size());
        assertTrue(StandInServer.getSubmissions().isEmpty());

        GlobalState.getInstance().setSessionToken(session);
        shadowOf(screen).clickMenuItem(R.id.library_forms_sync_refresh);
        button(dialog("Form Sync Error  - Media"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ids(FormStatus.IN_PROGRESS).contains(lost));
        assertEquals("[" + lost + "]", ids(FormStatus.IN_PROGRESS).toString());
        // The lost form was not sent; the other form is not checked here.
        assertFalse(StandInServer.getSubmissions().containsKey(lost));
    }

    @Test
    public void submittedFormShowsReportResubmitsIsEditedAndPurged() {
        main = signIn("ann", "secret");
        String first = submit();
        String second = submit();
        LibraryDetailActivity screen = openList(5);
        LibraryDetailFragment list = rows(screen, 2);
        int row = rowOf(list, first);
        String firstDir = LibraryUtils.retrieveFormInstanceForm(first, main).mediaDirectory();

        list.getListView().performItemClick(null, row, row);
        Intent report = startedIntent(screen, PDFReportActivity.class);
        // A file over 2000 bytes means a report was written, not an empty file.
        assertTrue(new File(report.getStringExtra("pdfFilePath")).length() > 2000);

        // The current adapter is kept so the wait below can tell when the list has been reloaded
        // with a new one.
        Object shown = list.getListAdapter();
        longPress(list, row);
        choose(dialog("Perform One Of The Following Operations On This Form"), 0);
        button(dialog("Resubmit Form?"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter() != shown);
        assertTrue(StandInServer.getSubmissions().get(first).get("resubmit").getAsBoolean());
        assertKept(first);

        longPress(list, rowOf(list, second));
        // The item is picked by text, and editing moves the form back to In-Progress.
        choose(dialog("Perform One Of The Following Operations On This Form"), "Edit Form");
        button(dialog("Edit Form?"), AlertDialog.BUTTON_POSITIVE);
        started(screen, FormActivity.class);
        assertEquals(second, GlobalState.getInstance().currentForm.getSubmissionId());
        assertEquals("[" + second + "]", ids(FormStatus.IN_PROGRESS).toString());

        // retention 0: the next count of the Submitted folder purges it
        GlobalState.getInstance().setDaysToKeepSubmittedForms(0);
        // Counting the Submitted folder with a retention of zero days deletes the forms and their
        // media.
        assertEquals(0, LibraryUtils.retrieveFormInstanceCountByStatus(main, FormStatus.SUBMITTED));
        assertFalse(new File(firstDir).exists());
    }

    @Test
    public void submittedFormIsCopiedWithAndWithoutMediaAndDeleted() throws Exception {
        main = signIn("ann", "secret");
        String first = submit();
        submit();
        LibraryDetailActivity screen = openList(5);
        LibraryDetailFragment list = rows(screen, 2);
        String media = LibraryUtils.retrieveFormInstanceForm(first, main).formMediaFiles().get(0);
        int row = rowOf(list, first);

        // the form's version is asked of a server that keeps silent for 2 s: the screen goes on
        // meanwhile, and the question comes once the lookup has given up
        silentServer();
        longPress(list, row);
        choose(dialog("Perform One Of The Following Operations On This Form"), 2);
        // The dialog is not up yet, so the long press returned before the silent server's lookup
        // gave up.
        assertNull(showing("Copy and Edit This Form?"));
        // The real server is restored before the question shows, so the copies below look up the
        // version normally.
        GlobalState.getInstance().setProdUrl(StandInServer.getBaseUrl());
        button(dialog("Copy and Edit This Form?"), AlertDialog.BUTTON_NEGATIVE);

        // Item 2 copies with media and item 3 without; the loop checks the copy's media list and
        // folder for each.
        for (int which = 2; which <= 3; which++) {
            longPress(list, row);
            choose(dialog("Perform One Of The Following Operations On This Form"), which);
            button(dialog(which == 2 ? "Copy and Edit This Form?" : "Copy and Edit This Form Without its Media?"), AlertDialog.BUTTON_POSITIVE);
            started(screen, FormActivity.class);
            Form copy = GlobalState.getInstance().currentForm;
            assertNotEquals(first, copy.getSubmissionId());
            assertEquals("Ann Lee", copy.getField("inspector").getValue());
            assertEquals(which == 2, copy.formMediaFiles().contains(media));
            assertEquals(which == 2, new File(copy.mediaDirectory(), media).exists());
        }
        // Each pass adds one draft, so two copies.
        assertEquals(2, ids(FormStatus.IN_PROGRESS).size());

        longPress(list, row);
        choose(dialog("Perform One Of The Following Operations On This Form"), 1);
        button(dialog("Delete Form?"), AlertDialog.BUTTON_POSITIVE);
        rows(screen, 1);
        assertFalse(ids(FormStatus.SUBMITTED).contains(first));
        // Deleting all from the bottom navigation empties the folder.
        nav(screen, R.id.library_detail_bottom_navigation, R.id.menu_nav_submitted_item_delete_all);
        button(dialog("Delete All Submitted Forms?"), AlertDialog.BUTTON_POSITIVE);
        rows(screen, 0);
        assertEquals(0, ids(FormStatus.SUBMITTED).size());
    }

    @Test
    public void apiKeyAccountPostsDataAndMediaToItsOwnUrls() {
        main = signIn("ann", "secret");
        GlobalState.getInstance().setAutoSyncForms(false);
        String id = queue();
        // Switching after queueing makes the sync use account 5's post settings.
        switchAccount("Acme Partners", 5);
        LibraryDetailActivity screen = openList(4);
        rows(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.library_forms_sync_refresh);
        waitFor(() -> ids(FormStatus.SUBMITTED).contains(id));
        String media = LibraryUtils.retrieveFormInstanceForm(id, main).formMediaFiles().get(0);
        // Direct media is stored under "direct/", normal uploads under "media/" as in assertKept.
        assertTrue(StandInServer.getMedia().containsKey("direct/" + media));
        assertEquals(1, StandInServer.getDirectPosts().size());
        assertEquals(id, StandInServer.getDirectPosts().get(0).get("submissionId").getAsString());
        assertEquals("Ann Lee", StandInServer.getDirectPosts().get(0).getAsJsonObject("data").get("inspector").getAsString());
        assertTrue(StandInServer.getSubmissions().isEmpty());
    }

    @Test
    public void basicAuthAccountFetchesItsCredentialsAndKeyAfterARestart() {
        main = signIn("ann", "secret");
        GlobalState.getInstance().setAutoSyncForms(false);
        // Vehicle Check, a form without media, submitted offline
        GlobalState.getInstance().setWorkOffline(true);
        // The list shows two forms; row 1 is Vehicle Check, which has no media.
        LibraryDetailActivity forms = openList(2);
        rows(forms, 2).getListView().performItemClick(null, 1, 1);
        button(dialog("Start a New Form?"), AlertDialog.BUTTON_POSITIVE);
        FormActivity form = started(forms, FormActivity.class);
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        assertEquals("Vehicle Check", GlobalState.getInstance().currentForm.getFormName());
        nav(form, R.id.activity_sub_form_bottom_navigation, R.id.menu_form_item_submit);
        // Offline submit asks a "Working Offline" question; OK queues the form.
        button(dialog("Working Offline"), AlertDialog.BUTTON_POSITIVE);
        waitFor(form::isFinishing);
        GlobalState.getInstance().setWorkOffline(false);
        switchAccount("Acme Contractors", 4);
        // a new start keeps only the stored security method: no user name or key in memory
        GlobalState.getInstance().setDataPostUserName(null);
        GlobalState.getInstance().setDataPostAPIKey(null);
        LibraryDetailActivity screen = openList(4);
        rows(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.library_forms_sync_refresh);
        waitFor(() -> ids(FormStatus.SUBMITTED).contains(id));
        assertEquals("[" + id + "]", ids(FormStatus.SUBMITTED).toString());
        assertEquals(id, StandInServer.getDirectPosts().get(0).get("submissionId").getAsString());
    }

    @Test
    public void mediaOnlyAccountTakesItsOwnPostSettingsAfterABasicAuthAccount() {
        main = signIn("ann", "secret");
        GlobalState.getInstance().setAutoSyncForms(false);
        String id = queue();
        switchAccount("Acme Contractors", 4);
        switchAccount("Acme Media", 6);
        assertEquals("API Key", GlobalState.getInstance().getDataPostSecurityMethod());
        assertNull(GlobalState.getInstance().getDataPostUserName());
        LibraryDetailActivity screen = openList(4);
        rows(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.library_forms_sync_refresh);
        waitFor(() -> ids(FormStatus.SUBMITTED).contains(id));
        String media = LibraryUtils.retrieveFormInstanceForm(id, main).formMediaFiles().get(0);
        assertTrue(StandInServer.getMedia().containsKey("direct/" + media));
        // The data goes to the normal submissions under account 6, with the media under "direct/".
        assertEquals(6, StandInServer.getSubmissions().get(id).get("accountId").getAsInt());
        assertTrue(StandInServer.getDirectPosts().isEmpty());
    }

    @Test
    public void refusedDirectPostCredentialsShowTheAuthenticationDialog() {
        main = signIn("ann", "secret");
        GlobalState.getInstance().setAutoSyncForms(false);
        String id = queue();
        switchAccount("Acme Contractors", 4);
        GlobalState.getInstance().setDataPostPassword("changed-by-admin");
        LibraryDetailActivity screen = openList(4);
        rows(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.library_forms_sync_refresh);
        button(dialog("Form Sync Error - Authentication"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("[" + id + "]", ids(FormStatus.SYNC).toString());
        // Neither the data nor the media reached the server, and the form stays queued.
        assertTrue(StandInServer.getDirectPosts().isEmpty() && StandInServer.getMedia().isEmpty());
    }

    @Test
    public void failedMediaUploadIsReportedAndResumedLater() {
        main = signIn("ann", "secret");
        GlobalState.getInstance().setAutoSyncForms(false);
        String id = queue();
        SharedPreferences prefs = main.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), 0);
        // The override sends media uploads to a path the server does not serve.
        prefs.edit().putString("mediaPostOverrideUrl", StandInServer.getBaseUrl() + "nowhere").apply();
        LibraryDetailActivity screen = openList(4);
        rows(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.library_forms_sync_refresh);
        button(dialog("Form Submit Error"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("[" + id + "]", ids(FormStatus.SYNC).toString());

        // Removing the override sends uploads back to the normal address.
        prefs.edit().remove("mediaPostOverrideUrl").apply();
        shadowOf(screen).clickMenuItem(R.id.library_forms_sync_refresh);
        waitFor(() -> ids(FormStatus.SUBMITTED).contains(id));
        assertKept(id);
    }

    // ---- the user's steps

    /** Taps the main screen's menu row with that id; single pane opens LibraryDetailActivity. */
    private LibraryDetailActivity openList(int menuId) {
        LibraryListFragment menu = (LibraryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.library_list);
        // The menu adapter is set asynchronously; tapping before it exists would miss the row.
        waitFor(() -> menu.getListAdapter() != null);
        tapMenu(main, menuId);
        return started(main, LibraryDetailActivity.class);
    }

    /** Starts a new form from All Forms and fills in its required fields. */
    private ActivityController<FormActivity> newForm() {
        LibraryDetailActivity forms = openList(2);
        // Row 0 of All Forms is the form with the inspector, ack and media fields the tests check.
        rows(forms, 2).getListView().performItemClick(null, 0, 0);
        button(dialog("Start a New Form?"), AlertDialog.BUTTON_POSITIVE);
        ActivityController<FormActivity> form = Robolectric.buildActivity(FormActivity.class, startedIntent(forms, FormActivity.class)).setup();
        // The inspector value is typed into its EditText, found inside the field's view.
        find(form.get().mFormFieldViews.get("inspector"), EditText.class).setText("Ann Lee");
        // Three seconds of main-looper time let any delayed work from the text change run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The ack field is set on the model directly.
        GlobalState.getInstance().currentForm.getField("ack").setValue(true);
        return form;
    }

    /** A new form submitted while working offline: it waits in Ready To Sync. */
    private String queue() {
        // Submitting offline queues the form; going online again keeps the queue from being sent
        // during the submit.
        GlobalState.getInstance().setWorkOffline(true);
        String id = submit();
        GlobalState.getInstance().setWorkOffline(false);
        return id;
    }

    private String submit() {
        FormActivity form = newForm().get();
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        nav(form, R.id.activity_sub_form_bottom_navigation, R.id.menu_form_item_submit);
        // The "Working Offline" question only comes up when the submit is made offline.
        if (GlobalState.getInstance().isWorkOffline()) {
            button(dialog("Working Offline"), AlertDialog.BUTTON_POSITIVE);
        }
        waitFor(form::isFinishing);
        // Fails the test if the wait ended without the form screen finishing.
        assertTrue(form.isFinishing());
        return id;
    }

    private void switchAccount(String name, int accountId) {
        // Menu id 9 is the Switch Account row.
        tapMenu(main, 9);
        choose(dialog("Switch Account"), name);
        waitFor(() -> GlobalState.getInstance().getCurrentAccountId() == accountId);
        // The restarted main screen is drained here, so later started lists hold only the test's
        // screens.
        startedIntent(main, LibraryListActivity.class); // the new account's forms are loaded
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void nav(Activity activity, int navId, int itemId) {
        ((BottomNavigationView) activity.findViewById(navId)).setSelectedItemId(itemId);
        ShadowLooper.idleMainLooper();
    }

    private static void longPress(LibraryDetailFragment list, int row) {
        ListView view = list.getListView();
        // The listener is called directly with no row view, passing the row number as both
        // position and id.
        view.getOnItemLongClickListener().onItemLongClick(view, null, row, row);
    }

    /** The dialog now showing, once it has that title. */
    private static AlertDialog dialog(String title) {
        // Waits for a shown AlertDialog with this exact title; the assert gives a message naming
        // the title if it never came.
        waitFor(() -> showing(title) != null);
        assertTrue("no dialog " + title, showing(title) != null);
        return showing(title);
    }

    private static AlertDialog showing(String title) {
        // Looks through every dialog shown so far and returns the first that is still showing with
        // that title.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (title.equals(titleOf(d))) return (AlertDialog) d;
        }
        return null;
    }

    private static String titleOf(Dialog dialog) {
        // Non-alert or hidden dialogs have no title here, so they never match.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return null;
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title != null ? title.getText().toString() : null;
    }

    private static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void choose(AlertDialog dialog, int which) {
        ListView items = dialog.getListView();
        // A row view is made through the adapter, so the click is delivered with a real view for
        // that position.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        ShadowLooper.idleMainLooper();
    }

    private static void choose(AlertDialog dialog, String item) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared by their text, so any adapter item whose String.valueOf matches
            // is chosen.
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                choose(dialog, i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    // ---- what the app and the server hold

    private static LibraryDetailFragment rows(LibraryDetailActivity screen, int count) {
        LibraryDetailFragment list = (LibraryDetailFragment) screen.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        // Waits for the exact count, not just a non-empty list, because the list reloads after
        // each change.
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == count);
        assertEquals(count, list.getListAdapter().getCount());
        return list;
    }

    private static String instanceAt(LibraryDetailFragment list, int row) {
        return ((FormSimple) list.getListAdapter().getItem(row)).getInstanceId();
    }

    /**
     * The id must be in the list; the search stops at the first row with that instance id.
     */
    private static int rowOf(LibraryDetailFragment list, String id) {
        int row = 0;
        while (!instanceAt(list, row).equals(id)) row++;
        return row;
    }

    private ArrayList<String> ids(FormStatus status) {
        ArrayList<String> ids = new ArrayList<>();
        // Reads the app's stored forms with this status, not the rows on screen.
        for (FormSimple f : LibraryUtils.retrieveFormInstancesByStatus(main, status, false)) ids.add(f.getInstanceId());
        return ids;
    }

    /** The server has the form's values and media, from the signed-in user of account 3. */
    private void assertKept(String id) {
        JsonObject result = StandInServer.getSubmissions().get(id);
        assertEquals("Ann Lee", result.getAsJsonObject("data").get("inspector").getAsString());
        assertEquals(7, result.get("userId").getAsInt());
        assertEquals(3, result.get("accountId").getAsInt());
        String media = LibraryUtils.retrieveFormInstanceForm(id, main).formMediaFiles().get(0);
        assertEquals(media, result.getAsJsonArray("media").get(0).getAsString());
        assertTrue(StandInServer.getMedia().containsKey("media/" + media));
    }
}
