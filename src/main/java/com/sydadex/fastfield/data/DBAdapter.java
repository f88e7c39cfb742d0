/*
 * Wraps one SQLite file through a process-wide SQLiteOpenHelper: each constructor call reuses or
 * rebuilds the static helper and takes its writable database, and each public method runs its own
 * statements on it. Single-row writes mostly use insertWithOnConflict with REPLACE, so a row with
 * an existing key overwrites the old one. Multi-row loads (groups, group forms, global values,
 * lookup tables) run inside a transaction, so an exception mid-way rolls the batch back. Per-user
 * methods read the user and account from GlobalState at call time, falling back to -1. Forms are
 * written as Gson JSON merged with list-only keys from their definition text (extraJson), and
 * reads rebuild a Form that keeps the stored text as its definition.
 */
package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.GsonBuilder;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's local store over SQLite: users for offline sign-in, the form library, form instances,
 * the dispatch inbox, library groups, global lists and lookup lists. Callers make a new DBAdapter
 * per call and never close it, so all of them share one open helper (and one connection, which
 * serializes access from the UI and background threads). Rows of the library, instances,
 * dispatches and groups belong to the signed-in user. Dates are kept as "yyyy-MM-dd HH:mm:ss" in
 * the device's time zone; forms are kept as their JSON.
 */
public class DBAdapter {

    private static final String TAG = "DBAdapter";
    /**
     * Every helper built here opens this same file in the app's database directory.
     */
    private static final String DATABASE_NAME = "forms.db";
    /**
     * SQLiteOpenHelper runs onCreate only when the file is first created and calls onUpgrade when
     * this number rises, so edits to the CREATE strings alone reach only new databases.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String T_USER = "User";
    private static final String T_LIBRARY = "FormLibrary";
    private static final String T_INSTANCE = "FormInstance";
    private static final String T_DISPATCH = "FormDispatch";
    private static final String T_GROUP = "LibraryGroup";
    private static final String T_GROUP_FORM = "LibraryGroupForm";
    private static final String T_GLOBAL_LIST = "GlobalList";
    private static final String T_GLOBAL_VALUE = "GlobalListValue";
    private static final String T_LOOKUP_LIST = "LookupList";

    /**
     * userName is unique ignoring case. A REPLACE in userPersist with the same name in another
     * case, or with the same userId, therefore deletes the old row, and the "userName = ?" lookups
     * also ignore case through this collation.
     */
    private static final String CREATE_USER = "CREATE TABLE IF NOT EXISTS " + T_USER + " (userId INTEGER PRIMARY KEY, accountId INTEGER, userName TEXT COLLATE NOCASE UNIQUE, passwordHash TEXT, firstName TEXT, lastName TEXT, sessionToken TEXT, sessionExpiration INTEGER)";
    /**
     * Keyed by (formId, userId), so each user keeps one row per form and a later download of the
     * same form replaces the older version.
     */
    private static final String CREATE_LIBRARY = "CREATE TABLE IF NOT EXISTS " + T_LIBRARY + " (formId INTEGER, userId INTEGER, accountId INTEGER, formName TEXT, version INTEGER, createdAt TEXT, updatedAt TEXT, thumbnail TEXT, isSubForm INTEGER, preview INTEGER, formGuid TEXT, formJson TEXT, PRIMARY KEY (formId, userId))";
    /**
     * instanceId is the form's submission id and status holds FormStatus codes. Every dispatch
     * query on this table excludes dispatchId 0, treating it as "no dispatch".
     */
    private static final String CREATE_INSTANCE = "CREATE TABLE IF NOT EXISTS " + T_INSTANCE + " (instanceId TEXT PRIMARY KEY, formId INTEGER, userId INTEGER, accountId INTEGER, formName TEXT, version INTEGER, status INTEGER, formJson TEXT, createdAt TEXT, updatedAt TEXT, displayMask TEXT, dueDate TEXT, priority TEXT, project TEXT, location TEXT, dispatchId INTEGER, referenceId TEXT, anonToken TEXT, preview INTEGER, isSubForm INTEGER, thumbnail TEXT)";
    /**
     * dispatchId alone is the key, so one dispatch id holds one row whichever user stored it.
     */
    private static final String CREATE_DISPATCH = "CREATE TABLE IF NOT EXISTS " + T_DISPATCH + " (dispatchId INTEGER PRIMARY KEY, userId INTEGER, accountId INTEGER, formId INTEGER, formName TEXT, version INTEGER, updatedAt TEXT, referenceId TEXT, message TEXT, title TEXT, displayMask TEXT, dueDate TEXT, location TEXT, priority TEXT, project TEXT, thumbnail TEXT, dispatchStatus TEXT, formJson TEXT)";
    private static final String CREATE_GROUP = "CREATE TABLE IF NOT EXISTS " + T_GROUP + " (libraryId INTEGER, userId INTEGER, accountId INTEGER, name TEXT, PRIMARY KEY (libraryId, userId))";
    /**
     * One membership row per (library, user, form); a form in several groups gets its own copy of
     * the list columns in each.
     */
    private static final String CREATE_GROUP_FORM = "CREATE TABLE IF NOT EXISTS " + T_GROUP_FORM + " (libraryId INTEGER, userId INTEGER, formId INTEGER, formName TEXT, version INTEGER, createdAt TEXT, updatedAt TEXT, thumbnail TEXT, preview INTEGER, PRIMARY KEY (libraryId, userId, formId))";
    private static final String CREATE_GLOBAL_LIST = "CREATE TABLE IF NOT EXISTS " + T_GLOBAL_LIST + " (listId TEXT PRIMARY KEY, listName TEXT, path TEXT)";
    /**
     * Values have no key. ordinal keeps the given order and readers sort by it; numberValue may be
     * NULL.
     */
    private static final String CREATE_GLOBAL_VALUE = "CREATE TABLE IF NOT EXISTS " + T_GLOBAL_VALUE + " (listId TEXT, ordinal INTEGER, name TEXT, value TEXT, filterValue TEXT, numberValue REAL)";
    /**
     * columns holds a JSON array of the list's column names; the rows themselves live in a
     * separate table per list, named by lookupTable.
     */
    private static final String CREATE_LOOKUP_LIST = "CREATE TABLE IF NOT EXISTS " + T_LOOKUP_LIST + " (listId TEXT PRIMARY KEY, name TEXT, columns TEXT)";

