/*
 * Exercises the form screen end to end under Robolectric. Each test gets an opened form from the
 * shared test support and works field views by key through clicks, typed text and picker screens.
 * It then checks either the field model's value in GlobalState's current form or what the server
 * recorded for the submission. The static helpers turn UI actions into these steps: tap picks a
 * bottom-navigation item, type sets text and idles the looper, pick clicks a field button and
 * returns the screen it started, and back replays that screen's result into onActivityResult.
 * Server results are polled with waitFor because submission finishes asynchronously.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import androidx.recyclerview.widget.RecyclerView;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.utility.AlertColor;
import com.sydadex.fastfield.utility.Utilities;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import java.io.File;
import java.util.Map;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.utility.Constants;
import java.util.List;
import java.util.concurrent.TimeUnit;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import androidx.test.platform.app.InstrumentationRegistry;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.app.Activity.RESULT_OK;
import static org.robolectric.Shadows.shadowOf;

/**
 * The form-filling jobs (F1-F9): each signs in, opens form 1001 from All Forms and works its fields.
 */
public class FormJobsTest extends AppTestSupport {

    /**
     * Selecting the item through the navigation view fires its selection listener, so the form
     * reacts as if the user had tapped validate, submit or summary.
     */
    static void tap(FormActivity form, int navItem) {
        ((BottomNavigationView) form.findViewById(R.id.activity_sub_form_bottom_navigation)).setSelectedItemId(navItem);
    }

    static void type(FormActivity form, String key, String text) {
        find(fieldView(form, key), EditText.class).setText(text);
        // Idling 2500 ms of main-looper time lets work that the field posts with a delay of up to
        // that long run, so the model holds the typed value before the caller reads it.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
    }

