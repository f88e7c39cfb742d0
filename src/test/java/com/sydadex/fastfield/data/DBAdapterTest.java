/*
 * Drives the app's local database through LibraryUtils and DBAdapter under Robolectric, so a real
 * SQLite store backs each call. Each test writes its own rows and reads them back through the same
 * helpers the screens use. The tests cover an instance's status moves, an offline sign-in against
 * a stored user, a dispatch found by its reference, and a lookup row found by column values.
 * Several checks only hold if the store holds nothing else, because they count rows.
 */
package com.sydadex.fastfield.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.LibraryUtils;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The local store through the app's own callers: an instance's life, offline sign-in, the
 * dispatch inbox and a lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    /**
     * Robolectric's application context, which every DBAdapter and LibraryUtils in these tests is
     * built over.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formInstanceLifecycle() throws Exception {
        // A minimal definition with an empty page array; the id 1001 is what
        // retrieveFormInstanceForm must hand back later.
        Form form = new Form(new JSONObject("{\"formId\":1001,\"formName\":\"Site Inspection\",\"version\":2,\"page\":[]}"));
        LibraryUtils.startFormInstance(form, context);
        // Read after startFormInstance so it is the id the stored instance carries, as the next
        // assertions check.
        String id = form.getSubmissionId();

        // Expecting exactly one row means the store must hold no other in-progress instance when
        // this test starts.
        ArrayList<FormSimple> inProgress = LibraryUtils.retrieveFormInstancesByStatus(context, FormStatus.IN_PROGRESS, false);
        assertEquals(1, inProgress.size());
        assertEquals(id, inProgress.get(0).getInstanceId());
        assertEquals("Site Inspection", inProgress.get(0).getFormName());
        // parseDateTime throws when updatedAt does not match the pattern, so this line fails the
        // test without needing an assert.
        DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(inProgress.get(0).getUpdatedAt());

        assertTrue(new LibraryUtils(context).changeFormInstanceStatus(FormStatus.SYNC, id));
        // One status change has to move the row, dropping the IN_PROGRESS count to 0 and raising
        // SYNC to 1.
        assertEquals(0, LibraryUtils.retrieveFormInstanceCountByStatus(context, FormStatus.IN_PROGRESS));
        assertEquals(1, LibraryUtils.retrieveFormInstanceCountByStatus(context, FormStatus.SYNC));
        // "inspect" finds "Site Inspection" although the name has a capital I, so the search
        // matches a part of the name and ignores case. "audit" matches nothing.
        assertEquals(1, LibraryUtils.retrieveFormInstancesByStatus(context, FormStatus.SYNC, false, "inspect").size());
        assertEquals(0, LibraryUtils.retrieveFormInstancesByStatus(context, FormStatus.SYNC, false, "audit").size());
        assertEquals(1001, LibraryUtils.retrieveFormInstanceForm(id, context).getFormId());

        // After deletion the count is 0, and retrieveFormInstanceForm gives null rather than
        // throwing.
        LibraryUtils.deleteFormInstance(id, context);
        assertEquals(0, LibraryUtils.retrieveFormInstanceCountByStatus(context, FormStatus.SYNC));
        assertNull(LibraryUtils.retrieveFormInstanceForm(id, context));
    }

    @Test
    public void offlineSignInAfterStoredSignIn() {
        // The stored session expires 3600000 ms, one hour, after now.
        new DBAdapter(context).userPersist(7, 3, "ann", "secret", "Ann", "Lee", "token-7", System.currentTimeMillis() + 3600000L);

        // "ANN" finds the user stored as "ann", so the user name is matched without regard to
        // case.
        AuthenticateResult result = new DBAdapter(context).userLogin("ANN", "secret");
        assertNotNull(result);
        assertEquals(7, result.getUserId());
        assertEquals(3, result.getAccountId());
        assertEquals("token-7", result.getSessionToken());
        // A wrong password yields null rather than a result.
        assertNull(new DBAdapter(context).userLogin("ann", "wrong"));
    }

    @Test
    public void dispatchFoundByReferenceId() throws Exception {
        // The dispatch fields sit beside the form definition; dueDate is in ISO form with a UTC
        // zone.
        JSONObject json = new JSONObject("{\"formId\":1001,\"formName\":\"Site Inspection\",\"version\":2,\"page\":[],"
                + "\"dispatchId\":55,\"referenceId\":\"REF-77\",\"dispatchTitle\":\"Pump house\",\"dueDate\":\"2030-01-15T09:00:00Z\"}");
        Form form = new Form(json);
        form.setFormDef(json.toString());
        new DBAdapter(context).formDispatchAdd(form);

        LibraryUtils utils = new LibraryUtils(context);
        assertEquals(1, LibraryUtils.retrieveFormDispatchCount(context));
        // The exact reference text finds the dispatch row, and its dispatchId of 55 comes back.
        Form found = utils.retrieveDispatchFormByReferenceId("REF-77");
        assertNotNull(found);
        assertEquals(55, found.getDispatchId());
        // The lower-case filter "ref-77" still finds "REF-77", so the inbox filter ignores case.
        ArrayList<FormDispatch> inbox = utils.loadLocalFormDispatchLibrary("ref-77");
        assertEquals(1, inbox.size());
        assertEquals("Pump house", inbox.get(0).getDispatchTitle());
        // The ISO due date must come back in "yyyy-MM-dd HH:mm:ss" form, or parseDateTime throws.
        DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(inbox.get(0).getDueDate());
    }

    @Test
    public void lookupDataFoundBySearchColumns() throws Exception {
        DBAdapter db = new DBAdapter(context);
        // The list table is created first, then the data table for "parts" is built and filled
        // from the JSON rows.
        assertTrue(db.createLookupListTable());
        db.createAndLoadLookupDataTable(new LookupData(new JSONObject("{\"id\":\"parts\",\"name\":\"Parts\",\"columns\":[\"Code\",\"Name\",\"Price\"],"
                + "\"data\":[{\"Code\":\"A1\",\"Name\":\"Nut\",\"Price\":\"0.10\"},{\"Code\":\"B2\",\"Name\":\"Bolt\",\"Price\":\"0.25\"}]}")));

        // The arguments are the list id, the search columns, the return columns, the search values
        // and the result keys. "b2" matches the row with Code "B2" regardless of case, and each
        // return column lands under the result key at the same index: Name under partName, Price
        // under partPrice.
        HashMap<String, String> result = db.getLookupData("parts", new ArrayList<>(Arrays.asList("Code")),
                new ArrayList<>(Arrays.asList("Name", "Price")), new ArrayList<>(Arrays.asList("b2")),
                new ArrayList<>(Arrays.asList("partName", "partPrice")));
        assertEquals("Bolt", result.get("partName"));
        assertEquals("0.25", result.get("partPrice"));
        // When no row has Code Z9, the lookup returns an empty map, not null.
        assertTrue(db.getLookupData("parts", new ArrayList<>(Arrays.asList("Code")), new ArrayList<>(Arrays.asList("Name")),
                new ArrayList<>(Arrays.asList("Z9")), new ArrayList<>(Arrays.asList("partName"))).isEmpty());
    }
}
