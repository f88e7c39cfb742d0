package com.sydadex.fastfield;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.model.FormsListItem;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules jobs (R1-R5), each in a form started from the app's own screens: sign in, All Forms
 * (the "Forms Library" menu row), START. Form 1002 of the stand-in server (account 4) holds the rules.
 */
public class RuleJobsTest extends AppTestSupport {

    /** Signs in (kim for form 1002 of account 4, else ann), opens All Forms, starts the form of that id and gives its editor. */
    static FormActivity openForm(int formId) {
        LibraryDetailFragment list = openList(formId == 1002 ? "kim" : "ann", "Forms Library");
        LibraryDetailActivity detail = (LibraryDetailActivity) list.getActivity();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            if (((FormSimple) list.getListAdapter().getItem(i)).getFormId() == formId) {
                list.getListView().performItemClick(null, i, i);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return started(detail, FormActivity.class);
            }
        }
        throw new AssertionError("no form " + formId);
    }

    /** Signs in and opens the main menu's row of that name. */
    static LibraryDetailFragment openList(String user, String row) {
        LibraryListActivity main = signIn(user, "secret");
        ListView menu = ((LibraryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.library_list)).getListView();
        ListAdapter rows = menu.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (row.equals(String.valueOf(rows.getItem(i)))) menu.performItemClick(null, i, i);
        }
        LibraryDetailActivity detail = started(main, LibraryDetailActivity.class);
        LibraryDetailFragment list = (LibraryDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        return list;
    }

    static Field field(String key) {
        return GlobalState.getInstance().currentForm.getFieldMap().get(key);
    }

    static boolean shown(FormActivity form, String key) {
        return fieldView(form, key).getVisibility() == View.VISIBLE;
    }

    /** Types into the field's entry and lets its delayed change notice run. */
    static void type(FormActivity form, String key, String text) {
        find(fieldView(form, key), EditText.class).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static void tap(FormActivity form, String key, int button) {
        ArrayList<View> found = new ArrayList<>();
        collect(fieldView(form, key), CompoundButton.class, found);
        found.get(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All text the field's view shows. */
    static String text(FormActivity form, String key) {
        ArrayList<View> found = new ArrayList<>();
        collect(fieldView(form, key), TextView.class, found);
        StringBuilder sb = new StringBuilder();
        for (View v : found) sb.append(((TextView) v).getText()).append('|');
        return sb.toString();
    }

    static void collect(View v, Class<?> type, ArrayList<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** Opens the list field's picker and gives the names it offers; picks the named one when given. */
    static ArrayList<String> pick(FormActivity form, String key, String name) {
        fieldView(form, key).findViewById(R.id.listPicker).performClick();
        Intent request = shadowOf(form).peekNextStartedActivity();
        ListPickerFilterActivity picker = started(form, ListPickerFilterActivity.class);
        ListView list = picker.findViewById(R.id.list_view);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((DataSource) list.getAdapter().getItem(i)).getName());
            if (names.get(i).equals(name)) {
                list.performItemClick(null, i, i);
                shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return names;
    }

    static boolean hasAlert(String code) {
        for (Alert alert : GlobalState.getInstance().currentForm.getAlertResults()) {
            if (code.equals(alert.getCode())) return true;
        }
        return false;
    }

    /** R1: the Failed switch's triggers show, require, disable, colour, relabel and hide on report. */
    @Test
    public void fieldTriggers() {
        FormActivity form = openForm(1002);
        // notcontains on the empty switch runs its action
        assertTrue(shown(form, "pass_note"));
        assertFalse(shown(form, "fail_notes") || shown(form, "sec_fail"));

        tap(form, "failed", 0);
        assertTrue(shown(form, "fail_notes") && shown(form, "sec_fail") && !shown(form, "pass_note"));
        assertTrue(field("fail_notes").getRequired());
        Field checker = field("checker");
        assertFalse(checker.getEnabled() || find(fieldView(form, "checker"), EditText.class).isEnabled());
        assertEquals("#FF0000", checker.getBgColor());
        assertTrue(text(form, "checker").contains("Checked by (failed)"));
        assertTrue(checker.isHideOnReport());
        assertFalse(field("qty").getBgColor().isEmpty());

        tap(form, "failed", 0);
        assertFalse(shown(form, "fail_notes") || shown(form, "sec_fail") || field("fail_notes").getRequired());
        assertTrue(checker.getEnabled() && !checker.isHideOnReport() && checker.getBgColor().isEmpty());
        assertTrue(field("qty").getBgColor().isEmpty());
    }

    /** R2: variables computed from the entries, form rules with their pre-actions, blocks, alerts and else halves. */
    @Test
    public void formRulesAndVariables() {
        FormActivity form = openForm(1002);
        type(form, "qty", "12");
        type(form, "limit", "10");
        type(form, "price", "2.5");
        tap(form, "cond", 0);
        assertEquals(30.0, field("total").getValue());
        assertTrue(text(form, "total_display").contains("30"));
        assertEquals(2.0, field("score").getValue());
        assertEquals("Score 2", field("cond_text").getValue());
        assertEquals(1.2, field("ratio").getValue());
        // a date-time text, as the Day, Month, Year and DateDiff functions read it
        assertTrue(((String) field("due").getValue()).startsWith("2030-02-04T00:00:00.000"));
        // ListScore passes over the unrated option
        GridView grades = find(fieldView(form, "grade"), GridView.class);
        for (int i = 1; i < 3; i++) grades.performItemClick(grades.getAdapter().getView(i, null, grades), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.0, field("grade_score").getValue());
        // qty vgt limit: over_note shown, alert OVR; always block colours the limit
        assertTrue(shown(form, "over_note") && hasAlert("OVR"));
        assertFalse(field("limit").getBgColor().isEmpty());
        assertFalse(field("checker").getRequired());

        type(form, "price", "10");
        assertTrue(field("checker").getRequired());
        // line_total 6 is below the limit: the else half hides over_note
        type(form, "price", "0.5");
        assertFalse(shown(form, "over_note") || field("checker").getRequired());
        type(form, "limit", "0");
        assertEquals(0.0, field("ratio").getValue());
    }

    /** The summary screen: the "ne" summary trigger of the empty checker lists it. */
    @Test
    public void summaryTriggerOnEmptyField() {
        FormActivity form = openForm(1002);
        ((BottomNavigationView) form.findViewById(R.id.activity_sub_form_bottom_navigation)).setSelectedItemId(R.id.menu_form_item_summary);
        SummaryActivity summary = started(form, SummaryActivity.class);
        assertEquals(1, ((RecyclerView) summary.findViewById(R.id.rvSummary)).getAdapter().getItemCount());
    }

    /** R3: the rule script and the calculation run through Rhino from the assets. */
    @Test
    public void scriptRulesAndCalculations() {
        FormActivity form = openForm(1002);
        type(form, "qty", "12");
        type(form, "price", "2.5");
        assertTrue(field("notes").getRequired());
        assertFalse(shown(form, "sec_extra"));
        assertTrue(text(form, "line_total").contains("30.0"));
        type(form, "qty", "3");
        assertFalse(field("notes").getRequired());
        assertTrue(shown(form, "sec_extra"));
        assertTrue(text(form, "line_total").contains("7.5"));
    }

    /** R4: a local lookup (list loaded at sign-in), a remote lookup on the server, and a filter cascade. */
    @Test
    public void lookupsAndFilters() {
        FormActivity form = openForm(1002);
        type(form, "site_code", "S2");
        assertEquals("South Depot", field("site_name").getValue());
        type(form, "part_no", "P-300");
        assertEquals("Pump seal kit", field("part_desc").getValue());
        assertTrue(text(form, "part_desc").contains("Pump seal kit"));

        pick(form, "region", "North");
        assertEquals(Arrays.asList("Hills", "Lakes"), pick(form, "district", "Lakes"));
        assertEquals("L", field("district").getFilteredValue());
        pick(form, "region", "South");
        assertEquals(null, field("district").getValue());
        assertEquals(Arrays.asList("Coast"), pick(form, "district", null));
    }

    /** R5: GET-DIRECTIONS of an inbox dispatch: the no-map-app dialog, then the geo intent to its coordinates. */
    @Test
    public void getDirections() {
        LibraryDetailFragment inbox = openList("ann", "Inbox");
        Activity activity = inbox.getActivity();
        inbox.getListView().performItemClick(null, 0, 0);
        AlertDialog start = (AlertDialog) ShadowDialog.getLatestDialog();
        start.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(none.isShowing() && none != start);
        assertEquals("No Map/Nav App Found", ((TextView) none.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        Location place = ((FormsListItem) inbox.getListAdapter().getItem(0)).getLocation();
        String uri = "geo:0,0?q=" + place.getLatitude() + "," + place.getLongitude();
        ComponentName maps = new ComponentName("maps", "maps.Map");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
        inbox.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Issue 5, on the first sample form: calculation.js and rules.js run through Rhino, and a date
     * picked in the form is parsed by the date function (AddDaysToDate) and the date condition.
     */
    @Test
    public void assetsAndDatesOnFirstForm() {
        FormActivity form = openForm(1001);
        type(form, "qty", "12");
        type(form, "price", "10");
        assertEquals(120.0, ((Number) field("line_total").getValue()).doubleValue(), 0.001);
        assertFalse(shown(form, "approver"));

        find(fieldView(form, "due"), ImageButton.class).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2029, 11, 24);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(field("due_plus7").getValue()).startsWith("2029-12-31T"));
        // total 120 > 100 and due before 2030-01-01
        assertTrue(shown(form, "approver") && hasAlert("BIG"));
    }
}