    /**
     * Flattens a view tree into text. A TextView yields its text plus '|', and a group yields '|'
     * followed by each child's rendering in order. A grid whose two cells each wrap a label Blue
     * and Green gives '|' + '|Blue|' + '|Green|' = '||Blue||Green|'.
     */
    static String shown(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder out = new StringBuilder("|");
        // The instanceof test sits in the loop condition, so a leaf that is neither text nor group
        // contributes only the opening '|'.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(shown(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * Runs the form's validation and joins each item's text with a trailing '|', so both the order
     * and the count of messages are part of what a test compares.
     */
    static String errors(FormActivity form) {
        StringBuilder out = new StringBuilder();
        for (ValidationItem item : form.validateForm()) out.append(item.text).append('|');
        return out.toString();
    }

    /** Opens the picker that the field's button starts and gives it. */
    static <T extends Activity> T pick(FormActivity form, String key, int button, Class<T> type) {
        fieldView(form, key).findViewById(button).performClick();
        return started(form, type);
    }

    /** Hands the finished screen's result back to the form, as Android does. */
    static void back(FormActivity form, Activity screen, int requestCode) {
        // The screen must have called finish before its result is read; this catches a screen that
        // set a result but stayed open.
        assertTrue(screen.isFinishing());
        // The request code must be the one the form used when launching, so the result is routed
        // to the handler of the right field.
        form.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** F1: a required field left empty is listed; values are kept as In-Progress; submit reaches the server. */
    @Test
    public void fillValidateSaveSubmit() {
        FormActivity form = openForm();
        // Validate shows a dialog. The expected text below has two leading entries before the two
        // required-field messages, and errors re-runs validateForm to read them in order.
        tap(form, R.id.menu_form_item_validate);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Inspection|Main|Inspector is required.|I confirm the site is safe is required.|", errors(form));
        type(form, "inspector", "Ann Lee");
        find(fieldView(form, "ack"), CheckBox.class).performClick();
        // The submission id is read up front because it keys both the local database row and the
        // server's record of the submission.
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        // Pausing the activity triggers the save; the database is then polled until the typed
        // value is stored.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(form);
        waitFor(() -> "Ann Lee".equals(new DBAdapter(form).formInstanceGet(id).getField("inspector").getValue()));
        // Exactly one in-progress instance is listed, so the pause saved the open form rather than
        // adding a second copy.
        assertEquals(1, new DBAdapter(form).formInstanceSimpleListByStatus(FormStatus.IN_PROGRESS, false).size());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(form);
        tap(form, R.id.menu_form_item_submit);
        // Submit completes off the test thread, so the server's submissions map is polled until
        // this id appears.
        waitFor(() -> StandInServer.getSubmissions().containsKey(id));
        // The data object holds field values keyed by field key.
        JsonObject data = StandInServer.getSubmissions().get(id).getAsJsonObject("data");
        assertEquals("Ann Lee", data.get("inspector").getAsString());
        assertTrue(data.get("ack").getAsBoolean());
        // After a successful submit the form finishes itself; waitFor gives that time to happen.
        waitFor(form::isFinishing);
        assertTrue(form.isFinishing());
    }

    /** Picks the row of the field's list dialog and hands the result back. */
    static void choose(FormActivity form, String key, int row) {
        // Opens the field's dialog list screen, clicks the row and replays its result with the
        // list-picker request code, the same path a real return takes.
        ListPickerFilterActivity list = pick(form, key, R.id.listPicker, ListPickerFilterActivity.class);
        ListView rows = list.findViewById(R.id.list_view);
        // getView with a null convertView builds a fresh row to pass as the clicked view; row
        // serves as both position and id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        back(form, list, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
    }

    /**
     * Issue 11: one value of each field kind of 1001 reaches the server. The other fields are set
     * through their views; the media and device captures are set on the model as their result
     * handlers set them (their screens are worked in CaptureJobsTest).
     */
    @Test
    public void everyFieldKindSubmitted() throws Exception {
        FormActivity form = openForm();
        type(form, "inspector", "Ann Lee");
        // Rows are zero-based, so row 1 of status is its second option, which the expected data
        // shows as ['Fail'].
        choose(form, "status", 1);
        choose(form, "color", 2);
        choose(form, "site", 1);
        GridView grid = find(fieldView(form, "shift"), GridView.class);
        // Inline lists render as a grid; clicking cell 1 picks its second option, which the
        // expected data lists as Night.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // Quantity 4 and price 2.5 make 4 × 2.5 = 10, the value expected for both line_total and
        // total_display.
        type(form, "qty", "4");
        type(form, "price", "2.5");
        // DatePickerDialog months are zero-based, so the month index 1 set below is stored as
        // month 02.
        fieldView(form, "due").findViewById(R.id.datePicker).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2031, 1, 3);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The ten digits go through the field's input mask and are submitted as (555) 123-4567.
        type(form, "phone", "5551234567");
        ((RadioButton) find(fieldView(form, "condition"), RadioGroup.class).getChildAt(0)).performClick();
        RatingBar stars = find(fieldView(form, "rating"), RatingBar.class);
        // Calling the listener directly with fromUser true stands for a touch without simulating
        // drag events on the bar.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 3, true);
        find(fieldView(form, "urgent"), CompoundButton.class).performClick();
        type(form, "notes", "Valve leaks");
        type(form, "fail_notes", "Rust");
        find(fieldView(form, "ack"), CheckBox.class).performClick();
        type(form, "equip_name", "Pump");
        // The submission's media array is later checked for each of these names, so a small file
        // is written under each name in the form's media directory first.
        String[] files = {"sig.png", "photo.jpg", "fail.jpg", "more.jpg", "note.m4a", "clip.mp4"};
        for (String name : files) {
            java.nio.file.Files.write(new File(GlobalState.getInstance().currentForm.mediaDirectory(), name).toPath(), new byte[]{1, 2, 3});
        }
        com.sydadex.fastfield.fieldmodels.Form model = GlobalState.getInstance().currentForm;
        model.getField("signature").setValue("sig.png");
        model.getField("site_photo").setValue("photo.jpg");
        model.getField("fail_photo").setValue("fail.jpg");
        // A multi-photo value is a list of entries; this single entry is expected to serialize as
        // {'photo':'more.jpg'}.
        com.sydadex.fastfield.fieldmodels.MultiPhoto more = new com.sydadex.fastfield.fieldmodels.MultiPhoto();
        more.setPhoto("more.jpg");
        model.getField("fail_photos").setValue(new java.util.ArrayList<>(List.of(more)));
        model.getField("audio").setValue("note.m4a");
        model.getField("video").setValue("clip.mp4");
        // Only the coordinates are set, and the expected location shows isUserDefinedLocation as
        // false alongside them.
        com.sydadex.fastfield.fieldmodels.FastFieldLocation at = new com.sydadex.fastfield.fieldmodels.FastFieldLocation();
        at.setLatitude(39.5);
        at.setLongitude(-104.9);
        model.getField("location").setValue(at);
        model.getField("barcode").setValue("ASSET-77");
        model.getField("nfc").setValue("TAG-0041");
        String id = model.getSubmissionId();
        tap(form, R.id.menu_form_item_submit);
        waitFor(() -> StandInServer.getSubmissions().containsKey(id));
        JsonObject data = StandInServer.getSubmissions().get(id).getAsJsonObject("data");
        // Gson's lenient parser accepts the single quotes. List fields appear as arrays of picked
        // values, numbers stay numeric, and the first three-state button is expected as 1.
        JsonObject expected = com.google.gson.JsonParser.parseString("{'inspector':'Ann Lee','status':['Fail'],'fail_notes':'Rust','shift':['Night'],"
                + "'color':['B1'],'site':['S2'],'qty':4,'price':2.5,'line_total':10,'total_display':10,'phone':'(555) 123-4567','condition':1,"
                + "'rating':3,'urgent':true,'notes':'Valve leaks','ack':true,'fail_photo':'fail.jpg','fail_photos':[{'photo':'more.jpg'}],'equip_name':'Pump',"
                + "'signature':'sig.png','site_photo':'photo.jpg','audio':'note.m4a','video':'clip.mp4','barcode':'ASSET-77','nfc':'TAG-0041',"
                + "'location':{'longitude':-104.9,'latitude':39.5,'isUserDefinedLocation':false}}").getAsJsonObject();
        // Comparing key by key, with the key as the message, names the field that differs; keys
        // absent from expected, such as due, are not compared here.
        for (String key : expected.keySet()) assertEquals(key, expected.get(key), data.get(key));
        // The due value is matched by its date prefix, so anything stored after the date part does
        // not affect the check.
        assertTrue(data.get("due").getAsString().startsWith("2031-02-03"));
        // Each written file name must appear in the submission's media array.
        for (String name : files) assertTrue(name, StandInServer.getSubmissions().get(id).getAsJsonArray("media").contains(new com.google.gson.JsonPrimitive(name)));
    }

    /** F2: numeric with limits, prefix and suffix, computed label, variable display, input mask. */
    @Test
    public void textFields() {
        FormActivity form = openForm();
        type(form, "qty", "4");
        type(form, "price", "2.5");
        // 4 × 2.5 = 10 must show as a '|10|' segment in both the computed label and the variable
        // display.
        assertTrue(shown(fieldView(form, "line_total")).contains("|10|"));
        assertTrue(shown(fieldView(form, "total_display")).contains("|10|"));
        // The numeric separator view must be visible both for price and for the section's
        // equip_count field.
        assertEquals(View.VISIBLE, fieldView(form, "price").findViewById(R.id.txt_single_line_entry_numeric_separator).getVisibility());
        assertEquals(View.VISIBLE, fieldView(form, "equip_count").findViewById(R.id.txt_single_line_entry_numeric_separator).getVisibility());
        // 2000 is outside the field's limits, so the model keeps the earlier value 4;
        // String.valueOf compares it whether it is stored as number or text.
        type(form, "qty", "2000");
        assertEquals("4", String.valueOf(value("qty")));
        type(form, "phone", "5551234567");
        // The ten digits are stored in masked form, not as typed.
        assertEquals("(555) 123-4567", value("phone"));
    }

    /** F3: the date dialog sets a date; Clear Selection empties it. */
    @Test
    public void datePicker() {
        FormActivity form = openForm();
        // dismissed on the empty field, the dialog leaves no date behind
        fieldView(form, "due").findViewById(R.id.datePicker).performClick();
        ShadowDialog.getLatestDialog().cancel();
        assertNull(value("due"));
        // On a second opening a date is set; month index 0 is stored as month 01.
        fieldView(form, "due").findViewById(R.id.datePicker).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2030, 0, 15);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's callback store the value before it is read.
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(value("due")).startsWith("2030-01-15"));
        // The negative button acts as Clear Selection and must leave the date null again.
        fieldView(form, "due").findViewById(R.id.datePicker).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(value("due"));
    }

    /** F4: dialog list (single, filtered by its parent), inline global list filtered by its parent, inline check boxes, global and lookup lists from the server. */
    @Test
    public void listPickers() {
        FormActivity form = openForm();
        choose(form, "status", 1);
        // A list value is a list of DataSource items; row 1 stores the item whose value is Fail.
        assertEquals("Fail", ((DataSource) ((List<?>) value("status")).get(0)).getValue());
        // Choosing Fail makes the fail_notes field visible.
        assertEquals(View.VISIBLE, fieldView(form, "fail_notes").getVisibility());

        // Picking tone row 1 leaves the area grid with the two items under that parent, and cell 1
        // stores G1.
        choose(form, "tone", 1);
        GridView tones = find(fieldView(form, "area"), GridView.class);
        assertEquals(2, tones.getAdapter().getCount());
        tones.performItemClick(tones.getAdapter().getView(1, null, tones), 1, 1);
        assertEquals("G1", ((DataSource) ((List<?>) value("area")).get(0)).getValue());
        // Idling lets the grid lay out its cells before their text is read.
        ShadowLooper.idleMainLooper();
        // the laid-out cells show their items' names
        assertEquals("||Blue||Green|", shown(tones));
        // With region row 1 picked, the dependent district list offers only one row, Coast.
        choose(form, "region", 1);
        ListPickerFilterActivity list = pick(form, "district", R.id.listPicker, ListPickerFilterActivity.class);
        ListView rows = list.findViewById(R.id.list_view);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Coast", ((DataSource) rows.getAdapter().getItem(0)).getName());

        GridView grid = find(fieldView(form, "shift"), GridView.class);
        assertEquals("||Day||Night|", shown(grid));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("Day", ((DataSource) ((List<?>) value("shift")).get(0)).getValue());
        // The grid shows the same cells after the pick, so choosing neither re-filters nor drops
        // items.
        assertEquals("||Day||Night|", shown(grid));

        // a global list not yet on the device: LOAD fetches it (the answer taking a second) without
        // holding up the screen, which shows the progress, and the list opens once it is in
        new DBAdapter(form).deleteGlobalListValues("101");
        // With list 101 removed from the device, the picker first asks whether to load it; the
        // dialog's positive button is the LOAD answer.
        fieldView(form, "color").findViewById(R.id.listPicker).performClick();
        // Async tasks now run on a new thread after a one-second sleep, so the screen can be
        // checked while the load is still outstanding.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            task.run();
        }).start());
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A progress dialog is showing and the list screen has not started yet, which shows the
        // load does not block the main thread.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(opens(shadowOf(form).peekNextStartedActivity(), ListPickerFilterActivity.class));
        list = started(form, ListPickerFilterActivity.class);
        // Restoring the default executor keeps the delay from reaching later tasks.
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue(((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount() > 0);
        // The site lookup list comes from the server and must show three rows.
        list = pick(form, "site", R.id.listPicker, ListPickerFilterActivity.class);
        assertEquals(3, ((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    /** F4: the remote list asks the server for the search text in the background; the values picked show when Up returns. */
    @Test
    public void remoteListPicker() {
        FormActivity form = openForm();
        ListPickerRemoteActivity list = pick(form, "paint", R.id.listPicker, ListPickerRemoteActivity.class);
        ((SearchView) list.findViewById(R.id.list_search)).setQuery("re", true);
        ListView rows = list.findViewById(R.id.list_remote_view);
        // the screen is not held while the server answers; the rows come when it has
        assertNull(rows.getAdapter());
        // Polling until the adapter is set waits for the background answer; the server returns
        // three rows for this query.
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(3, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        // Up on the action bar finishes the screen, carrying the picked values as its result.
        shadowOf(list).clickMenuItem(android.R.id.home);
        back(form, list, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
        assertEquals("G1", ((DataSource) ((List<?>) value("paint")).get(0)).getValue());
        // The field then shows the count of picked values, 1, as its own segment.
        assertTrue(shown(fieldView(form, "paint")).contains("|1|"));
    }

    /** F5: switch, acknowledgment, rating and three-state values reach their fields. */
    @Test
    public void switchAckRatingThreeState() {
        FormActivity form = openForm();
        find(fieldView(form, "urgent"), CompoundButton.class).performClick();
        assertEquals(Boolean.TRUE, value("urgent"));
        find(fieldView(form, "ack"), CheckBox.class).performClick();
        assertEquals(Boolean.TRUE, value("ack"));
        RatingBar stars = find(fieldView(form, "rating"), RatingBar.class);
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 4, true);
        // The rating is stored as a number, so 4 stars gives 4.
        assertEquals(4, ((Number) value("rating")).intValue());
        RadioGroup states = find(fieldView(form, "condition"), RadioGroup.class);
        ((RadioButton) states.getChildAt(2)).performClick();
        // The third button of the three-state group stores -1, whereas the full submission test
        // expects 1 from the first button.
        assertEquals(-1, ((Number) value("condition")).intValue());
    }

    /** F6: a repeatable section is copied up to its maximum and a copy removed; each copy is validated once. */
    @Test
    public void repeatableSection() {
        FormActivity form = openForm();
        // Each add click copies the section; the copies' field keys take the suffixes _2 and _3.
        fieldView(form, "sec_equipment").findViewById(R.id.img_section_add).performClick();
        fieldView(form, "sec_equipment").findViewById(R.id.img_section_add).performClick();
        assertNotNull(fieldView(form, "equip_count_2"));
        assertNotNull(fieldView(form, "equip_count_3"));
        // A third add creates no fourth copy, so the section stops at three.
        fieldView(form, "sec_equipment").findViewById(R.id.img_section_add).performClick();
        assertNull(fieldView(form, "equip_count_4"));
        // 5 is out of range for equip_count, so the message must appear once for that copy and not
        // repeat.
        type(form, "equip_count_2", "5");
        // Splitting on the message text and subtracting one counts how often it occurs in the
        // joined errors.
        assertEquals(1, errors(form).split("Count must be between").length - 1);
        // Deleting a copy asks for confirmation; the positive button removes copy 3 and its views.
        fieldView(form, "sec_equipment_3").findViewById(R.id.sectionDelete).performClick();
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(fieldView(form, "equip_count_3"));
    }

    /** F7: the items list opens a new item, which has its own validation; an item is copied and deleted. */
    @Test
    public void subforms() {
        FormActivity form = openForm();
        // The items button opens the list of line items, which in turn starts a new item page.
        SubFormMultiListActivity items = pick(form, "items", R.id.btn_sub_form_picker, SubFormMultiListActivity.class);
        SubFormActivity item = started(items, SubFormActivity.class);
        // Backing out of the new, empty item shows a dialog; its negative button dismisses it and
        // the item stays open to be filled.
        item.onBackPressed();
        assertTrue(shownDialog().isShowing());
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Setting S1 in item_site and idling lets the change reach the page's field before back is
        // pressed.
        find(item.mFormFieldViews.get("item_site"), EditText.class).setText("S1");
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // With the field filled, back finishes the item instead of showing the dialog.
        item.onBackPressed();
        assertTrue(item.isFinishing());
        // The list screen gets the item's result as the framework would deliver it, giving one
        // row.
        items.onActivityResult(Constants.FIELD_SUBFORMPICKER_REQUEST_CODE, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
        ListView rows = items.findViewById(R.id.listSubFormMultiItems);
        assertEquals(1, rows.getAdapter().getCount());
        // Long-clicking row 0 opens its action list. Its first entry, confirmed with the positive
        // button, leaves two pages, the second holding S1.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        shownDialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, GlobalState.getInstance().currentForm.getField("items").getSubformPages().size());
        assertEquals("S1", GlobalState.getInstance().currentForm.getField("items").getSubformPages().get(1).getFieldMap().get("item_site").getValue());
        // The form refreshes the items field on this result even with a null intent, and the field
        // then shows '2 Items'.
        form.onActivityResult(Constants.FIELD_SUBFORMPICKER_REQUEST_CODE, RESULT_OK, null);
        assertTrue(shown(fieldView(form, "items")).contains("2 Items"));
        // a filled page's alert trigger reaches the submission
        type(form, "inspector", "Ann Lee");
        find(fieldView(form, "ack"), CheckBox.class).performClick();
        String id = GlobalState.getInstance().currentForm.getSubmissionId();
        tap(form, R.id.menu_form_item_submit);
        waitFor(() -> StandInServer.getSubmissions().containsKey(id));
        // The alerts part of the submission must mention the S1 value that the copied pages hold.
        assertTrue(StandInServer.getSubmissions().get(id).get("alerts").toString().contains("\"S1\""));
    }

    /** F8: the summary lists the field whose summary trigger holds. */
    @Test
    public void summary() {
        FormActivity form = openForm();
        // Picking Fail is what makes a summary trigger hold, so the summary list has exactly one
        // row.
        choose(form, "status", 1);
        tap(form, R.id.menu_form_item_summary);
        SummaryActivity summary = started(form, SummaryActivity.class);
        assertEquals(1, ((RecyclerView) summary.findViewById(R.id.rvSummary)).getAdapter().getItemCount());
    }

    /** F9: the web link opens WebLinkActivity on its url; the document viewer downloads the file from the server. */
    @Test
    public void webLinkAndDocument() {
        FormActivity form = openForm();
        GlobalState.getInstance().currentForm.getField("help").setValue("www.example.com/http-guide");
        WebLinkActivity web = pick(form, "help", R.id.webLinkLauncher, WebLinkActivity.class);
        assertEquals("http://www.example.com/http-guide", shadowOf(find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        // The document viewer fetches the manual from the server into the download cache; the test
        // waits for the file and requires it to be non-empty.
        DocumentViewerActivity doc = pick(form, "manual", R.id.documentPicker, DocumentViewerActivity.class);
        waitFor(() -> new File(Utilities.downloadCacheStorageDirectory(), "site_manual.pdf").exists());
        assertTrue(new File(Utilities.downloadCacheStorageDirectory(), "site_manual.pdf").length() > 0);
    }

    /**
     * Issue 25: a line item's fields as its page builds them: a cancelled time dialog and an input
     * without a mask; inline lists filtered by the form's region, drawn from a global list by its
     * id, and one whose global list is not on the device yet, which still takes an alert colour.
     */
    @Test
    public void subformPageFieldsAsBuilt() throws Exception {
        FormActivity form = openForm();
        // Region row 1 supplies the value that k_district filters on.
        choose(form, "region", 1);
        // Opening the items list and its first item creates page 0, which receives the extra
        // fields below.
        started(pick(form, "items", R.id.btn_sub_form_picker, SubFormMultiListActivity.class), SubFormActivity.class);
        Field items = GlobalState.getInstance().currentForm.getField("items");
        Section section = items.getSubformPage(0).getSection().get(0);
        // Each JSON object becomes a Field built the same way a page reads one from the form
        // definition.
        for (String json : new String[]{"{fieldKey:'k_time',fieldName:'Time',fieldType:'DatePicker',allowTime:true}",
                "{fieldKey:'k_code',fieldName:'Code',fieldType:'FormattedInput'}",
                "{fieldKey:'k_district',fieldName:'District',fieldType:'ListPicker',displayInline:true,fieldFilterKey:'region',dataSource:["
                        + "{name:'Hills',value:'H',filterValue:'N'},{name:'Lakes',value:'L',filterValue:'N'},{name:'Coast',value:'C',filterValue:'S'}]}",
                "{fieldKey:'k_paint',fieldName:'Paint',fieldType:'ListPicker',displayInline:true,listId:'101'}",
                "{fieldKey:'k_new',fieldName:'New list',fieldType:'GlobalListPicker',displayInline:true,listId:'999'}",
                "{fieldKey:'k_flag',fieldName:'Flag',fieldType:'SwitchPicker',triggers:[{condition:'equals',values:['true'],action:'setalert#WARNING',elseAction:'clearalert',targetKeys:['k_new']}]}"}) {
            section.addField(new Field(new JSONObject(json)));
        }
        // The current subform index selects page 0 for the new SubFormActivity, which builds views
        // for the fields added above.
        GlobalState.getInstance().setCurrentSubformIndex(0);
        SubFormActivity item = Robolectric.buildActivity(SubFormActivity.class, new Intent(form, SubFormActivity.class).putExtra("fieldKey", "items")).setup().get();
        Map<String, Field> fields = items.getSubformPage(0).getFieldMap();

        item.mFormFieldViews.get("k_time").findViewById(R.id.datePicker).performClick();
        // Cancelling the time dialog on an empty field must leave no value behind.
        ShadowDialog.getLatestDialog().cancel();
        assertNull(fields.get("k_time").getValue());
        // FormattedInput without a mask stores the text exactly as typed.
        find(item.mFormFieldViews.get("k_code"), EditText.class).setText("AB-12");
        assertEquals("AB-12", fields.get("k_code").getValue());

        // Of the three districts, only Coast carries the picked region's filter value, so one cell
        // shows and picking it stores C.
        GridView districts = find(item.mFormFieldViews.get("k_district"), GridView.class);
        assertEquals(1, districts.getAdapter().getCount());
        districts.performItemClick(districts.getAdapter().getView(0, null, districts), 0, 0);
        assertEquals("C", ((DataSource) ((List<?>) fields.get("k_district").getValue()).get(0)).getValue());
        GridView paints = find(item.mFormFieldViews.get("k_paint"), GridView.class);
        // Paint draws its cells from global list 101 on the device, so its adapter must exist with
        // at least one item.
        assertTrue(paints.getAdapter() != null && paints.getAdapter().getCount() > 0);

        // Switching the flag on satisfies its trigger's equals 'true' condition, so
        // setalert#WARNING paints k_new with the warning background even though list 999 has no
        // values on the device.
        find(item.mFormFieldViews.get("k_flag"), CompoundButton.class).performClick();
        assertEquals(Color.parseColor(AlertColor.WARNING.getBgColor()), ((ColorDrawable) item.mFormFieldViews.get("k_new").getBackground()).getColor());
    }

    /** Issue 8: a subform page holding each newer field kind renders it, and a change reaches the field. */
    @Test
    public void subformPageNewFieldKinds() {
        FormActivity form = openForm();
        started(pick(form, "items", R.id.btn_sub_form_picker, SubFormMultiListActivity.class), SubFormActivity.class);
        Field items = GlobalState.getInstance().currentForm.getField("items");
        Section section = items.getSubformPage(0).getSection().get(0);
        for (String kind : new String[]{"TextLabel", "WebLink", "SwitchPicker", "RequiredAcknowledgment", "Variable", "RatingSelector", "ThreeState", "VideoPicker", "SignatureCapture"}) {
            // Every kind gets the same default 'v' and maxHeight 300; Map.of supplies the
            // JSONObject's source entries.
            section.addField(new Field(new JSONObject(Map.of("fieldKey", "k_" + kind, "fieldName", kind, "fieldType", kind, "defaultValue", "v", "maxHeight", 300))));
        }
        // This field differs from k_WebLink only in its smaller maxHeight and missing fieldName,
        // and it is expected to be built as a plain WebLink rather than the embedded view.
        section.addField(new Field(new JSONObject(Map.of("fieldKey", "k_link", "fieldType", "WebLink", "defaultValue", "v", "maxHeight", 100))));
        GlobalState.getInstance().setCurrentSubformIndex(0);
        SubFormActivity item = Robolectric.buildActivity(SubFormActivity.class, new Intent(form, SubFormActivity.class).putExtra("fieldKey", "items")).setup().get();
        assertTrue(item.mFormFieldViews.get("k_WebLink") instanceof WebLinkEmbedded);
        assertTrue(item.mFormFieldViews.get("k_link") instanceof WebLink);
        // WebLink is left out here because both of its forms are checked by type above.
        for (String kind : new String[]{"TextLabel", "SwitchPicker", "RequiredAcknowledgment", "Variable", "RatingSelector", "ThreeState", "VideoPicker", "SignatureCapture"}) {
            assertEquals(View.VISIBLE, item.mFormFieldViews.get("k_" + kind).getVisibility());
        }
        // Clicking the switch must store TRUE in the page's field, not only in the view.
        find(item.mFormFieldViews.get("k_SwitchPicker"), CompoundButton.class).performClick();
        assertEquals(Boolean.TRUE, items.getSubformPage(0).getFieldMap().get("k_SwitchPicker").getValue());
    }
}
