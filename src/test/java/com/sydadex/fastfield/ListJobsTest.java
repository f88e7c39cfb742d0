package com.sydadex.fastfield;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.adapters.CollapsableAdapter;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.dialog.LocationsMapDialog;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen and its lists (jobs L1-L4, L8-L10), after a sign-in against the stand-in server.
 */
public class ListJobsTest extends AppTestSupport {

    // ---- the screens, as the user reaches them

    private static List<LibraryMenuItem> menu(LibraryListActivity main) {
        // Reads the rows straight from the main screen's list fragment adapter, in adapter
        // position order, so the tests compare the menu in the order the user sees it; each item
        // must be a LibraryMenuItem or the cast fails.
        LibraryListFragment list = (LibraryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.library_list);
        List<LibraryMenuItem> items = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            items.add((LibraryMenuItem) list.getListAdapter().getItem(i));
        }
        return items;
    }

    /** Taps a list in the menu and gives the list screen it opens, once its rows are loaded. */
    private static LibraryDetailActivity openList(LibraryListActivity main, int menuId) {
        // The tap only records a start intent on the main screen; started() turns that intent into
        // the detail activity that is returned.
        tapMenu(main, menuId);
        LibraryDetailActivity detail = started(main, LibraryDetailActivity.class);
        // For the Libraries entry the rows sit in an expandable list view, which its own test
        // waits on, so only the other lists wait here until the fragment holds an adapter.
        if (menuId != Constants.MENU_LIBRARIES) {
            waitFor(() -> rows(detail).getListAdapter() != null);
        }
        return detail;
    }

    /**
     * The detail container is expected to hold a ListFragment; sortBy relies on it being a
     * LibraryDetailFragment, because it reads a private field of that class.
     */
    private static ListFragment rows(LibraryDetailActivity detail) {
        return (ListFragment) detail.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
    }

    /** The buttons of the last question the app asked. */
    private static void answer(int button) {
        // Idling first lets a dialog posted by the preceding click be shown. The loop keeps the
        // last AlertDialog in the shown list that is still showing, so an older dialog that has
        // already closed is passed over. Idling after the click lets the button's handler finish
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                dialog = (AlertDialog) d;
            }
        }
        assertNotNull("no question shown", dialog);
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * True while any AlertDialog is showing; the recall test uses it first to prove no error is
     * shown yet, then as the condition to wait on.
     */
    private static boolean asked() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing());
    }

    private static ShadowActivity.IntentForResult formStarted(android.app.Activity from) {
        // the started intents are the whole app's, newest first: wait for the form's
        waitFor(() -> {
            ShadowActivity.IntentForResult newest = shadowOf(from).peekNextStartedActivityForResult();
            return newest != null && opens(newest.intent, FormActivity.class);
        });
        // getNext removes the intent from the queue, so each form start can be taken only once;
        // the caller reads its request code and intent from what is returned.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(FormActivity.class.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    /**
     * The adapter is captured before the query so the wait can tell when the fragment has been
     * given a new one. Advancing the main looper 800 ms runs any filter work posted with up to
     * that delay. This relies on a search swapping in a new adapter object and not refreshing the
     * old one.
     */
    private static void search(LibraryDetailActivity detail, String text) {
        SearchView searchView = find(detail.getWindow().getDecorView(), SearchView.class);
        ListAdapter before = rows(detail).getListAdapter();
        searchView.setQuery(text, false);
        shadowOf(detail.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitFor(() -> rows(detail).getListAdapter() != before);
    }

    /**
     * The sort action item opens a PopupMenu that is read from the fragment's private
     * mMenuSortPopup field by reflection; its item is then fired by id with no flags. Tests call
     * this twice, first for the key such as date or priority, then for the direction.
     */
    private static void sortBy(LibraryDetailActivity detail, int sortItem) throws Exception {
        shadowOf(detail).clickMenuItem(R.id.menu_list_sort_item);
        Field popup = LibraryDetailFragment.class.getDeclaredField("mMenuSortPopup");
        popup.setAccessible(true);
        ((PopupMenu) popup.get(rows(detail))).getMenu().performIdentifierAction(sortItem, 0);
    }

    /**
     * Linear scan that returns the position of the first row whose dispatch id matches, or -1 when
     * there is none; every row must be a FormDispatch.
     */
    private static int dispatchRow(ListFragment list, int dispatchId) {
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            if (((FormDispatch) list.getListAdapter().getItem(i)).getDispatchId() == dispatchId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches the message by substring, and String.valueOf turns a null message into "null" so
     * there is no exception. With no isShowing check, a progress dialog that has already closed
     * still counts.
     */
    private static boolean progressShown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && String.valueOf(shadowOf((ProgressDialog) d).getMessage()).contains(message)) {
                return true;
            }
        }
        return false;
    }

    // ---- L1

    @Test
    public void menuShowsListsWithCountsAndHidesPerServerFlags() {
        // Each row is written as "id name count"; for example "0 Inbox 2" is id 0 holding two
        // dispatches. For this account ids 7 and 8 are absent.
        LibraryListActivity main = signIn("ann", "secret");
        StringBuilder rows = new StringBuilder();
        for (LibraryMenuItem item : menu(main)) {
            rows.append(item.id).append(' ').append(item.content).append(' ').append(item.count).append('\n');
        }
        assertEquals("0 Inbox 2\n1 Libraries 2\n2 Forms Library 0\n3 In-Progress 0\n4 Ready To Sync 0\n"
                + "5 Submitted 0\n6 Kiosk Mode 0\n9 Switch Accounts 0\n10 Safety Rules 0\n11 New Inspection 0\n", rows.toString());
    }

    @Test
    public void menuLeavesOutListsTheAccountHides() {
        // The second account's menu has six rows; ids 1, 6, 10 and 11 from the first account's
        // menu are not there.
        LibraryListActivity main = signIn("kim", "secret");
        List<Integer> ids = new ArrayList<>();
        for (LibraryMenuItem item : menu(main)) {
            ids.add(item.id);
        }
        assertEquals("[0, 2, 3, 4, 5, 9]", ids.toString());
    }

    // ---- L2

    @Test
    public void allFormsSyncsSortsSearchesAndStartsANewForm() throws Exception {
        // Waiting for the thumbnail of form 1001 to reach the download cache means the row views
        // built below can show its icon drawable.
        LibraryListActivity main = signIn("ann", "secret");
        LibraryDetailActivity forms = openList(main, Constants.MENU_ALL_FORMS);
        waitFor(() -> new File(Utilities.downloadCacheStorageDirectory(), "form_1001.png").isFile());
        // Key first, then direction: modified date ascending.
        sortBy(forms, R.id.menu_item_sort_modified_date);
        sortBy(forms, R.id.menu_item_sort_asc);
        ListView list = rows(forms).getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.txtFormLibraryFormName)).getText() + " " + ((TextView) row.findViewById(R.id.txtFormLibraryLastUpdated)).getText()
                    + (((ImageView) row.findViewById(R.id.imgFormLibraryIcon)).getDrawable() != null ? " +thumbnail" : ""));
        }
        // The regex strips the time after each date, so a trailing " 9:05 PM" or " 21:05" is
        // removed and the check does not depend on a 12- or 24-hour clock.
        assertEquals("[Vehicle Check (v:1) Updated On: 12/01/2025, Site Inspection (v:1) Updated On: 01/08/2026 +thumbnail]",
                shown.toString().replaceAll(" \\d+:\\d+( [AP]M)?", ""));

        // "pump" matches no form name and "site" matches one; each search waits for its own new
        // adapter.
        search(forms, "pump");
        assertEquals(0, rows(forms).getListAdapter().getCount());
        search(forms, "site");
        assertEquals(1, rows(forms).getListAdapter().getCount());

        // Tapping a row asks before starting; the positive button starts FormActivity, sets
        // GlobalState's current form and records one In-Progress instance.
        rows(forms).getListView().performItemClick(null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(11000, formStarted(forms).requestCode);
        assertEquals("Site Inspection", GlobalState.getInstance().currentForm.getFormName());
        assertEquals(1, LibraryUtils.retrieveFormInstanceCountByStatus(forms, FormStatus.IN_PROGRESS));
    }

    // ---- L3

    @Test
    public void librariesListGroupsAndExpandingOneSyncsItsForms() {
        // Opening Libraries shows a "Loading Library" progress dialog and two groups.
        LibraryListActivity main = signIn("ann", "secret");
        LibraryDetailActivity libraries = openList(main, Constants.MENU_LIBRARIES);
        ExpandableListView groups = libraries.findViewById(R.id.lvExp);
        waitFor(() -> groups.getExpandableListAdapter() != null);
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        assertTrue(progressShown("Loading Library"));

        // Expanding a group loads its forms, so the wait ends once group 0 has children.
        groups.expandGroup(0);
        waitFor(() -> groups.getExpandableListAdapter().getChildrenCount(0) > 0);
        assertEquals("Site Inspection", ((FormSimple) groups.getExpandableListAdapter().getChild(0, 0)).getFormName());

        // In flat positions, 0 is the expanded group's header and 1 its first child, the form
        // checked above.
        groups.performItemClick(null, 1, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(11000, formStarted(libraries).requestCode);
        assertEquals(1, LibraryUtils.retrieveFormInstanceCountByStatus(libraries, FormStatus.IN_PROGRESS));
    }

    // ---- L4

    @Test
    public void inboxStartsADispatchWithDirectionsMapAndCompactView() {
        // Registering an activity that handles geo: view intents gives the directions button a map
        // app to hand the coordinates to.
        LibraryListActivity main = signIn("ann", "secret");
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=x"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("maps.app", "maps.app.Map"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("geo");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName("maps.app", "maps.app.Map"), filter);

        // the screen is turned first: its bottom menu works on the list it gets back
        tapMenu(main, Constants.MENU_INBOX);
        // setup runs the screen through resume, recreate destroys and rebuilds it, and get returns
        // the rebuilt instance, so the rows are looked up only after that.
        LibraryDetailActivity inbox = Robolectric.buildActivity(LibraryDetailActivity.class, startedIntent(main, LibraryDetailActivity.class))
                .setup().recreate().get();
        waitFor(() -> rows(inbox).getListAdapter() != null);
        ListFragment list = rows(inbox);
        assertEquals(2, list.getListAdapter().getCount());
        // Showing the inbox marks dispatch 501 as OnDevice on the server.
        assertEquals("OnDevice", StandInServer.getDispatchStatus(501));

        BottomNavigationView nav = inbox.findViewById(R.id.library_detail_bottom_navigation);
        // The bottom menu's expand/collapse item puts the list's adapter into compact view.
        nav.getMenu().performIdentifierAction(R.id.menu_nav_item_expand_collapse, 0);
        assertTrue(((CollapsableAdapter) list.getListAdapter()).isCompactView());
        // The map item shows LocationsMapDialog under that tag; the map arrives through the
        // getMapAsync callback once the looper idles, and its two markers match the two
        // dispatches.
        nav.getMenu().performIdentifierAction(R.id.menu_nav_inbox_item_map, 0);
        ShadowLooper.idleMainLooper();
        LocationsMapDialog map = (LocationsMapDialog) inbox.getSupportFragmentManager().findFragmentByTag("locationsMapDialog");
        List<GoogleMap> maps = new ArrayList<>();
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.locations_map_container)).getMapAsync(maps::add);
        ShadowLooper.idleMainLooper();
        assertEquals(2, maps.get(0).getMarkers().size());
        map.dismiss();

        // The row is found by dispatch id, not by position, so the check holds whatever order the
        // list is in.
        int row = dispatchRow(list, 501);
        list.getListView().performItemClick(null, row, row);
        // The neutral button asks for directions and starts the geo intent with the dispatch's
        // coordinates.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("geo:0,0?q=39.7817,-89.6501", shadowOf(inbox).getNextStartedActivity().getData().toString());

        // A second tap with the positive button starts the form: the server marks 501 Started, the
        // current form carries its id and one dispatch is stored on the device.
        list.getListView().performItemClick(null, row, row);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(11000, formStarted(inbox).requestCode);
        assertEquals("Started", StandInServer.getDispatchStatus(501));
        assertEquals(501, GlobalState.getInstance().currentForm.getDispatchId());
        assertEquals(1, LibraryUtils.retrieveFormDispatchCount(inbox));
    }

    @Test
    public void inboxDeleteRecallsTheDispatchShownInTheSortedRow() throws Exception {
        // Priority descending puts dispatch 501 in row 0.
        LibraryListActivity main = signIn("ann", "secret");
        LibraryDetailActivity inbox = openList(main, Constants.MENU_INBOX);
        sortBy(inbox, R.id.menu_item_sort_priority);
        sortBy(inbox, R.id.menu_item_sort_desc);
        ListFragment list = rows(inbox);
        assertEquals(501, ((FormDispatch) list.getListAdapter().getItem(0)).getDispatchId());
        // started and saved: the recall takes its In-Progress instance too
        list.getListView().performItemClick(null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The form is built from its start intent and saved, which ties an In-Progress instance to
        // dispatch "501".
        FormActivity form = Robolectric.buildActivity(FormActivity.class, formStarted(inbox).intent).setup().get();
        ((BottomNavigationView) form.findViewById(R.id.activity_sub_form_bottom_navigation)).getMenu().performIdentifierAction(R.id.menu_form_item_save, 0);
        assertNotNull(new LibraryUtils(inbox).getFormDispatchInProgressInstanceId("501"));

        // The long-click listener is called directly, with a null view, for row 0; the positive
        // button confirms the recall.
        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        // the recall may wait behind the save in AsyncTask's serial queue, which waitForTasks can't see
        waitFor(() -> "Recalled".equals(StandInServer.getDispatchStatus(501)));
        waitForTasks();
        assertEquals("Recalled", StandInServer.getDispatchStatus(501));
        assertEquals("OnDevice", StandInServer.getDispatchStatus(502));
        assertNull(new LibraryUtils(inbox).getFormDispatchInProgressInstanceId("501"));
        // The recall refreshes the list with a new adapter, leaving one row for dispatch 502.
        waitFor(() -> rows(inbox).getListAdapter() != list.getListAdapter());
        assertEquals(1, rows(inbox).getListAdapter().getCount());

        // a recall that the server leaves unanswered: the screen goes on, then tells of the failure
        silentServer();
        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Right after the confirm no dialog is showing, because the recall is still waiting on the
        // server.
        assertFalse(asked());
        GlobalState.getInstance().setProdUrl(StandInServer.getBaseUrl());
        // The failure is reported later in a dialog; once it is dismissed, 502 is still on the
        // device and the list keeps its one row.
        waitFor(ListJobsTest::asked);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("OnDevice", StandInServer.getDispatchStatus(502));
        waitForTasks();
        assertEquals(1, rows(inbox).getListAdapter().getCount());
    }

    // ---- L8

    private static FormActivity fillAndSubmit(Intent formIntent) {
        // Fills the inspector and ack fields, then submits. The submission count taken beforehand
        // lets the wait notice a new one; it also waits for the form to finish before it is
        // returned.
        FormActivity form = Robolectric.buildActivity(FormActivity.class, formIntent).setup().get();
        GlobalState.getInstance().currentForm.getField("inspector").setValue("Bob");
        GlobalState.getInstance().currentForm.getField("ack").setValue("true");
        int before = StandInServer.getSubmissions().size();
        BottomNavigationView nav = form.findViewById(R.id.activity_sub_form_bottom_navigation);
        nav.getMenu().performIdentifierAction(R.id.menu_form_item_submit, 0);
        waitFor(() -> StandInServer.getSubmissions().size() > before && form.isFinishing());
        return form;
    }

    /**
     * A kiosk submit starts a fresh FormActivity for the next entry, so two submissions give two
     * server submissions and two SUBMITTED instances.
     */
    @Test
    public void kioskFormStoresEachSubmissionAsItsOwnInstance() {
        LibraryListActivity main = signIn("ann", "secret");
        LibraryDetailActivity kiosk = openList(main, Constants.MENU_KIOSK);
        rows(kiosk).getListView().performItemClick(null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        FormActivity first = fillAndSubmit(formStarted(kiosk).intent);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), next.getComponent().getClassName());
        fillAndSubmit(next);

        assertEquals(2, StandInServer.getSubmissions().size());
        assertEquals(2, LibraryUtils.retrieveFormInstanceCountByStatus(kiosk, FormStatus.SUBMITTED));
    }

    // ---- L9 and the review check

    @Test
    public void customMenusOpenALinkOrStartAFormWhoseSubmitChecksForAReview() {
        // Menu ids 10 and 11 are the "Safety Rules" and "New Inspection" rows seen in the first
        // test: one opens a web link, the other starts a form.
        LibraryListActivity main = signIn("ann", "secret");
        tapMenu(main, 10);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(WebLinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://www.example.com/safety", link.getStringExtra("url"));
        // the page asks for the location: the user is asked, and Deny refuses it
        WebLinkActivity web = Robolectric.buildActivity(WebLinkActivity.class, link).setup().get();
        // The callback records each allow flag; it is empty until the dialog is answered, so the
        // page's location request waits on the user.
        List<Boolean> granted = new ArrayList<>();
        shadowOf((WebView) web.findViewById(R.id.weblinkViewer)).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt("https://www.example.com/", (origin, allow, retain) -> granted.add(allow));
        assertTrue(granted.isEmpty());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[false]", granted.toString());

        tapMenu(main, 11);
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult form = formStarted(main);
        assertEquals(11000, form.requestCode);
        assertEquals(1, LibraryUtils.retrieveFormInstanceCountByStatus(main, FormStatus.IN_PROGRESS));

        // The preferences are named after the storage directory. Seeding the submission total at
        // the trigger value and returning RESULT_OK with DO_APP_REVIEW_CHECK makes the main screen
        // store a review request time; reading it with a default of 0, any value above 0 shows it
        // was written.
        android.content.SharedPreferences prefs = main.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
        prefs.edit().putInt(Constants.TOTAL_SUBMISSIONS_KEY, Constants.SUBMISSIONS_TO_TRIGGER_REVIEW_REQUEST).commit();
        shadowOf(main).receiveResult(form.intent, android.app.Activity.RESULT_OK, new Intent().putExtra(Constants.DO_APP_REVIEW_CHECK, true));
        assertTrue(prefs.getLong(Constants.LAST_REVIEW_REQUEST_KEY, 0) > 0);
    }

    // ---- L10

    private static LibraryListActivity signInFrom(String link) {
        // The link is aimed explicitly at StartActivity, as a link launch would arrive; after
        // login the start screen finishes and the main screen it opened is returned.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        enterLogin(start, "ann", "secret");
        waitFor(start::isFinishing);
        return mainScreen(start);
    }

    private static Intent formOpened(LibraryListActivity main) {
        return startedIntent(main, FormActivity.class);
    }

    @Test
    public void remoteLaunchesOpenADispatchByIdOrReferenceALibraryFormOrTheInbox() {
        // A dispatchId link opens that dispatch's form and marks it Started.
        formOpened(signInFrom("https://launch.example/open?dispatchId=501"));
        assertEquals(501, GlobalState.getInstance().currentForm.getDispatchId());
        assertEquals("Started", StandInServer.getDispatchStatus(501));

        // A referenceId link is resolved to dispatch 502.
        formOpened(signInFrom("https://launch.example/open?referenceId=REF-502"));
        assertEquals(502, GlobalState.getInstance().currentForm.getDispatchId());
        assertEquals("Started", StandInServer.getDispatchStatus(502));

        // A formId link opens that library form, and the extra inspector parameter fills the field
        // of that key.
        LibraryListActivity main = signInFrom("https://launch.example/open?formId=1001&inspector=Eve");
        Intent form = formOpened(main);
        Robolectric.buildActivity(FormActivity.class, form).setup();
        assertEquals("Eve", GlobalState.getInstance().currentForm.getField("inspector").getValue());

        // Restarting the main screen with continueCurrentForm reopens the current form.
        Intent again = new Intent(main, LibraryListActivity.class).putExtra("continueCurrentForm", true);
        formOpened(Robolectric.buildActivity(LibraryListActivity.class, again).setup().get());

        // An inbox link opens the detail screen on menu selection 0, the Inbox row.
        LibraryListActivity inbox = signInFrom("https://launch.example/open?inbox=true");
        assertEquals(0, started(inbox, LibraryDetailActivity.class).getIntent().getIntExtra("menuCurrentSelection", -1));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void inboxLaunchOnATabletLeavesLaterLaunchesWorking() {
        // The sw600dp-land qualifiers make the layout two-pane. After an inbox launch the selected
        // position is 0 and the open-inbox flag is cleared, and a later dispatch link still opens
        // its form.
        LibraryListActivity main = signInFrom("https://launch.example/open?inbox=true");
        assertTrue(GlobalState.getInstance().isTwoPane());
        assertEquals(0, GlobalState.getInstance().getMenuSelectedPosition());
        assertFalse(GlobalState.getInstance().isOpenInBox());

        formOpened(signInFrom("https://launch.example/open?dispatchId=501"));
    }
}
