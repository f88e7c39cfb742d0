/*
 * Fetches the list definitions of the current account, takes the global and lookup list ids from
 * them, and then loads each list in turn: its metadata comes from GatekeeperApiClient, and its
 * stored rows are deleted and written again through DBAdapter. Global lists load before lookup
 * lists, and a progress message is shown before each one. Each list is loaded in its own try
 * block, so one failure does not stop the rest.
 */
package com.sydadex.fastfield.utility;

import android.content.Context;

import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads every global list and lookup list of the current account from the server into the
 * database, replacing the stored ones. Runs on the caller's (background) thread.
 */
public class LoadLookupGlobalLists {
    private static final String TAG = "LoadLookupGlobalLists";

    private final Context mContext;

    public LoadLookupGlobalLists(Context context) {
        mContext = context;
    }

    /**
     * The account's list definitions are {"globalLists":[{"listId":..}], "lookupLists":[{"listId":..}]}.
     * A list that fails to load is logged and the others still load.
     */
    public void loadLists(TaskProgressDialog progressDialog) {
        AuthenticateResult definitions = new LibraryUtils(mContext)
                .retrieveLookupGlobalListDefinitions(GlobalState.getInstance().getCurrentAccountId());
        // Without definitions nothing is deleted, so the stored lists stay as they were.
        if (definitions == null || definitions.getData() == null) {
            Utilities.logInfo(TAG, "loadLists - no list definitions");
            return;
        }
        JSONObject data = definitions.getData();
        ArrayList<String> globalListIds = listIds(data.optJSONArray("globalLists"));
        ArrayList<String> lookupListIds = listIds(data.optJSONArray("lookupLists"));

        for (int i = 0; i < globalListIds.size(); i++) {
            // Numbered from 1, for example "Loading Global List 1 of 3..." for the first of three
            // ids.
            updateProgress(progressDialog, String.format("Loading Global List %s of %s...", i + 1, globalListIds.size()));
            loadGlobalList(globalListIds.get(i));
        }
        for (int i = 0; i < lookupListIds.size(); i++) {
            updateProgress(progressDialog, String.format("Loading Lookup List %s of %s...", i + 1, lookupListIds.size()));
            loadLookupList(lookupListIds.get(i));
        }
    }

    /**
     * Entries may be objects or plain strings; blank ids are dropped, so the counts shown in the
     * progress messages cover only usable ids.
     */
    private static ArrayList<String> listIds(JSONArray lists) {
        ArrayList<String> ids = new ArrayList<>();
        if (lists != null) {
            for (int i = 0; i < lists.length(); i++) {
                JSONObject list = lists.optJSONObject(i);
                // An object gives its "listId", else its "id", else "", for example {"id":"42"}
                // gives "42"; a non-object entry is read as text.
                String id = list != null ? list.optString("listId", list.optString("id")) : lists.optString(i);
                if (!Utilities.stringIsBlank(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static void updateProgress(TaskProgressDialog progressDialog, String message) {
        // The progress dialog may be null, in which case loading runs without messages.
        if (progressDialog != null) {
            progressDialog.updateProgressMessage(message);
        }
    }

    private void loadGlobalList(String listId) {
        try {
            GlobalListData list = GatekeeperApiClient.getInstance().retrieveGlobalListById(listId);
            // A list the server does not return leaves the stored copy untouched.
            if (list == null) {
                Utilities.logError(TAG, "loadGlobalList - not found: " + listId);
                return;
            }
            DBAdapter db = new DBAdapter(mContext);
            // When the tables cannot be created, nothing is deleted or added for this list.
            if (db.createGlobalListTables()) {
                // The old record and values are deleted before the new ones are written, so the
                // new values replace the stored ones rather than adding to them.
                db.deleteGlobalListLookupRecord(listId);
                db.deleteGlobalListValues(listId);
                ArrayList<DataSource> values = new LibraryUtils(mContext).loadFile(list.getPath());
                if (values != null) {
                    db.addGlobalListValues(listId, values);
                } else {
                    Utilities.logError(TAG, "loadGlobalList - list file missing: " + list.getListName());
                }
                // The lookup record is added even when the list file is missing, so the list is
                // then stored without values.
                db.addGlobalListLookupRecord(list);
            }
        } catch (Exception e) {
            // Any failure is logged here, and loadLists goes on with the next id.
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("loadGlobalList - listId = %s: %s", listId, e.getMessage()));
        }
    }

    private void loadLookupList(String listId) {
        try {
            LookupData list = GatekeeperApiClient.getInstance().retrieveLookupListDefinitionById(listId);
            if (list == null) {
                Utilities.logError(TAG, "loadLookupList - not found: " + listId);
                return;
            }
            DBAdapter db = new DBAdapter(mContext);
            if (db.createLookupListTable()) {
                // The old definition and its data table are dropped, then
                // createAndLoadLookupDataTable builds and fills the table again from the fetched
                // list.
                db.deleteLookupListDefinition(listId);
                db.deleteLookupListDataTable(listId);
                db.createAndLoadLookupDataTable(list);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("loadLookupList - listId = %s: %s", listId, e.getMessage()));
        }
    }
}
