/*
 * Static helpers shared across the app for text, dates, logging, dialogs, connectivity,
 * permissions, files, images and EXIF, with no state of their own apart from constant tables. Most
 * of them reach app-wide state through GlobalState.getInstance(), for the application context, the
 * preference store, the storage folder name, the account date format and the remote logger, so
 * GlobalState must be set up before they are called. Remembered field values ("memory fields") and
 * the direct-post override urls are plain preference strings, each under a key built here. The
 * storage getters create their folders on every call. The image helpers load, downsample, rotate,
 * scale and compress bitmaps, and the EXIF helpers copy tags and write the device location into
 * saved photos.
 */
package com.sydadex.fastfield.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.sydadex.fastfield.SettingsActivity;
import com.sydadex.fastfield.StartActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.location.LocationServiceHelper;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers used across the app: strings, logging, connectivity, storage, images, memory
 * fields and session.
 */
public class Utilities {
    private static final String TAG = "Utilities";
    /**
     * memoryKey joins this prefix, the form id and the field key, so form 12 with key "site" is
     * stored as "memoryField_12_site" and the same field key in two forms never collides.
     */
    private static final String MEMORY_FIELD_PREFIX = "memoryField_";
    /**
     * Preference key for the single data-post override url; the override is app-wide, not per
     * form.
     */
    private static final String DATA_POST_OVERRIDE_URL_KEY = "dataPostOverrideUrl";
    private static final String MEDIA_POST_OVERRIDE_URL_KEY = "mediaPostOverrideUrl";
    /**
     * Copied by copyExif only when stripLocation is false; MarkGeoTagImage passes true and then
     * writes the device's own location in their place.
     */
    private static final String[] EXIF_LOCATION_TAGS = {
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD };
    // Orientation is left out: images are rotated upright before they are saved.
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            ExifInterface.TAG_WHITE_BALANCE };

    /* ---------- strings and numbers ---------- */

    /**
     * True for null and for text that is empty or spaces. Other objects are judged by toString().
     */
    public static boolean stringIsBlank(Object value) {
        // trim() removes every character up to the space, so tabs and newlines also count as
        // blank; an object whose toString() gives "  " is blank too.
        return value == null || value.toString().trim().length() == 0;
    }

    /**
     * Throws on null or text that is not a number.
     */
    public static double parseDouble(String value) {
        // Double.parseDouble also accepts "NaN", "Infinity" and a trailing type letter such as
        // "1.5f", so all of these pass isNumeric as numbers.
        return Double.parseDouble(value.trim());
    }

    public static boolean isNumeric(String value) {
        // Catching Exception, not only NumberFormatException, makes null give false as well:
        // trim() on null throws a NullPointerException, which is caught here.
        try {
            parseDouble(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The text before the delimiter, at most max characters long.
     */
    public static String subStringIfExists(String text, String delimiter, int max) {
        if (text == null) {
            return "";
        }
        // The cut is at the first delimiter, then the length limit applies: "Main Site|42" with
        // "|" and max 6 gives "Main S".
        int index = text.indexOf(delimiter);
        String result = index >= 0 ? text.substring(0, index) : text;
        return result.length() > max ? result.substring(0, max) : result;
    }

    public static String commaDelimitedList(ArrayList<String> list) {
        // Items are joined with a comma and a space, so ["a", "b"] gives "a, b"; a null list gives
        // an empty string.
        return list == null ? "" : TextUtils.join(", ", list);
    }

    public static void removeDuplicates(ArrayList<String> list) {
        if (list != null) {
            // A LinkedHashSet keeps the first copy of each item in its original order, so ["b",
            // "a", "b"] becomes ["b", "a"]; the caller's list is changed in place.
            LinkedHashSet<String> unique = new LinkedHashSet<>(list);
            list.clear();
            list.addAll(unique);
        }
    }

    public static ArrayList<DataSource> removeDataSourceDuplicates(ArrayList<DataSource> list) {
        // Duplicates are found through DataSource's equals and hashCode; unlike removeDuplicates
        // this returns a new list and leaves the argument unchanged.
        return new ArrayList<>(new LinkedHashSet<>(list));
    }

    /**
     * The value as text. Text, such as a date's ISO string, is kept as it is; a list gives its
     * names joined by ", ".
     */
    public static String getString(Field field) {
        Object value = field.getValue();
        if (value instanceof String) {
            return (String) value;
        }
        // An empty list falls through to getFilteredValue, just as a null or non-text value does.
        if (value instanceof List && !((List<?>) value).isEmpty()) {
            return namesText((List<?>) value);
        }
        return field.getFilteredValue();
    }

    /**
     * The items joined by ", ": a list entry by its name, anything else as text.
     */
    public static String namesText(List<?> items) {
        ArrayList<String> names = new ArrayList<>();
        for (Object item : items) {
            // String.valueOf writes a null item as "null" instead of throwing; [DataSource named
            // "A", 5] gives "A, 5".
            names.add(item instanceof DataSource ? ((DataSource) item).getName() : String.valueOf(item));
        }
        return commaDelimitedList(names);
    }

    public static boolean emptyArray(Field field) {
        // False for a null value and for any non-list value; true only for a list with no items.
        return field.getValue() instanceof List && ((List<?>) field.getValue()).isEmpty();
    }

    public static String createUniqueIdentifier() {
        // A random UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

    public static String createUniqueFormIdentifier() {
        return UUID.randomUUID().toString();
    }

    public static float convertDpToPixel(float dp) {
        // Multiplies by the screen density: 16 dp at density 2.0 gives 32 pixels.
        return dp * GlobalState.getInstance().applicationContext.getResources().getDisplayMetrics().density;
    }

    public static String defaultBackgroundColor() {
        return "#FFFFFF";
    }

    public static String defaultFontColor() {
        return "#000000";
    }

    /* ---------- dates ---------- */

    public static Instant getUTCInstant() {
        // Instant.now() is a point on the UTC time line whatever the device's time zone is.
        return Instant.now();
    }

    /**
     * Reads a database date ("yyyy-MM-dd HH:mm:ss") or an ISO 8601 date; null when neither fits.
     */
    private static DateTime parseDbDate(String date) {
        // Blank text returns early so neither parser is tried on it.
        if (stringIsBlank(date)) {
            return null;
        }
        try {
            // The database pattern is tried first and ISO 8601 second; only a string that fails
            // both is logged and gives null.
            return DateTimeFormat.forPattern(Constants.DB_DATE_TIME_FORMAT).parseDateTime(date);
        } catch (Exception e) {
            try {
                return ISODateTimeFormat.dateTimeParser().parseDateTime(date);
            } catch (Exception ex) {
                logError(TAG, "parseDbDate: " + ex.getMessage());
                return null;
            }
        }
    }

    public static int compareDbDateStrings(String lhs, String rhs) {
        DateTime left = parseDbDate(lhs);
        DateTime right = parseDbDate(rhs);
        if (left == null || right == null) {
            // When either side cannot be read, the raw strings are compared as text, with null
            // written as "null"; otherwise the sign follows the dates, negative when lhs is
            // earlier.
            return String.valueOf(lhs).compareTo(String.valueOf(rhs));
        }
        return left.compareTo(right);
    }

    /**
     * Formats a database date with the account's date format, or the device's when the account has
     * none. The text is returned as it is when it cannot be read.
     */
    public static String getAccountDateFormatFromDbDateString(String dbDate, boolean withTime) {
        DateTime date = parseDbDate(dbDate);
        if (date == null) {
            // Unreadable text, including null, is handed back unchanged so the caller still shows
            // something.
            return dbDate;
        }
        String accountFormat = GlobalState.getInstance().getDefaultDateFormat();
        DateFormat format;
        if (!stringIsBlank(accountFormat)) {
            // The account format is used as a SimpleDateFormat pattern; with time, " h:mm a" adds
            // a 12-hour clock with an AM/PM marker. A new formatter is made on each call.
            format = new SimpleDateFormat(withTime ? accountFormat + " h:mm a" : accountFormat);
        } else if (withTime) {
            // Without an account format the device locale decides the look: a medium date, and a
            // short time when withTime is set.
            format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        } else {
            format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }
        return format.format(date.toDate());
    }

    /**
     * Days from today to the due date, negative when past due, e.g. "-2".
     */
    public static String getDueDayCount(String dueDate) {
        DateTime due = parseDbDate(dueDate);
        if (due == null) {
            return "";
        }
        // Both sides are moved to the start of their day, so only calendar days count: due
        // tomorrow morning and checked late tonight gives "1", and two days past due gives "-2".
        // Unreadable text gives an empty string.
        return String.valueOf(Days.daysBetween(DateTime.now().withTimeAtStartOfDay(), due.withTimeAtStartOfDay()).getDays());
    }

    /* ---------- logging ---------- */

    public static void logInfo(String tag, String message) {
        // String.valueOf hands Log the text "null" instead of a null message.
        Log.i(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message, boolean remote) {
        logError(tag, message);
        // Remote logging needs the flag, GlobalState and its logger; without any of them the
        // message goes only to Logcat.
        if (remote && GlobalState.getInstance() != null && GlobalState.getInstance().logger != null) {
            GlobalState.getInstance().logger.error(tag + ": " + message);
        }
    }

    public static void logException(Throwable exception) {
        // Logged under this class's tag with the stack trace, then recorded in Crashlytics as a
        // non-fatal report.
        Log.e(TAG, String.valueOf(exception.getMessage()), exception);
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    public static void logException(Throwable exception, String message) {
        // The message goes into the Crashlytics log before the exception is recorded, so it is
        // among the logs sent with that report.
        FirebaseCrashlytics.getInstance().log(message);
        logException(exception);
    }

    /**
     * Logs locally and to the remote log service.
     */
    public static void logRemote(String tag, String message) {
        logInfo(tag, message);
        // Logcat is always written; the remote copy is skipped when GlobalState or its logger is
        // not ready.
        if (GlobalState.getInstance() != null && GlobalState.getInstance().logger != null) {
            GlobalState.getInstance().logger.info(tag + ": " + message);
        }
    }

    /**
     * Remote logging only in debug mode.
     */
    public static void logRemoteDebug(String tag, String message) {
        // Either the build constant or GlobalState's debug flag turns remote logging on; otherwise
        // only Logcat receives the message.
        if (Constants.DEV_MODE || (GlobalState.getInstance() != null && GlobalState.getInstance().isDebug())) {
            logRemote(tag, message);
        } else {
            logInfo(tag, message);
        }
    }

    /* ---------- dialogs and keyboard ---------- */

    public static void showGenericAlertDialog(final Activity activity, String title, String message, final boolean finishActivity) {
        // An AlertDialog needs the activity's window, so nothing is shown for a null activity or
        // one that is finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The dialog cannot be cancelled, so OK is the only way out; when finishActivity is set,
        // OK also closes the activity.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    if (finishActivity) {
                        activity.finish();
                    }
                })
                .show();
    }

    public static void hideKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view a new, unattached View is passed instead of null, so the call still
        // reaches the input method manager.
        hideKeyBoard(activity, view != null ? view : new View(activity));
    }

    public static void hideKeyBoard(Activity activity, View view) {
        InputMethodManager inputMethod = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethod != null && view != null) {
            // Flag 0 asks for no special hide behaviour.
            inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /* ---------- connectivity and permissions ---------- */

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when the ConnectivityManager is missing or there is no active network; a connected
        // network does not prove a server can be reached.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        // Same check as isOnline, on the application context held by GlobalState.
        return isOnline(GlobalState.getInstance().applicationContext);
    }

    public static boolean deviceHasConnectivity() {
        return isOnline(GlobalState.getInstance().applicationContext);
    }

    public static boolean permissionLocation(Context context) {
        // Either fine or coarse location permission counts as granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean permissionCamera(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean permissionAudio(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Grants read and write access to the uri to every app that can handle the intent.
     */
    public static void setUriForPackages(Context context, Intent intent, Uri uri) {
        // The grant is set both as intent flags and, below, per package for each activity that can
        // answer the intent, so whichever app handles it may read and write the uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Starts the camera app, which writes its photo to the file, through the app's FileProvider.
     */
    public static void startCamera(Activity activity, File file, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name plus ".provider" and must equal the one the app's
        // FileProvider is declared with, or getUriForFile throws IllegalArgumentException; the
        // file must also lie under a path that provider shares.
        Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
        setUriForPackages(activity.getApplicationContext(), intent, uri);
        // With EXTRA_OUTPUT the camera writes the full image to the file; the result reaches the
        // activity's onActivityResult under requestCode.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, requestCode);
    }

    /* ---------- app and session ---------- */

    public static int getVersionCode(Context context) {
        try {
            // 0 only when the app's own package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The versionName from the package info; an empty string only when the lookup fails.
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Single sign-on when an organisation's SSO url was stored at sign-in, or the app is configured
     * with one.
     */
    public static boolean isSingleSignOn(Activity activity) {
        // True when either the "ssoUrl" preference stored at sign-in or the configured single
        // sign-on url is not blank.
        return !stringIsBlank(GlobalState.getInstance().getPreferenceString("ssoUrl")) || !stringIsBlank(GlobalState.getInstance().getSingleSignOnUrl());
    }

    /**
     * Goes back to StartActivity with type=logout, which ends the session and shows the sign-in.
     */
    public static void logout(Activity activity) {
        // The user name is logged remotely before the session screens are left.
        logRemote(TAG, "logout: " + GlobalState.getInstance().getCurrentUserName());
        Intent intent = new Intent(activity, StartActivity.class);
        intent.putExtra("type", "logout");
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to screens of the
        // ended session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Asks for the settings password and opens the settings when it matches.
     */
    public static void authenticateAndStartSettingsActivity(final Activity activity) {
        final EditText password = new EditText(activity);
        // The text is masked as a password while typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
                .setTitle("Settings Password")
                .setMessage("Enter the password to open the settings.")
                .setView(password)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("OK", (dialog, which) -> {
                    // The comparison is exact and case-sensitive; when no settings password is
                    // set, getSettingsPwd gives null and no entry matches.
                    if (password.getText().toString().equals(GlobalState.getInstance().getSettingsPwd())) {
                        activity.startActivity(new Intent(activity, SettingsActivity.class));
                    } else {
                        Toast.makeText(activity, "Incorrect password", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /* ---------- preferences: direct post overrides and memory fields ---------- */

    public static void saveDataPostOverrideUrl(Context context, String url) {
        // The Context parameter is not needed; the url goes to GlobalState's preference store
        // under a fixed key.
        GlobalState.getInstance().addPreferenceString(DATA_POST_OVERRIDE_URL_KEY, url);
    }

    public static String retrieveDataPostOverrideUrl(Context context) {
        return GlobalState.getInstance().getPreferenceString(DATA_POST_OVERRIDE_URL_KEY);
    }

    public static void saveMediaPostOverrideUrl(Context context, String url) {
        GlobalState.getInstance().addPreferenceString(MEDIA_POST_OVERRIDE_URL_KEY, url);
    }

    public static String retrieveMediaPostOverrideUrl(Context context) {
        return GlobalState.getInstance().getPreferenceString(MEDIA_POST_OVERRIDE_URL_KEY);
    }

    private static String memoryKey(int formId, String key) {
        return MEMORY_FIELD_PREFIX + formId + "_" + key;
    }

    public static void saveMemoryFieldAlpha(Context context, int formId, String key, String value) {
        // Text values are stored as they are.
        GlobalState.getInstance().addPreferenceString(memoryKey(formId, key), value);
    }

    public static String retrieveMemoryFieldAlpha(Context context, int formId, String key) {
        return GlobalState.getInstance().getPreferenceString(memoryKey(formId, key));
    }

    public static void saveMemoryFieldNumeric(Context context, int formId, String key, Double value) {
        // A Double is stored as its text, so 3.0 becomes "3.0"; null is passed on as null.
        GlobalState.getInstance().addPreferenceString(memoryKey(formId, key), value == null ? null : String.valueOf(value));
    }

    public static Double retrieveMemoryFieldNumeric(Context context, int formId, String key) {
        String value = GlobalState.getInstance().getPreferenceString(memoryKey(formId, key));
        // isNumeric guards against a missing or non-number value, so those give null instead of
        // throwing.
        return isNumeric(value) ? parseDouble(value) : null;
    }

    public static void saveMemoryFieldListPicker(Context context, int formId, String key, ArrayList<DataSource> values) {
        // Gson normally throws on NaN or Infinity; serializeSpecialFloatingPointValues lets such
        // values inside a DataSource be written.
        GlobalState.getInstance().addPreferenceString(memoryKey(formId, key), values == null ? null
                : new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(values));
    }

    /**
     * The remembered selections that are still among the field's options (all of them when the
     * field has no options loaded); null when nothing was remembered.
     */
    public static ArrayList<DataSource> retrieveMemoryFieldListPicker(Context context, int formId, String key, Field field) throws JSONException {
        String json = GlobalState.getInstance().getPreferenceString(memoryKey(formId, key));
        // Null means nothing has been remembered, which is not the same as an empty selection
        // ("[]").
        if (json == null) {
            return null;
        }
        // Malformed JSON throws JSONException to the caller; each element must be a JSON object,
        // turned into a DataSource by its JSONObject constructor.
        JSONArray array = new JSONArray(json);
        ArrayList<DataSource> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            DataSource item = new DataSource(array.getJSONObject(i));
            // Membership uses DataSource.equals: remembered [A, B] with options [B, C] gives [B];
            // when the field has no options loaded, everything remembered is kept.
            if (field.getDataSource() == null || field.getDataSource().isEmpty() || field.getDataSource().contains(item)) {
                values.add(item);
            }
        }
        return values;
    }

    public static void clearMemoryField(Context context, int formId, String key) {
        // Clearing stores null under the field's key, so retrieve gives null afterwards.
        GlobalState.getInstance().addPreferenceString(memoryKey(formId, key), null);
    }

    /* ---------- storage ---------- */

    private static String directory(File dir) {
        // Creates the folder and any parents before returning its path, so callers can write at
        // once; an existing folder is left as it is.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static File getInternalStorageDirectoryRoot() {
        return GlobalState.getInstance().applicationContext.getFilesDir();
    }

    /**
     * The app's own storage: one folder per form instance, plus the caches below.
     */
    public static String getInternalStorageDirectory() {
        // A sub-folder of the app's files folder, named by GlobalState; each cache folder below is
        // nested in it and created on demand.
        return directory(new File(getInternalStorageDirectoryRoot(), GlobalState.getInstance().getStorageDirectoryName()));
    }

    public static String downloadCacheStorageDirectory() {
        return directory(new File(getInternalStorageDirectory(), "download_cache"));
    }

    public static String inlinePhotosCacheStorageDirectory() {
        return directory(new File(getInternalStorageDirectory(), "inline_photos"));
    }

    public static String customMenuStorageDirectory() {
        return directory(new File(getInternalStorageDirectory(), "custom_menus"));
    }

    public static String getInternalCacheDirectory() {
        // The cache folder is returned as it is, without a mkdirs call.
        return GlobalState.getInstance().applicationContext.getCacheDir().getAbsolutePath();
    }

    /**
     * Where older versions kept their files, on shared external storage.
     */
    public static String getLegacyExternalFileStorageDirectoryPath() {
        // A folder of the same name at the root of shared external storage.
        return new File(Environment.getExternalStorageDirectory(), GlobalState.getInstance().getStorageDirectoryName()).getAbsolutePath();
    }

    public static void copyLegacyFilesToScopedStorage() throws IOException {
        // Copies the whole tree into internal storage; the originals stay, and a file with the
        // same name is overwritten, since FileOutputStream truncates it.
        copyDirectory(new File(getLegacyExternalFileStorageDirectoryPath()), new File(getInternalStorageDirectory()));
    }

    private static void copyDirectory(File source, File target) throws IOException {
        File[] files = source.listFiles();
        // listFiles gives null for a missing folder, a plain file or a read error; this is turned
        // into an IOException, so a missing legacy folder stops the copy with an error.
        if (files == null) {
            throw new IOException("Cannot read folder " + source.getPath());
        }
        // The target is created before its children are copied into it, at every level of the
        // recursion.
        target.mkdirs();
        for (File file : files) {
            if (file.isDirectory()) {
                copyDirectory(file, new File(target, file.getName()));
            } else {
                copyFile(file, new File(target, file.getName()));
            }
        }
    }

    /**
     * Number of files in the folder and its sub-folders.
     */
    public static int getFilesCount(File dir) {
        File[] files = dir.listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                // Only files are counted, not the folders themselves: a folder with 2 files and a
                // sub-folder holding 3 gives 5; an unreadable folder counts 0.
                count += file.isDirectory() ? getFilesCount(file) : 1;
            }
        }
        return count;
    }

    public static void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        // Children go first because File.delete cannot remove a non-empty folder; for a plain file
        // listFiles gives null and only the file itself is deleted.
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        dir.delete();
    }

    public static void deleteFile(String path) {
        // The result is not checked, so a missing file is silently ignored.
        new File(path).delete();
    }

    public static boolean fileExists(String dir, String name) {
        // A blank name gives false before any File is built.
        return !stringIsBlank(name) && new File(dir, name).exists();
    }

    /**
     * Whether a form's preloaded media file is already in its cache folder.
     */
    public static boolean isCached(String name, FieldType fieldType) {
        // Inline photos have their own cache and every other field type shares the download cache;
        // either folder is created by the check if missing.
        String dir = FieldType.INLINE_PHOTO.equals(fieldType) ? inlinePhotosCacheStorageDirectory() : downloadCacheStorageDirectory();
        return fileExists(dir, name);
    }

    public static String readFileString(String path) throws IOException {
        // try-with-resources closes the file even when reading fails.
        try (InputStream in = new FileInputStream(path)) {
            return readStream(in);
        }
    }

    public static String readAssetsFile(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return readStream(in);
        } catch (IOException e) {
            logException(e);
            logError(TAG, "readAssetsFile " + name + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * The stream is read to its end and is not closed here; closing stays with the caller.
     */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Bytes are decoded as UTF-8 only once at the end, so a multi-byte character split across
        // two buffer reads still comes out whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Writes the stream to the file and gives the number of bytes written. The stream is left open.
     */
    public static int copy(InputStream in, File file) throws IOException {
        // Parent folders are created first so the FileOutputStream can open the file.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        int total = 0;
        // An existing file is truncated and replaced; only the output stream is closed here.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
        }
        return total;
    }

    public static void copyFile(InputStream in, File file) throws IOException {
        try {
            copy(in, file);
        } finally {
            // The input stream is closed in finally, so it is released even when the copy throws.
            in.close();
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        // The FileInputStream opened here is closed by copyFile(InputStream, File).
        copyFile(new FileInputStream(source), target);
    }

    /* ---------- images ---------- */

    public static boolean isImage(String url) {
        if (url == null) {
            return false;
        }
        // Only the uri path is tested, lowercased, so a url whose path ends in ".JPG" followed by
        // a query string still counts as an image.
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)$");
    }

    public static Bitmap decodeBitmapFromPath(String path) {
        // BitmapFactory gives null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap loadImageByPath(String dir, String name) {
        return loadImageByPath(dir, name, false);
    }

    /**
     * Null when the file is missing or not an image. With downSample, large images are read at a
     * reduced size, at most about Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE on their longer side.
     */
    public static Bitmap loadImageByPath(String dir, String name, boolean downSample) {
        if (stringIsBlank(name)) {
            return null;
        }
        String path = new File(dir, name).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (downSample) {
            // The first pass reads only the image size into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // The sample doubles while halving again stays at or above the limit: with a limit of
            // 1000 and a 4000-pixel side, 4000/2 and 4000/4 pass, 4000/8 fails, so the sample is 4
            // and the image loads at 1000; powers of two match how BitmapFactory applies
            // inSampleSize.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE) {
                sample *= 2;
            }
            // Fresh options drop inJustDecodeBounds, so the second decode returns real pixels at
            // the chosen sample.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getRotatedBitmapImage(Bitmap bitmap, int exifOrientation) {
        int degrees;
        // Only the three pure rotations are turned; normal, flipped or transposed orientations
        // return the same bitmap unchanged.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            default: return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A new bitmap is made with filtering; at 90 or 270 degrees width and height swap, so
        // 4000x3000 becomes 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The overlay drawn over the base, at the base's size.
     */
    public static Bitmap flattenImages(Bitmap base, Bitmap overlay) {
        // The result is always ARGB_8888, so transparency in the overlay is kept.
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, null);
        // The overlay is drawn at the top-left without scaling: a larger overlay is cut at the
        // base's edges, a smaller one covers only the top-left part.
        canvas.drawBitmap(overlay, 0, 0, null);
        return result;
    }

    /**
     * The size at which an ImageView shows its drawable when fitted and centred.
     */
    public static Point getDisplayedImageSize(ImageView imageView) {
        // The area inside the padding is where the drawable can be shown.
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        Drawable drawable = imageView.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // With no drawable, or one without an intrinsic size (reported as 0 or below), the
            // whole inner area is returned.
            return new Point(viewWidth, viewHeight);
        }
        // The smaller of the two ratios fits the drawable inside the view, as with fit-centre: a
        // 300x300 area and a 600x400 drawable give scale 0.5 and 300x200. The view's actual scale
        // type is not read.
        float scale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
        return new Point(Math.round(drawable.getIntrinsicWidth() * scale), Math.round(drawable.getIntrinsicHeight() * scale));
    }

    private static Bitmap scaleToMax(Bitmap bitmap, int maxSize) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Images already within the limit are returned as they are, never enlarged.
        if (longer <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longer;
        // Both sides shrink by the same factor: 4000x3000 with max 1000 gives 0.25 and 1000x750;
        // max(1, ...) keeps at least one pixel, so 5000x2 becomes 1000x1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private static void writeImage(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        // A null bitmap is logged and no file is written.
        if (bitmap == null) {
            logError(TAG, "writeImage: no image for " + file.getName());
            return;
        }
        // The folder is created and an existing file of the same name is overwritten.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            // Write errors are logged, not thrown, so callers cannot see that the file is missing.
            logException(e);
            logError(TAG, "writeImage " + file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Writes dir/nameNoExt.jpg with its longer side at most maxSize.
     */
    public static void saveImageJPEG(Bitmap bitmap, int maxSize, String nameNoExt, String dir, int quality) {
        writeImage(bitmap == null ? null : scaleToMax(bitmap, maxSize), new File(dir, nameNoExt + ".jpg"), Bitmap.CompressFormat.JPEG, quality);
    }

    public static void saveImageJPEG(Bitmap bitmap, int width, int height, String nameNoExt, String dir, int quality) {
        // The image is stretched to exactly width by height, so its aspect ratio can change.
        writeImage(bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true),
                new File(dir, nameNoExt + ".jpg"), Bitmap.CompressFormat.JPEG, quality);
    }

    public static void saveImagePNG(Bitmap bitmap, int width, int height, String nameNoExt, String dir) {
        // PNG is lossless, so 100 is passed; the compress quality has no effect on PNG.
        writeImage(bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true),
                new File(dir, nameNoExt + ".png"), Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Saves as PNG when the field's photo quality is "png...", otherwise as JPEG ("jpghigh",
     * "jpgmed", "jpglow"), matching Field.getPhotoFileExt().
     */
    public static void saveImage(Bitmap bitmap, int maxSize, String nameNoExt, String dir, String photoQuality) {
        // The check ignores case; a null quality gives the default JPEG.
        String quality = photoQuality == null ? "" : photoQuality.toLowerCase();
        if (quality.startsWith("png")) {
            writeImage(bitmap == null ? null : scaleToMax(bitmap, maxSize), new File(dir, nameNoExt + ".png"), Bitmap.CompressFormat.PNG, 100);
        } else {
            // "high" is checked before "low": "jpghigh" gives 90, "jpglow" gives 50, and "jpgmed"
            // or anything else gives 70.
            int jpegQuality = quality.contains("high") ? 90 : quality.contains("low") ? 50 : 70;
            saveImageJPEG(bitmap, maxSize, nameNoExt, dir, jpegQuality);
        }
    }

    /**
     * The name of a form photo's thumbnail: "thumb_" and the name, as a JPEG.
     */
    public static String thumbnailName(String photoFileName) {
        // Only a trailing .png or .jpeg is replaced, in any case: "IMG1.png" gives
        // "thumb_IMG1.jpg" and "a.JPEG" gives "thumb_a.jpg"; a .jpg name keeps its extension.
        return "thumb_" + photoFileName.replaceAll("(?i)\\.png$|(?i)\\.jpeg$", ".jpg");
    }

    /**
     * Deletes a form photo with its thumbnail, capture copy and drawing overlay.
     */
    public static void deleteFormFieldPhoto(Form form, String fileNameWithExt) {
        if (form == null || stringIsBlank(fileNameWithExt)) {
            return;
        }
        String dir = form.mediaDirectory();
        // The capture and overlay copies may be PNG, so a PNG form of the name is built: for
        // "p.jpg" the files p.jpg, thumb_p.jpg, capture_p.jpg, capture_p.png and overlay_p.png are
        // removed; missing ones are ignored.
        String png = fileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$", ".png");
        new File(dir, fileNameWithExt).delete();
        new File(dir, thumbnailName(fileNameWithExt)).delete();
        new File(dir, "capture_" + fileNameWithExt).delete();
        new File(dir, "capture_" + png).delete();
        new File(dir, "overlay_" + png).delete();
    }

    /**
     * Deletes the photo at the position of the field's value (a name, a list of names or a list of
     * MultiPhoto).
     */
    public static void deleteFormFieldPhoto(Form form, Field field, int position) {
        Object value = field.getValue();
        // A list value is replaced by its item at the position; outside the list's range the list
        // itself stays, which is neither a MultiPhoto nor a String, so nothing is deleted. A
        // single name is deleted whatever the position.
        if (value instanceof List && position >= 0 && position < ((List<?>) value).size()) {
            value = ((List<?>) value).get(position);
        }
        if (value instanceof MultiPhoto) {
            value = ((MultiPhoto) value).getPhoto();
        }
        if (value instanceof String) {
            deleteFormFieldPhoto(form, (String) value);
        }
    }

    public static boolean exifIsMissingLocation(ExifInterface exif) {
        // getLatLong gives null when the latitude or longitude tags are absent or cannot be read.
        return exif.getLatLong() == null;
    }

    /**
     * Copies the common EXIF tags; without location tags when stripLocation is set.
     */
    public static void copyExif(ExifInterface destination, ExifInterface source, boolean stripLocation) {
        // Either side being null makes this a no-op.
        if (destination == null || source == null) {
            return;
        }
        copyExifTags(destination, source, EXIF_TAGS);
        if (!stripLocation) {
            copyExifTags(destination, source, EXIF_LOCATION_TAGS);
        }
    }

    private static void copyExifTags(ExifInterface destination, ExifInterface source, String[] tags) {
        for (String tag : tags) {
            String value = source.getAttribute(tag);
            // Tags the source lacks are skipped, so the destination keeps any value it already has
            // for them.
            if (value != null) {
                destination.setAttribute(tag, value);
            }
        }
    }

    /**
     * Writes the device's current location into the image's EXIF, keeping the source's other tags.
     * False when there is no location fix or the file cannot be written.
     */
    public static boolean MarkGeoTagImage(String path, Context context, ExifInterface source) {
        // Without a current location fix nothing is written and the image file is left untouched.
        FastFieldLocation location = LocationServiceHelper.getInstance(context).getLocationObject();
        if (location == null) {
            logInfo(TAG, "MarkGeoTagImage: no location for " + path);
            return false;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            // The source's location tags are not copied, so only the device location set below
            // ends up in the file; a null source leaves only that location.
            copyExif(exif, source, true);
            exif.setLatLong(location.getLatitude(), location.getLongitude());
            // saveAttributes rewrites the file; without it the new tags would stay in memory only.
            exif.saveAttributes();
            return true;
        } catch (IOException e) {
            logException(e);
            logError(TAG, "MarkGeoTagImage " + path + ": " + e.getMessage());
            return false;
        }
    }
}