    /**
     * Shared by every DBAdapter instance and replaced only under the class lock in the
     * constructor.
     */
    private static DatabaseHelper sHelper;
    /**
     * The application context the helper was built for, compared by identity to spot a new
     * Application.
     */
    private static Context sHelperContext;

    /**
     * The helper's writable database, shared with every other instance; no method here closes it,
     * since closing would close it for all of them.
     */
    private final SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only on a brand-new file. The create* methods further down re-run the same IF
            // NOT EXISTS statements on demand for groups and lists.
            db.execSQL(CREATE_USER);
            db.execSQL(CREATE_LIBRARY);
            db.execSQL(CREATE_INSTANCE);
            db.execSQL(CREATE_DISPATCH);
            db.execSQL(CREATE_GROUP);
            db.execSQL(CREATE_GROUP_FORM);
            db.execSQL(CREATE_GLOBAL_LIST);
            db.execSQL(CREATE_GLOBAL_VALUE);
            db.execSQL(CREATE_LOOKUP_LIST);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DBAdapter(Context context) {
        // Holding the application context keeps the static helper from pinning an Activity.
        Context appContext = context.getApplicationContext();
        synchronized (DBAdapter.class) {
            // One helper per application (a new one when the application is new, as in tests).
            if (sHelper == null || sHelperContext != appContext) {
                sHelper = new DatabaseHelper(appContext);
                sHelperContext = appContext;
            }
            // The first call opens or creates the file (running onCreate), and later calls return
            // the same open database. Doing it under the lock keeps the helper swap and the open
            // together across threads.
            db = sHelper.getWritableDatabase();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Users

    /**
     * Stores or replaces the user after an online sign-in, keeping a SHA-256 hash of the password.
     */
    public void userPersist(int userId, int accountId, String userName, String password, String firstName, String lastName, String sessionToken, long sessionExpiration) {
        ContentValues cv = new ContentValues();
        cv.put("userId", userId);
        cv.put("accountId", accountId);
        cv.put("userName", userName);
        // Only the hash is stored. userLogin hashes the typed password the same way and compares
        // in SQL, so both paths must go through hashPassword.
        cv.put("passwordHash", hashPassword(password));
        cv.put("firstName", firstName);
        cv.put("lastName", lastName);
        cv.put("sessionToken", sessionToken);
        cv.put("sessionExpiration", sessionExpiration);
        // REPLACE deletes any row that clashes on userId or on userName (ignoring case) before
        // inserting, so signing in again leaves one fresh row with the new session token.
        db.insertWithOnConflict(T_USER, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Offline sign-in: the stored user with this name (any case) and password, or null.
     */
    public AuthenticateResult userLogin(String userName, String password) {
        // The name compare ignores case through the column's NOCASE collation; the password hash
        // has to match exactly.
        return userQuery("userName = ? AND passwordHash = ?", new String[]{userName, hashPassword(password)});
    }

    /**
     * Offline single sign-on: the stored user with this name, or null.
     */
    public AuthenticateResult userLoginNoPassword(String userName) {
        return userQuery("userName = ?", new String[]{userName});
    }

    private AuthenticateResult userQuery(String where, String[] args) {
        // User names are unique, so at most one row matches; moveToFirst returning false means no
        // such user.
        try (Cursor c = db.query(T_USER, null, where, args, null, null, null)) {
            if (!c.moveToFirst())
                return null;
            JSONObject data = new JSONObject();
            data.put("userId", c.getInt(c.getColumnIndexOrThrow("userId")));
            data.put("accountId", c.getInt(c.getColumnIndexOrThrow("accountId")));
            data.put("userName", c.getString(c.getColumnIndexOrThrow("userName")));
            data.put("firstName", c.getString(c.getColumnIndexOrThrow("firstName")));
            data.put("lastName", c.getString(c.getColumnIndexOrThrow("lastName")));
            data.put("sessionToken", c.getString(c.getColumnIndexOrThrow("sessionToken")));
            data.put("sessionExpiration", c.getLong(c.getColumnIndexOrThrow("sessionExpiration")));
            // The row is returned as a successful result with status 200, under the same field
            // names that userPersist stored.
            return new AuthenticateResult(200, data);
        } catch (Exception e) {
            Utilities.logError(TAG, "userQuery: " + e.getMessage());
            return null;
        }
    }

    private static String hashPassword(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A null password hashes as the empty string instead of throwing.
            byte[] hash = md.digest((password != null ? password : "").getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters;
            // %02x keeps the leading zero, so byte 0x0a prints as "0a".
            for (byte b : hash)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Java platforms are required to provide SHA-256, so this is not reached on ordinary
            // input.
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Form library

    /**
     * Stores a downloaded form: its definition text (getFormDef(), else the form's JSON).
     */
    public void formLibraryAdd(Form form) {
        String json = !Utilities.stringIsBlank(form.getFormDef()) ? form.getFormDef() : toJson(form);
        // A null definition means extraJson only reads keys already present in this JSON.
        JSONObject extra = extraJson(json, null);
        ContentValues cv = new ContentValues();
        cv.put("formId", form.getFormId());
        cv.put("userId", currentUserId());
        cv.put("accountId", currentAccountId());
        cv.put("formName", form.getFormName());
        cv.put("version", form.getVersion());
        // One timestamp serves both columns when the server sent no dates, so createdAt and
        // updatedAt match.
        String now = now();
        cv.put("createdAt", dbDate(extra.optString("createdAt"), now));
        cv.put("updatedAt", dbDate(extra.optString("updatedAt"), now));
        cv.put("thumbnail", form.getFormThumbnail());
        // optBoolean gives false for a missing key, which is stored as 0.
        cv.put("isSubForm", extra.optBoolean("isSubForm") ? 1 : 0);
        cv.put("preview", extra.optBoolean("preview") ? 1 : 0);
        cv.put("formGuid", extra.optString("formGuid"));
        cv.put("formJson", json);
        db.insertWithOnConflict(T_LIBRARY, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void formLibraryDelete(int formId) {
        // Only the current user's copy is removed; other users keep theirs.
        db.delete(T_LIBRARY, "formId = ? AND userId = ?", args(formId, currentUserId()));
    }

    public void formLibraryDeleteAll() {
        // Clears the library for every user, not only the current one.
        db.delete(T_LIBRARY, null, null);
    }

    public Form formLibraryGet(int formId, int userId) {
        // userId is passed in here instead of being read from GlobalState.
        return formFromQuery("SELECT formJson FROM " + T_LIBRARY + " WHERE formId = ? AND userId = ?", args(formId, userId));
    }

    public Boolean formExists(int formId) {
        return DatabaseUtils.queryNumEntries(db, T_LIBRARY, "formId = ? AND userId = ?", args(formId, currentUserId())) > 0;
    }

    public int getFormVersionFromLibrary(int formId, int userId) {
        // IFNULL(MAX(version), 0) makes a form missing from the library read as version 0.
        return (int) DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(version), 0) FROM " + T_LIBRARY + " WHERE formId = ? AND userId = ?", args(formId, userId));
    }

    public ArrayList<FormSimple> formLibrarySimpleList() {
        return librarySimpleList(T_LIBRARY, "userId = ?", args(currentUserId()));
    }

    /**
     * Library forms whose name contains the search text.
     */
    public ArrayList<FormSimple> formLibrarySimpleList(String search) {
        // The search text goes into a bound LIKE pattern, so a % or _ the user types acts as a
        // wildcard, and SQLite's LIKE ignores case for ASCII letters.
        return librarySimpleList(T_LIBRARY, "userId = ? AND formName LIKE ?", new String[]{String.valueOf(currentUserId()), like(search)});
    }

    /**
     * The forms of one library group.
     */
    public ArrayList<FormSimple> formLibrarySimpleList(int groupId) {
        // Reads the group's cached copy in LibraryGroupForm, which insertLibraryGroupForms fills.
        return librarySimpleList(T_GROUP_FORM, "libraryId = ? AND userId = ?", args(groupId, currentUserId()));
    }

    private ArrayList<FormSimple> librarySimpleList(String table, String where, String[] whereArgs) {
        ArrayList<FormSimple> forms = new ArrayList<>();
        // Sorted by name ignoring case, so "alpha" comes before "Beta".
        try (Cursor c = db.query(table, null, where, whereArgs, null, null, "formName COLLATE NOCASE")) {
            while (c.moveToNext()) {
                FormSimple f = new FormSimple();
                f.setFormId(c.getInt(c.getColumnIndexOrThrow("formId")));
                f.setFormName(c.getString(c.getColumnIndexOrThrow("formName")));
                f.setVersion(c.getInt(c.getColumnIndexOrThrow("version")));
                f.setCreatedAt(c.getString(c.getColumnIndexOrThrow("createdAt")));
                f.setUpdatedAt(c.getString(c.getColumnIndexOrThrow("updatedAt")));
                f.setFormThumbnail(c.getString(c.getColumnIndexOrThrow("thumbnail")));
                f.setPreview(c.getInt(c.getColumnIndexOrThrow("preview")) == 1);
                // The group-form table has no accountId, isSubForm or formGuid columns;
                // getColumnIndexOrThrow would throw there, so those fields keep their defaults for
                // group lists.
                if (table.equals(T_LIBRARY)) {
                    f.setAccountId(c.getInt(c.getColumnIndexOrThrow("accountId")));
                    f.setIsSubForm(c.getInt(c.getColumnIndexOrThrow("isSubForm")) == 1);
                    f.setFormGuid(c.getString(c.getColumnIndexOrThrow("formGuid")));
                }
                forms.add(f);
            }
        }
        return forms;
    }

    // ---------------------------------------------------------------------------------------
    // Form instances

    /**
     * Records a new instance as In-Progress.
     */
    public void formInstanceAdd(Form form) {
        formInstanceAdd(form, FormStatus.IN_PROGRESS);
    }

    public void formInstanceAdd(Form form, FormStatus status) {
        ContentValues cv = instanceValues(form, status);
        // The submission id is the primary key, so adding an existing id replaces that instance
        // whole, including createdAt and owner.
        cv.put("instanceId", form.getSubmissionId());
        cv.put("userId", currentUserId());
        cv.put("accountId", currentAccountId());
        // The form's own creation stamp wins over the current time when the form has one.
        cv.put("createdAt", dbDate(form.getCreationTimeStamp(), now()));
        db.insertWithOnConflict(T_INSTANCE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Saves the instance's JSON and list columns with the given status.
     */
    public void formInstanceUpdate(Form form, FormStatus status) {
        // Matches by instance id only, so userId, accountId and createdAt keep their original
        // values; no row changes when the instance was never added.
        db.update(T_INSTANCE, instanceValues(form, status), "instanceId = ?", new String[]{form.getSubmissionId()});
    }

    private ContentValues instanceValues(Form form, FormStatus status) {
        // The definition text supplies keys the Gson JSON lacks, and the merged object is what
        // gets stored as formJson.
        JSONObject extra = extraJson(toJson(form), form.getFormDef());
        ContentValues cv = listValues(form, extra);
        cv.put("status", status.getCode());
        // Every save moves updatedAt to now, which the instance lists sort by, newest first.
        cv.put("updatedAt", now());
        // A missing token is stored as SQL NULL, which no "anonToken = ?" comparison matches.
        cv.put("anonToken", extra.optString("anonDispatchToken", null));
        cv.put("preview", extra.optBoolean("preview") ? 1 : 0);
        cv.put("isSubForm", extra.optBoolean("isSubForm") ? 1 : 0);
        return cv;
    }

    /**
     * The columns that instances and dispatches both list a form by, and its JSON.
     */
    private static ContentValues listValues(Form form, JSONObject extra) {
        ContentValues cv = new ContentValues();
        cv.put("formId", form.getFormId());
        cv.put("formName", form.getFormName());
        cv.put("version", form.getVersion());
        // Storing the merged object means formFromQuery later gives a Form whose definition still
        // carries these extra keys.
        cv.put("formJson", extra.toString());
        cv.put("displayMask", form.getDisplayMaskValue());
        // A missing due date stays NULL instead of taking a fallback.
        cv.put("dueDate", dbDate(extra.optString("dueDate"), null));
        cv.put("priority", extra.optString("priority", null));
        cv.put("project", extra.optString("project", null));
        JSONObject location = extra.optJSONObject("location");
        // The location object is kept as JSON text and parsed back by location() when the lists
        // are read.
        cv.put("location", location != null ? location.toString() : null);
        cv.put("dispatchId", form.getDispatchId());
        cv.put("referenceId", extra.optString("referenceId", null));
        cv.put("thumbnail", form.getFormThumbnail());
        return cv;
    }

    public Boolean changeFormInstanceStatus(FormStatus status, String instanceId) {
        ContentValues cv = new ContentValues();
        cv.put("status", status.getCode());
        cv.put("updatedAt", now());
        // True only when a row with that id existed. updatedAt moves as well, so the instance
        // reorders in the lists.
        return db.update(T_INSTANCE, cv, "instanceId = ?", new String[]{instanceId}) > 0;
    }

    /**
     * Whether an instance with this submission id exists.
     */
    public boolean formExists(String submissionId) {
        // Same check as formInstanceExists; taking a String keeps this overload apart from the
        // library's formExists(int).
        return formInstanceExists(submissionId);
    }

    public boolean formInstanceExists(String submissionId) {
        // Not limited to the user, since the id is the table's primary key.
        return DatabaseUtils.queryNumEntries(db, T_INSTANCE, "instanceId = ?", new String[]{submissionId}) > 0;
    }

    public void formInstanceDelete(String instanceId) {
        db.delete(T_INSTANCE, "instanceId = ?", new String[]{instanceId});
    }

    public Form formInstanceGet(String instanceId) {
        return formFromQuery("SELECT formJson FROM " + T_INSTANCE + " WHERE instanceId = ?", new String[]{instanceId});
    }

    public String formInstanceGetString(String instanceId) {
        // Gives the stored JSON text without building a Form; null when there is no such instance.
        return stringForQuery("SELECT formJson FROM " + T_INSTANCE + " WHERE instanceId = ?", new String[]{instanceId});
    }

    public long formInstanceCountByStatus(FormStatus status) {
        return DatabaseUtils.queryNumEntries(db, T_INSTANCE, "status = ? AND userId = ?", args(status.getCode(), currentUserId()));
    }

    /**
     * The user's instances with this status, newest first (or by instance id).
     */
    public ArrayList<FormSimple> formInstanceSimpleListByStatus(FormStatus status, Boolean instanceIdOrder) {
        return instanceSimpleList("status = ? AND userId = ?", args(status.getCode(), currentUserId()), instanceIdOrder);
    }

    /**
     * As above, for instances whose form name or reference (display mask or reference id)
     * contains the search text.
     */
    public ArrayList<FormSimple> formInstanceSimpleListByStatus(FormStatus status, Boolean instanceIdOrder, String search) {
        String s = like(search);
        return instanceSimpleList("status = ? AND userId = ? AND (formName LIKE ? OR displayMask LIKE ? OR referenceId LIKE ?)",
                new String[]{String.valueOf(status.getCode()), String.valueOf(currentUserId()), s, s, s}, instanceIdOrder);
    }

    private ArrayList<FormSimple> instanceSimpleList(String where, String[] whereArgs, Boolean instanceIdOrder) {
        ArrayList<FormSimple> forms = new ArrayList<>();
        // A null or false flag sorts by newest update first; true sorts by the instance id text.
        String orderBy = (instanceIdOrder != null && instanceIdOrder) ? "instanceId" : "updatedAt DESC";
        try (Cursor c = db.query(T_INSTANCE, null, where, whereArgs, null, null, orderBy)) {
            while (c.moveToNext()) {
                FormSimple f = new FormSimple();
                f.setInstanceId(c.getString(c.getColumnIndexOrThrow("instanceId")));
                f.setFormId(c.getInt(c.getColumnIndexOrThrow("formId")));
                f.setAccountId(c.getInt(c.getColumnIndexOrThrow("accountId")));
                f.setFormName(c.getString(c.getColumnIndexOrThrow("formName")));
                f.setVersion(c.getInt(c.getColumnIndexOrThrow("version")));
                f.setFormStatus(c.getInt(c.getColumnIndexOrThrow("status")));
                f.setCreatedAt(c.getString(c.getColumnIndexOrThrow("createdAt")));
                f.setUpdatedAt(c.getString(c.getColumnIndexOrThrow("updatedAt")));
                f.setDisplayMask(c.getString(c.getColumnIndexOrThrow("displayMask")));
                f.setDueDate(c.getString(c.getColumnIndexOrThrow("dueDate")));
                f.setPriority(Priority.get(c.getString(c.getColumnIndexOrThrow("priority"))));
                f.setProject(c.getString(c.getColumnIndexOrThrow("project")));
                // An unparseable location gives null for that row instead of failing the whole
                // list.
                f.setLocation(location(c.getString(c.getColumnIndexOrThrow("location"))));
                f.setPreview(c.getInt(c.getColumnIndexOrThrow("preview")) == 1);
                f.setIsSubForm(c.getInt(c.getColumnIndexOrThrow("isSubForm")) == 1);
                f.setFormThumbnail(c.getString(c.getColumnIndexOrThrow("thumbnail")));
                forms.add(f);
            }
        }
        return forms;
    }

    public Form getAnonDispatchForm(String anonToken) {
        // Not limited to a user; when several rows share the token, whichever row SQLite returns
        // first is used.
        return formFromQuery("SELECT formJson FROM " + T_INSTANCE + " WHERE anonToken = ?", new String[]{anonToken});
    }

    /**
     * The status of the local instance of a dispatch with this reference id, or null.
     */
    public FormStatus getFormStatusByRefId(String referenceId) {
        // Newest update first, so the most recently saved instance decides when several share a
        // reference id. The status comes back as text and is parsed into a FormStatus code.
        String code = stringForQuery("SELECT status FROM " + T_INSTANCE + " WHERE referenceId = ? ORDER BY updatedAt DESC", new String[]{referenceId});
        return code != null ? FormStatus.fromCode(Integer.parseInt(code)) : null;
    }

    /**
     * Whether a local instance exists of the dispatch whose id is given as text.
     */
    public Boolean formDispatchInProgress(String dispatchToken) {
        // The token is bound as text against an integer column, and SQLite's numeric affinity
        // converts it, so "42" matches dispatch 42. The "!= 0" guard keeps "0" from matching every
        // non-dispatched instance. Rows of every user count here.
        return DatabaseUtils.queryNumEntries(db, T_INSTANCE, "dispatchId = ? AND dispatchId != 0", new String[]{dispatchToken}) > 0;
    }

    public Boolean formDispatchRefInProgress(String referenceId, int userId) {
        // Limited to the given user rather than the one in GlobalState.
        return DatabaseUtils.queryNumEntries(db, T_INSTANCE, "referenceId = ? AND userId = ?", new String[]{referenceId, String.valueOf(userId)}) > 0;
    }

    public String getFormDispatchInProgressInstanceId(String dispatchToken, int userId) {
        return stringForQuery("SELECT instanceId FROM " + T_INSTANCE + " WHERE dispatchId = ? AND dispatchId != 0 AND userId = ?", new String[]{dispatchToken, String.valueOf(userId)});
    }

    public String getFormDispatchRefInProgressInstanceId(String referenceId, int userId) {
        return stringForQuery("SELECT instanceId FROM " + T_INSTANCE + " WHERE referenceId = ? AND userId = ?", new String[]{referenceId, String.valueOf(userId)});
    }

    /**
     * The dispatch ids that have a local instance, whatever its status.
     */
    public ArrayList<Integer> formDispatchInProgressIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        // DISTINCT drops repeats when several instances came from one dispatch; rows of every user
        // are included.
        try (Cursor c = db.rawQuery("SELECT DISTINCT dispatchId FROM " + T_INSTANCE + " WHERE dispatchId != 0", null)) {
            while (c.moveToNext())
                ids.add(c.getInt(0));
        }
        return ids;
    }

    /**
     * Deletes the local instance of a recalled dispatch.
     */
    public void formDispatchDeleteInProgress(int dispatchId) {
        // Because of the "!= 0" guard, passing 0 deletes nothing rather than every non-dispatched
        // instance.
        db.delete(T_INSTANCE, "dispatchId = ? AND dispatchId != 0", args(dispatchId));
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch inbox

    public void formDispatchAdd(Form form) {
        // The same merge as for instances, so the dispatch keeps the definition's reference, due
        // date, priority, project and location.
        JSONObject extra = extraJson(toJson(form), form.getFormDef());
        ContentValues cv = listValues(form, extra);
        cv.put("userId", currentUserId());
        cv.put("accountId", currentAccountId());
        cv.put("updatedAt", dbDate(extra.optString("updatedAt"), now()));
        // dispatchMessage is read first and message is the fallback; JSON with only "message":
        // "Check roof" stores "Check roof", and JSON with neither stores NULL.
        cv.put("message", extra.optString("dispatchMessage", extra.optString("message", null)));
        // The title works the same way: dispatchTitle first, then name, else NULL.
        cv.put("title", extra.optString("dispatchTitle", extra.optString("name", null)));
        cv.put("dispatchStatus", form.getDispatchStatus());
        // dispatchId (set in listValues) is the key, so storing a dispatch again replaces its row.
        db.insertWithOnConflict(T_DISPATCH, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void formDispatchDelete(int dispatchId) {
        // Deletes by id whichever user stored it.
        db.delete(T_DISPATCH, "dispatchId = ?", args(dispatchId));
    }

    public void formDispatchDeleteAll() {
        // Empties the inbox for every user.
        db.delete(T_DISPATCH, null, null);
    }

    public Form formDispatchGet(int dispatchId) {
        return formFromQuery("SELECT formJson FROM " + T_DISPATCH + " WHERE dispatchId = ?", args(dispatchId));
    }

    public long formDispatchCount() {
        return DatabaseUtils.queryNumEntries(db, T_DISPATCH, "userId = ?", args(currentUserId()));
    }

    /**
     * The id of the user's cached dispatch with this reference id, 0 when there is none.
     */
    public int getDispatchIdByReferenceId(String referenceId, int userId) {
        String id = stringForQuery("SELECT dispatchId FROM " + T_DISPATCH + " WHERE referenceId = ? AND userId = ?", new String[]{referenceId, String.valueOf(userId)});
        return id != null ? Integer.parseInt(id) : 0;
    }

    public ArrayList<FormDispatch> formDispatchList() {
        return dispatchList("userId = ?", args(currentUserId()));
    }

    /**
     * Dispatches whose form name, title or reference (reference id or display mask) contains the
     * search text.
     */
    public ArrayList<FormDispatch> formDispatchList(String search) {
        String s = like(search);
        // The four LIKE placeholders share one pattern, so the array repeats it after the user id.
        return dispatchList("userId = ? AND (formName LIKE ? OR title LIKE ? OR referenceId LIKE ? OR displayMask LIKE ?)",
                new String[]{String.valueOf(currentUserId()), s, s, s, s});
    }

    private ArrayList<FormDispatch> dispatchList(String where, String[] whereArgs) {
        ArrayList<FormDispatch> list = new ArrayList<>();
        // Newest update first.
        try (Cursor c = db.query(T_DISPATCH, null, where, whereArgs, null, null, "updatedAt DESC")) {
            while (c.moveToNext()) {
                FormDispatch d = new FormDispatch();
                d.setDispatchId(c.getInt(c.getColumnIndexOrThrow("dispatchId")));
                d.setAccountId(c.getInt(c.getColumnIndexOrThrow("accountId")));
                d.setFormId(c.getInt(c.getColumnIndexOrThrow("formId")));
                d.setFormName(c.getString(c.getColumnIndexOrThrow("formName")));
                d.setVersion(c.getInt(c.getColumnIndexOrThrow("version")));
                d.setUpdatedAt(c.getString(c.getColumnIndexOrThrow("updatedAt")));
                d.setReferenceId(c.getString(c.getColumnIndexOrThrow("referenceId")));
                d.setDispatchMessage(c.getString(c.getColumnIndexOrThrow("message")));
                d.setDispatchTitle(c.getString(c.getColumnIndexOrThrow("title")));
                d.setDisplayMask(c.getString(c.getColumnIndexOrThrow("displayMask")));
                d.setDueDate(c.getString(c.getColumnIndexOrThrow("dueDate")));
                d.setLocation(location(c.getString(c.getColumnIndexOrThrow("location"))));
                d.setPriority(Priority.get(c.getString(c.getColumnIndexOrThrow("priority"))));
                d.setProject(c.getString(c.getColumnIndexOrThrow("project")));
                d.setFormThumbnailFileName(c.getString(c.getColumnIndexOrThrow("thumbnail")));
                list.add(d);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // Library groups

    public boolean createLibraryGroupTables() {
        // Re-runs the IF NOT EXISTS statements, so calling it on a database that already has the
        // tables changes nothing; it always returns true.
        db.execSQL(CREATE_GROUP);
        db.execSQL(CREATE_GROUP_FORM);
        return true;
    }

    /**
     * Replaces the user's groups with these.
     */
    public void insertLibraryGroups(ArrayList<LibraryGroup> groups, int userId, int accountId) {
        // The delete and the inserts run in one transaction, so an exception before
        // setTransactionSuccessful restores the old set of groups.
        db.beginTransaction();
        try {
            // Only group rows are replaced here; LibraryGroupForm rows of groups that are no
            // longer listed stay.
            db.delete(T_GROUP, "userId = ?", args(userId));
            for (LibraryGroup g : groups) {
                ContentValues cv = new ContentValues();
                cv.put("libraryId", g.getLibraryId());
                cv.put("userId", userId);
                cv.put("accountId", accountId);
                cv.put("name", g.getName());
                // REPLACE lets a libraryId repeated in the incoming list keep its last entry
                // instead of failing on the key.
                db.insertWithOnConflict(T_GROUP, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<LibraryGroup> libraryGroupList() {
        ArrayList<LibraryGroup> groups = new ArrayList<>();
        // Reads the two requested columns by index, sorted by name ignoring case.
        try (Cursor c = db.query(T_GROUP, new String[]{"libraryId", "name"}, "userId = ?", args(currentUserId()), null, null, "name COLLATE NOCASE")) {
            while (c.moveToNext()) {
                LibraryGroup g = new LibraryGroup();
                g.setLibraryId(c.getInt(0));
                g.setName(c.getString(1));
                groups.add(g);
            }
        }
        return groups;
    }

    public long libraryGroupCount() {
        return DatabaseUtils.queryNumEntries(db, T_GROUP, "userId = ?", args(currentUserId()));
    }

    public void deleteLibraryGroupForms(int groupId) {
        // Call this before insertLibraryGroupForms, which only adds or replaces and never removes
        // forms that left the group.
        db.delete(T_GROUP_FORM, "libraryId = ? AND userId = ?", args(groupId, currentUserId()));
    }

    /**
     * userId comes from GlobalState here while insertLibraryGroups takes it as an argument, so
     * both should run for the same signed-in user.
     */
    public void insertLibraryGroupForms(ArrayList<FormSimple> forms, int groupId) {
        db.beginTransaction();
        try {
            for (FormSimple f : forms) {
                ContentValues cv = new ContentValues();
                cv.put("libraryId", groupId);
                cv.put("userId", currentUserId());
                cv.put("formId", f.getFormId());
                cv.put("formName", f.getFormName());
                cv.put("version", f.getVersion());
                // A null fallback stores NULL for a form without dates.
                cv.put("createdAt", dbDate(f.getCreatedAt(), null));
                cv.put("updatedAt", dbDate(f.getUpdatedAt(), null));
                cv.put("thumbnail", f.getFormThumbnail());
                cv.put("preview", f.isPreview() ? 1 : 0);
                db.insertWithOnConflict(T_GROUP_FORM, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Global lists

    public boolean createGlobalListTables() {
        db.execSQL(CREATE_GLOBAL_LIST);
        db.execSQL(CREATE_GLOBAL_VALUE);
        return true;
    }

    public void deleteGlobalListLookupRecord(String listId) {
        // Removing the record leaves the list's rows in GlobalListValue; deleteGlobalListValues
        // removes those.
        db.delete(T_GLOBAL_LIST, "listId = ?", new String[]{listId});
    }

    public void deleteGlobalListValues(String listId) {
        db.delete(T_GLOBAL_VALUE, "listId = ?", new String[]{listId});
    }

    /**
     * Values are plain inserts with no key, so adding to a list that still has values appends
     * duplicates; clear it first with deleteGlobalListValues.
     */
    public void addGlobalListValues(String listId, ArrayList<DataSource> values) {
        db.beginTransaction();
        try {
            int ordinal = 0;
            for (DataSource ds : values) {
                ContentValues cv = new ContentValues();
                cv.put("listId", listId);
                // ordinal counts up in the given order, so three values get 0, 1 and 2, and
                // getGlobalListValues sorts by it.
                cv.put("ordinal", ordinal++);
                cv.put("name", ds.getName());
                cv.put("value", ds.getValue());
                cv.put("filterValue", ds.getFilterValue());
                cv.put("numberValue", ds.getNumberValue());
                db.insert(T_GLOBAL_VALUE, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void addGlobalListLookupRecord(GlobalListData list) {
        ContentValues cv = new ContentValues();
        cv.put("listId", list.getListId());
        cv.put("listName", list.getListName());
        cv.put("path", list.getPath());
        db.insertWithOnConflict(T_GLOBAL_LIST, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<DataSource> getGlobalListValues(String listId) {
        ArrayList<DataSource> values = new ArrayList<>();
        // Sorting by ordinal gives the values back in the order they were added.
        try (Cursor c = db.query(T_GLOBAL_VALUE, new String[]{"name", "value", "filterValue", "numberValue"}, "listId = ?", new String[]{listId}, null, null, "ordinal")) {
            while (c.moveToNext()) {
                DataSource ds = new DataSource();
                ds.setName(c.getString(0));
                ds.setValue(c.getString(1));
                ds.setFilterValue(c.getString(2));
                // A NULL number leaves the value unset instead of turning into 0.0 through
                // getDouble.
                if (!c.isNull(3))
                    ds.setNumberValue(c.getDouble(3));
                values.add(ds);
            }
        }
        return values;
    }

    public void deleleGlobalLists() {
        // Clears values and then list records for every list.
        db.delete(T_GLOBAL_VALUE, null, null);
        db.delete(T_GLOBAL_LIST, null, null);
    }

    // ---------------------------------------------------------------------------------------
    // Lookup lists: a definition row (its column names as JSON) and a data table per list whose
    // columns are c0, c1, ... in the order of those names.

    public boolean createLookupListTable() {
        db.execSQL(CREATE_LOOKUP_LIST);
        return true;
    }

    public void deleteLookupListDefinition(String listId) {
        db.delete(T_LOOKUP_LIST, "listId = ?", new String[]{listId});
    }

    public void deleteLookupListDataTable(String listId) {
        // The table name is built from the id, so it can't be a bound parameter; lookupTable
        // reduces the id to letters, digits and underscores first.
        db.execSQL("DROP TABLE IF EXISTS " + lookupTable(listId));
    }

    /**
     * Stores the list's definition and builds and fills its data table.
     */
    public void createAndLoadLookupDataTable(LookupData lookup) throws Exception {
        List<String> columns = lookup.getColumns();
        // A list without columns can't form a CREATE TABLE, so it is rejected before anything is
        // dropped.
        if (columns == null || columns.isEmpty())
            throw new Exception("Lookup list " + lookup.getListId() + " has no columns");
        String table = lookupTable(lookup.getListId());
        StringBuilder create = new StringBuilder("CREATE TABLE " + table + " (");
        // Columns are named by position (c0, c1, ...), so any server column names fit, spaces
        // included; names [Code, Site Name] become c0 and c1, and lookupColumns maps names back to
        // these positions.
        for (int i = 0; i < columns.size(); i++)
            create.append(i > 0 ? ", " : "").append("c").append(i).append(" TEXT");
        create.append(")");
        db.beginTransaction();
        try {
            // Drop, create, fill and the definition row commit together, and SQLite rolls back DDL
            // too, so an exception brings back the old table and definition.
            db.execSQL("DROP TABLE IF EXISTS " + table);
            db.execSQL(create.toString());
            for (List<String> row : lookup.getRows()) {
                ContentValues cv = new ContentValues();
                // Extra cells beyond the column count are dropped, and a short row leaves its
                // trailing columns NULL; a 2-column list given [a, b, c] stores a and b, and given
                // [a] it stores a and NULL.
                for (int i = 0; i < columns.size() && i < row.size(); i++)
                    cv.put("c" + i, row.get(i));
                db.insert(table, null, cv);
            }
            ContentValues def = new ContentValues();
            def.put("listId", lookup.getListId());
            def.put("name", lookup.getName());
            // The names keep their original order, which is the order of the c-indexes.
            def.put("columns", new JSONArray(columns).toString());
            db.insertWithOnConflict(T_LOOKUP_LIST, null, def, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The list's rows as options. aliases holds the columns for name, filter key, score and value,
     * in that order (null when absent); a missing name or value column takes the other one.
     */
    public ArrayList<DataSource> getLookupListValues(String lookupListId, ArrayList<String> aliases) {
        ArrayList<DataSource> values = new ArrayList<>();
        ArrayList<String> columns = lookupColumns(lookupListId);
        // An unknown list gives an empty list rather than null; aliases itself must not be null.
        if (columns == null)
            return values;
        String[] select = new String[4];
        // Each of the four roles resolves to its c-column, or to the literal NULL when the alias
        // is missing, null or not a column of the list; aliases may hold fewer than four entries.
        for (int i = 0; i < 4; i++) {
            int index = indexOfColumn(columns, aliases.size() > i ? aliases.get(i) : null);
            select[i] = index >= 0 ? "c" + index : "NULL";
        }
        // Name and value fill in for each other. With columns [Code, Site] and aliases [Site,
        // null, null, null], the query selects c1, NULL, NULL, c1; when both are missing, both
        // stay NULL.
        if (select[0].equals("NULL"))
            select[0] = select[3];
        if (select[3].equals("NULL"))
            select[3] = select[0];
        // rowid follows the insertion order used by createAndLoadLookupDataTable, so options keep
        // the loaded row order.
        String sql = "SELECT " + select[0] + ", " + select[1] + ", " + select[2] + ", " + select[3] + " FROM " + lookupTable(lookupListId) + " ORDER BY rowid";
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                DataSource ds = new DataSource();
                ds.setName(c.getString(0));
                ds.setFilterValue(c.getString(1));
                // The score cell is text: a non-number such as "n/a" becomes 0.0, while a NULL
                // cell leaves the number unset.
                if (!c.isNull(2)) {
                    try {
                        ds.setNumberValue(Double.parseDouble(c.getString(2)));
                    } catch (NumberFormatException e) {
                        ds.setNumberValue(0.0);
                    }
                }
                ds.setValue(c.getString(3));
                values.add(ds);
            }
        }
        return values;
    }

    /**
     * Finds the first row whose search columns equal the search values (ignoring case) and gives
     * its response columns keyed by the response keys. Empty map when no row matches, null on
     * error (unknown list or column).
     */
    public HashMap<String, String> getLookupData(String listId, ArrayList<String> searchColumns, ArrayList<String> responseColumns, ArrayList<String> searchData, ArrayList<String> responseKeys) {
        try {
            ArrayList<String> columns = lookupColumns(listId);
            if (columns == null)
                return null;
            StringBuilder sql = new StringBuilder("SELECT ");
            // Only c-names produced by column() enter the SQL text. An unknown name throws
            // IllegalArgumentException, which the catch below turns into null.
            for (int i = 0; i < responseColumns.size(); i++)
                sql.append(i > 0 ? ", " : "").append(column(columns, responseColumns.get(i)));
            sql.append(" FROM ").append(lookupTable(listId)).append(" WHERE ");
            // Only pairs present in both lists are used, so three search columns with two values
            // match on the first two.
            int n = Math.min(searchColumns.size(), searchData.size());
            // Each value is bound, not inlined, and the NOCASE collation on the right-hand side
            // makes the equality ignore ASCII case.
            for (int i = 0; i < n; i++)
                sql.append(i > 0 ? " AND " : "").append(column(columns, searchColumns.get(i))).append(" = ? COLLATE NOCASE");
            // With no search pairs the WHERE clause is just "1", so LIMIT 1 returns any one row of
            // the table.
            if (n == 0)
                sql.append("1");
            sql.append(" LIMIT 1");
            HashMap<String, String> result = new HashMap<>();
            // subList(0, n) trims extra values so the number of bound arguments equals the number
            // of placeholders.
            try (Cursor c = db.rawQuery(sql.toString(), searchData.subList(0, n).toArray(new String[0]))) {
                if (c.moveToFirst()) {
                    // Keys pair with response columns by position, and surplus entries on either
                    // side are ignored; keys [a, b] with one response column give only a. No
                    // matching row leaves the map empty.
                    for (int i = 0; i < responseKeys.size() && i < responseColumns.size(); i++)
                        result.put(responseKeys.get(i), c.getString(i));
                }
            }
            return result;
        } catch (Exception e) {
            Utilities.logError(TAG, String.format("getLookupData, listId = %s : %s", listId, e.getMessage()));
            return null;
        }
    }

    public void deleleLookupLists() {
        ArrayList<String> ids = new ArrayList<>();
        // Ids are collected and the cursor is closed before any DROP runs, so no read is pending
        // on the connection while tables are dropped.
        try (Cursor c = db.query(T_LOOKUP_LIST, new String[]{"listId"}, null, null, null, null, null)) {
            while (c.moveToNext())
                ids.add(c.getString(0));
        }
        for (String id : ids)
            deleteLookupListDataTable(id);
        db.delete(T_LOOKUP_LIST, null, null);
    }

    private ArrayList<String> lookupColumns(String listId) {
        String json = stringForQuery("SELECT columns FROM " + T_LOOKUP_LIST + " WHERE listId = ?", new String[]{listId});
        // null stands both for a missing definition row and for text that isn't a JSON array;
        // callers treat either as an unknown list.
        if (json == null)
            return null;
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<String> columns = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                columns.add(array.optString(i));
            return columns;
        } catch (Exception e) {
            return null;
        }
    }

    private static int indexOfColumn(List<String> columns, String name) {
        if (name == null)
            return -1;
        for (int i = 0; i < columns.size(); i++) {
            // Names match after trimming and ignoring case, so " site name " finds "Site Name";
            // the first match wins when names repeat.
            if (columns.get(i).trim().equalsIgnoreCase(name.trim()))
                return i;
        }
        return -1;
    }

    private static String column(List<String> columns, String name) {
        int index = indexOfColumn(columns, name);
        if (index < 0)
            throw new IllegalArgumentException("Unknown lookup column " + name);
        return "c" + index;
    }

    private static String lookupTable(String listId) {
        // Each character outside letters, digits and underscore becomes an underscore, so "a-b"
        // and "a.b" both map to lookup_a_b, and a null id maps to "lookup_".
        return "lookup_" + (listId != null ? listId.replaceAll("[^A-Za-z0-9_]", "_") : "");
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private Form formFromQuery(String sql, String[] selectionArgs) {
        String json = stringForQuery(sql, selectionArgs);
        if (json == null)
            return null;
        try {
            // Text that isn't JSON, or that the Form constructor rejects, is logged below and read
            // as absent.
            Form form = new Form(new JSONObject(json));
            // The stored text also keeps the list keys the Form has no member for.
            form.setFormDef(json);
            return form;
        } catch (Exception e) {
            Utilities.logError(TAG, "Error reading stored form: " + e.getMessage());
            return null;
        }
    }

    private String stringForQuery(String sql, String[] selectionArgs) {
        try (Cursor c = db.rawQuery(sql, selectionArgs)) {
            // Only the first row's first column is read; no row gives null, as does a NULL cell.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String toJson(Form form) {
        // serializeSpecialFloatingPointValues lets Gson write NaN or Infinity fields instead of
        // throwing on them.
        return new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(form);
    }

    /**
     * The form's JSON, with keys it lacks taken from its definition text (the server's JSON, or
     * the stored JSON of a form read from here): the list columns that a Form does not carry
     * itself (referenceId, dueDate, priority, project, location...). Instances and dispatches are
     * stored in this form, so those keys survive.
     */
    private static JSONObject extraJson(String json, String formDef) {
        JSONObject obj;
        try {
            // JSON that won't parse starts from an empty object, so only the keys copied from the
            // definition survive.
            obj = new JSONObject(json);
        } catch (Exception e) {
            obj = new JSONObject();
        }
        // Skipped when there is no definition or it is the same text, since nothing could be added
        // then.
        if (!Utilities.stringIsBlank(formDef) && !formDef.equals(json)) {
            try {
                JSONObject def = new JSONObject(formDef);
                // Only these keys are copied, and only when the form's JSON lacks them, so values
                // the Form carries itself win; JSON without "dueDate" takes the definition's
                // dueDate.
                for (String key : new String[]{"createdAt", "updatedAt", "isSubForm", "preview", "formGuid", "dueDate", "priority", "project", "location", "referenceId", "anonDispatchToken", "dispatchMessage", "message", "dispatchTitle", "name"}) {
                    if (!obj.has(key) && def.has(key))
                        obj.put(key, def.get(key));
                }
            } catch (Exception e) {
                // A broken definition still returns the form's own JSON unchanged.
                Utilities.logError(TAG, "extraJson: " + e.getMessage());
            }
        }
        return obj;
    }

    private static Location location(String json) {
        if (json == null)
            return null;
        try {
            return new Location(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    private static String now() {
        // Device-local time, in the same pattern that dbDate checks for and writes.
        return DateTimeFormat.forPattern(Constants.DB_DATE_TIME_FORMAT).print(DateTime.now());
    }

    /**
     * A server date (ISO-8601, or already in the DB format) in the DB format and the device's time
     * zone; the fallback when blank, the text itself when it does not parse.
     */
    private static String dbDate(String date, String fallback) {
        if (Utilities.stringIsBlank(date))
            return fallback;
        try {
            // Text that already parses in the DB pattern is kept exactly as given.
            DateTimeFormat.forPattern(Constants.DB_DATE_TIME_FORMAT).parseDateTime(date);
            return date;
        } catch (Exception e) {
            // not in the DB format
        }
        try {
            // Joda parses the ISO text with its offset into the default zone, so printing gives
            // the device's local wall time.
            return DateTimeFormat.forPattern(Constants.DB_DATE_TIME_FORMAT).print(ISODateTimeFormat.dateTimeParser().parseDateTime(date));
        } catch (Exception e) {
            // Text in neither format is stored unchanged rather than lost.
            return date;
        }
    }

    private static String like(String search) {
        // Trims the search and wraps it in %, so a null or blank search becomes "%%" and matches
        // every row.
        return "%" + (search != null ? search.trim() : "") + "%";
    }

    private static String[] args(int... values) {
        String[] a = new String[values.length];
        // Turns ints into the String[] that SQLite bindings need; args(7, 12) gives {"7", "12"}.
        for (int i = 0; i < values.length; i++)
            a[i] = String.valueOf(values[i]);
        return a;
    }

    private static int currentUserId() {
        // Without a GlobalState instance this is -1: rows written then carry -1, and reads see
        // only such rows.
        return GlobalState.getInstance() != null ? GlobalState.getInstance().getCurrentUserId() : -1;
    }

    private static int currentAccountId() {
        return GlobalState.getInstance() != null ? GlobalState.getInstance().getCurrentAccountId() : -1;
    }
}
