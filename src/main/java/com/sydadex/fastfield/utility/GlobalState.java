/*
 * Keeps process-wide app state in one Application subclass. onCreate stores the object as a static
 * instance, reads build-time strings from resources, and opens a private SharedPreferences file
 * named after the storage directory string. It then sets up crash reporting, logging and the image
 * loader, and loads the persisted values into fields through refreshStoredState. Most setters
 * write both the field and the preference through one shared editor, so later reads come from
 * memory. Some preferences are keyed per user or per account by prefixing the id, and
 * refreshStoredState reads those prefixes with the ids it has just loaded. The data-post
 * credentials, the custom menu list and the current form live only in memory.
 */
package com.sydadex.fastfield.utility;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.ConfigurationCompat;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.logentries.android.AndroidLogger;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.enums.LibraryListSortChoice;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Android builds the Application and calls its onCreate before other components start. Until that
 * call, getInstance returns null.
 */
public class GlobalState extends Application implements LifecycleObserver {
    private static final String TAG = "GlobalState";
    private static GlobalState instance;
    private String appVersion = "";

    /**
     * Preference keys for the values that refreshStoredState reloads. Renaming one orphans
     * whatever is already stored under the old key, and the field falls back to its default.
     */
    private final String TWO_PANE_KEY = "state_isTwoPane";
    private final String MENU_POSITION_KEY = "state_menuSelectedPosition";
    private final String CURRENT_USER_KEY = "state_currentUserId";
    private final String CURRENT_USERNAME_KEY = "state_currentUserName";
    private final String CURRENT_PWD_KEY = "state_currentPwd";
    private final String CURRENT_ACCOUNT_KEY = "state_currentAccountId";
    private final String IS_DISPATCH_LAUNCH_KEY = "state_isDispatchLaunch";
    private final String IS_DISPATCH_REF_LAUNCH_KEY = "state_isDispatchRefLaunch";
    private final String IS_ANON_LAUNCH_KEY = "state_isAnonDispatchLaunch";
    private final String IS_OPEN_FORM_LAUNCH_KEY = "state_isOpenFormLaunch";
    private final String IS_OPEN_FORM_LOADING_KEY = "state_isOpenFormLoading";
    private final String IS_OPEN_INBOX_KEY = "state_isOpenInBox";
    private final String NOTIFICATION_TARGET_USER = "state_notificationTargetUserName";
    private final String LAUNCH_TOKEN_KEY = "state_launchToken";
    private final String IS_RETURN_TO_URL_KEY = "state_isReturnToUrl";
    private final String RETURN_URL_KEY = "state_returnUrl";
    private final String WORK_OFFLINE_KEY = "state_workOffline";
    private final String AUTO_SYNC_FORMS_KEY = "state_autoSyncForms";
    private final String DEUBG_MODE_KEY = "state_debugMode";
    private final String PROD_URL_KEY = "state_prodUrl";
    private final String DAYS_TO_KEEP_FORMS_KEY = "state_daysToKeepForms";
    private final String FULL_NAME_KEY = "state_fullName";
    private final String NEEDS_LOCATION_KEY = "state_needsLocation";
    private final String CLEAR_COOKIES_KEY = "state_clearCookies";
    private final String IS_SUBMITTED_KEY = "state_isSubmitted";
    private final String DIRECT_DATA_POST_METHOD_KEY = "state_directDataPostMethod";
    private final String IS_NEW_SUBFORMS_KEY = "state_isNewSubforms";
    private final String IS_KIOSK_MODE_KEY = "state_isKioskMode";
    private final String KIOSK_FORM_ID_KEY = "state_kioskFormId";
    private final String HAS_TWO_FACTOR_KEY = "state_hasTwoFactor";
    private final String OPEN_FORM_FIELDS_KEY = "state_openFormFields";
    private final String CURRENT_SUBFORM_INDEX_KEY = "state_currentSubFormIndex";
    private final String IS_LOGGED_IN_KEY = "state_isLoggedIn";
    private final String SESSION_TOKEN_KEY = "state_sessionToken";
    private final String SESSION_TOKEN_EXP_KEY = "state_sessionTokenExp";

    /**
     * Held in memory only. Nothing in this class stores it, so it is null again after the process
     * restarts.
     */
    public Form currentForm = null;

    private boolean isTwoPane = false;
    private int mMenuSelectedPosition = Constants.MENU_IN_PROGRESS;
    /**
     * -1 is both the initial value and the default read back when no user id is stored.
     * refreshStoredState also uses it as the prefix of per-user keys, so with no user the keys
     * look like "-1_formsMenuHidden".
     */
    private int currentUserId = -1;
    private String currentUserName = "";
    private String currentPassword = "";
    private int currentAccountId = -1;
    private boolean isDispatchLaunch = false;
    private boolean isDispatchRefLaunch = false;
    private boolean isAnonDispatchLaunch = false;
    private boolean isOpenFormLaunch = false;
    private boolean isOpenFormLoading = false;
    private boolean isOpenInBox = false;
    private String notificationTargetUserName;
    private String launchToken;
    private boolean isReturnToURLOnSubmit = false;
    private String returnUrl;
    private boolean workOffline = false;
    private boolean autoSyncForms = true;
    private boolean debug = false;
    private String prodUrl = "";
    private boolean emailOnSubmit = false;
    /**
     * -1 is the initial value and also the default when the key is missing.
     */
    private int daysToKeepSubmittedForms = -1;
    private String fullName = null;
    private boolean needsLocation = false;
    private boolean clearCookies = false;
    private boolean isSubmitted = false;
    private String dataPostSecurityMethod;
    /**
     * These three credentials are memory only: their setters skip the preferences and
     * refreshStoredState does not reload them.
     */
    private String dataPostUserName;
    private String dataPostPassword;
    private String dataPostAPIKey;
    private boolean newSubForms = false;
    private boolean formsMenuHidden = false;
    /**
     * The library, kiosk and switch-accounts menu flags start hidden and also default to true when
     * reloaded. The other menu flags default to false.
     */
    private boolean libraryMenuHidden = true;
    private boolean inBoxMenuHidden = false;
    private boolean syncMenuHidden = false;
    private boolean submittedMenuHidden = false;
    private boolean kioskMenuHidden = true;
    private boolean switchAccountsMenuHidden = true;
    private boolean editFormMenuHidden = false;
    private boolean copyEditMenuHidden = false;
    private String defaultDateFormat;
    private boolean kioskMode = false;
    private int kioskFormId = 0;
    private int customMenuVersion = 0;
    /**
     * Lazily filled by getCustomMenus from customMenuFile. It is never written to preferences.
     */
    private ArrayList<CustomMenu> customMenus;
    private String customMenuFile;
    private boolean hasTwoFactor = false;
    private HashMap<String, String> openFormFields;
    private int currentSubformIndex = 0;
    private boolean isLoggedIn = false;
    private String sessionToken;
    /**
     * Epoch milliseconds in UTC. It is 0 when nothing is stored.
     */
    private long sessionTokenExpUtcMillis;
    /**
     * Stamped at the end of each refreshStoredState and read by getMillisSinceRefresh.
     */
    private long lastRefreshUtcMillis;

    /**
     * These values come from string resources in onCreate and are never written to preferences.
     */
    private String storageDirectoryName = "";
    private String singleSignOnUrl = "";
    private String ssoReturnUrl = "";
    private boolean whiteLabel;
    private boolean passwordProtectSettings;
    private boolean allowEditSubmittedForms;
    private String settingsPwd;

    /**
     * The two maps are inverses of each other. createLibraryListSortMaps fills them in onCreate,
     * and they are null before that.
     */
    private Map<LibraryListSortChoice, Integer> libraryListSortEnumToIdMap;
    private Map<Integer, LibraryListSortChoice> libraryListSortIdToEnumMap;

    private SharedPreferences mSharedPreferences;
    /**
     * One editor is shared by every setter. Each apply commits all edits pending on it, including
     * any a caller queued without applying.
     */
    private SharedPreferences.Editor mPrefEdit;

    public AndroidLogger logger = null;
    public boolean appIsBackgrounded;

    public Context applicationContext = null;

    public GlobalState() { }

    public static GlobalState getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first, so that code run later in this method can reach the object through
        // getInstance.
        GlobalState.instance = this;
        applicationContext = this.getApplicationContext();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Read before the preferences are opened, because this string names the preferences file.
        storageDirectoryName = getApplicationContext().getString(R.string.storage_directory_name);
        singleSignOnUrl = getApplicationContext().getString(R.string.single_signon_url);
        ssoReturnUrl = getApplicationContext().getString(R.string.sso_return_url);
        // Boolean.parseBoolean yields true only for the text "true" in any letter case; any other
        // resource text gives false.
        whiteLabel = Boolean.parseBoolean(getApplicationContext().getString(R.string.is_white_label));
        passwordProtectSettings = Boolean.parseBoolean(getApplicationContext().getString(R.string.password_protect_settings));
        allowEditSubmittedForms = Boolean.parseBoolean(getApplicationContext().getString(R.string.allow_edit_submitted_forms));
        settingsPwd = getApplicationContext().getString(R.string.settings_password);
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        mSharedPreferences = getApplicationContext().getSharedPreferences(storageDirectoryName, Context.MODE_PRIVATE);
        mPrefEdit = mSharedPreferences.edit();
        // In dev mode collection is switched off and any reports already queued are deleted, so
        // nothing from a dev run is uploaded later.
        if (!Constants.DEV_MODE) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } else {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
            FirebaseCrashlytics.getInstance().deleteUnsentReports();
        }
        logger = AndroidLogger.getLogger(this.getApplicationContext(), "YOUR_LOGENTRIES_TOKEN");
        // Must run before any image is loaded, since ImageLoader refuses work until init has been
        // called.
        initImageLoader(getApplicationContext());
        // Must follow the preference setup above, because every field it fills is read from
        // mSharedPreferences.
        refreshStoredState();
        // If the package lookup fails, appVersion keeps its empty default.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {}
        // The sort getters dereference these maps, so calling them before this line would throw a
        // NullPointerException.
        createLibraryListSortMaps();
        // Forces the light theme whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // Releases the shared location helper before the application goes away.
        LocationServiceHelper.destroy();
        super.onTerminate();
    }

    /**
     * Runs decode threads one step below normal priority (NORM_PRIORITY 5 gives 4). Downloaded
     * images go to a disc cache with no size cap under the download cache directory. Debug logging
     * is on.
     */
    private void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .discCache(new UnlimitedDiscCache(new File(Utilities.downloadCacheStorageDirectory())))
                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Only delegates to the superclass; none of the caches held here are released.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Goes through getCustomMenus, so the list is lazily loaded if needed. The scan returns the
     * first menu whose index matches; for indexes 1, 3, 3 and id 3, that is the first menu indexed
     * 3. It returns null when the list is null, empty or has no match.
     */
    public CustomMenu getCustomMenu(int id) {
        ArrayList<CustomMenu> customMenus = getCustomMenus();
        if (customMenus != null && customMenus.size() > 0) {
            for(CustomMenu m : customMenus) {
                if (m.getMenuIndex() == id) {
                    return m;
                }
            }
        }

        return null;
    }

    /**
     * Both maps must list the same pairs. A new sort choice added to only one of them makes the
     * round trip between the enum and the menu id fall back to NAME.
     */
    private void createLibraryListSortMaps() {
        // Create the enum -> id map
        libraryListSortEnumToIdMap = new HashMap<>();
        libraryListSortEnumToIdMap.put(LibraryListSortChoice.CREATED_DATE, R.id.menu_item_sort_created_date);
        libraryListSortEnumToIdMap.put(LibraryListSortChoice.DUE_DATE, R.id.menu_item_sort_due_date);
        libraryListSortEnumToIdMap.put(LibraryListSortChoice.LOCATION, R.id.menu_item_sort_location);
        libraryListSortEnumToIdMap.put(LibraryListSortChoice.MODIFIED_DATE, R.id.menu_item_sort_modified_date);
        libraryListSortEnumToIdMap.put(LibraryListSortChoice.NAME, R.id.menu_item_sort_name);
        libraryListSortEnumToIdMap.put(LibraryListSortChoice.PRIORITY, R.id.menu_item_sort_priority);
        libraryListSortEnumToIdMap.put(LibraryListSortChoice.PROJECT, R.id.menu_item_sort_project);

        // Create the id -> enum map
        libraryListSortIdToEnumMap = new HashMap<>();
        libraryListSortIdToEnumMap.put(R.id.menu_item_sort_created_date, LibraryListSortChoice.CREATED_DATE);
        libraryListSortIdToEnumMap.put(R.id.menu_item_sort_due_date, LibraryListSortChoice.DUE_DATE);
        libraryListSortIdToEnumMap.put(R.id.menu_item_sort_location, LibraryListSortChoice.LOCATION);
        libraryListSortIdToEnumMap.put(R.id.menu_item_sort_modified_date, LibraryListSortChoice.MODIFIED_DATE);
        libraryListSortIdToEnumMap.put(R.id.menu_item_sort_name, LibraryListSortChoice.NAME);
        libraryListSortIdToEnumMap.put(R.id.menu_item_sort_priority, LibraryListSortChoice.PRIORITY);
        libraryListSortIdToEnumMap.put(R.id.menu_item_sort_project, LibraryListSortChoice.PROJECT);
    }

    /**
     * An unmapped choice, or null (HashMap.get(null) returns null here), gives the name sort
     * item's id.
     */
    public int getLibraryListSortResourceId(LibraryListSortChoice sortChoice) {
        Integer choice = libraryListSortEnumToIdMap.get(sortChoice);
        if (choice != null) {
            return choice;
        } else {
            return R.id.menu_item_sort_name;
        }
    }

    /**
     * Any resource id not in the map, such as an unrelated menu item, yields NAME.
     */
    public LibraryListSortChoice getLibraryListSortEnumValue(int resourceId) {
        LibraryListSortChoice result = LibraryListSortChoice.NAME;

        LibraryListSortChoice choice = libraryListSortIdToEnumMap.get(resourceId);
        if (choice != null) {
            result = choice;
        }

        return result;
    }

    /**
     * Every default here matches the field's initializer, so missing keys behave like a fresh
     * install. The order matters: currentUserId must be read before the per-user keys, and
     * currentAccountId before the per-account keys. setCurrentUserId and setCurrentAccountId alone
     * do not reload those keyed values; they follow the new ids only after this method runs.
     */
    public void refreshStoredState() {
        this.isTwoPane = mSharedPreferences.getBoolean(TWO_PANE_KEY, false);
        this.mMenuSelectedPosition = mSharedPreferences.getInt(MENU_POSITION_KEY, Constants.MENU_IN_PROGRESS);
        this.currentUserId = mSharedPreferences.getInt(CURRENT_USER_KEY, -1);
        this.currentUserName = mSharedPreferences.getString(CURRENT_USERNAME_KEY, "");
        this.currentPassword = mSharedPreferences.getString(CURRENT_PWD_KEY, "");
        this.currentAccountId = mSharedPreferences.getInt(CURRENT_ACCOUNT_KEY, -1);
        this.isDispatchLaunch = mSharedPreferences.getBoolean(IS_DISPATCH_LAUNCH_KEY, false);
        this.isDispatchRefLaunch = mSharedPreferences.getBoolean(IS_DISPATCH_REF_LAUNCH_KEY, false);
        this.isAnonDispatchLaunch = mSharedPreferences.getBoolean(IS_ANON_LAUNCH_KEY, false);
        this.isOpenFormLaunch = mSharedPreferences.getBoolean(IS_OPEN_FORM_LAUNCH_KEY, false);
        this.isOpenFormLoading = mSharedPreferences.getBoolean(IS_OPEN_FORM_LOADING_KEY, false);
        this.isOpenInBox = mSharedPreferences.getBoolean(IS_OPEN_INBOX_KEY, false);
        this.notificationTargetUserName = mSharedPreferences.getString(NOTIFICATION_TARGET_USER,null);
        this.launchToken = mSharedPreferences.getString(LAUNCH_TOKEN_KEY,null);
        this.isReturnToURLOnSubmit = mSharedPreferences.getBoolean(IS_RETURN_TO_URL_KEY, false);
        this.returnUrl = mSharedPreferences.getString(RETURN_URL_KEY, null);
        this.workOffline = mSharedPreferences.getBoolean(WORK_OFFLINE_KEY, false);
        this.autoSyncForms = mSharedPreferences.getBoolean(AUTO_SYNC_FORMS_KEY, true);
        this.debug = mSharedPreferences.getBoolean(DEUBG_MODE_KEY, false);
        this.prodUrl = mSharedPreferences.getString(PROD_URL_KEY, "");
        this.daysToKeepSubmittedForms = mSharedPreferences.getInt(DAYS_TO_KEEP_FORMS_KEY, -1);
        this.fullName = mSharedPreferences.getString(FULL_NAME_KEY, null);
        this.needsLocation = mSharedPreferences.getBoolean(NEEDS_LOCATION_KEY, false);
        this.clearCookies = mSharedPreferences.getBoolean(CLEAR_COOKIES_KEY, false);
        this.isSubmitted = mSharedPreferences.getBoolean(IS_SUBMITTED_KEY, false);
        this.dataPostSecurityMethod = mSharedPreferences.getString (DIRECT_DATA_POST_METHOD_KEY, null);
        this.newSubForms = mSharedPreferences.getBoolean(IS_NEW_SUBFORMS_KEY, false);
        this.kioskMode = mSharedPreferences.getBoolean(IS_KIOSK_MODE_KEY, false);
        this.kioskFormId = mSharedPreferences.getInt(KIOSK_FORM_ID_KEY, 0);
        this.hasTwoFactor = mSharedPreferences.getBoolean(HAS_TWO_FACTOR_KEY, false);
        this.currentSubformIndex = mSharedPreferences.getInt(CURRENT_SUBFORM_INDEX_KEY, 0);
        this.isLoggedIn = mSharedPreferences.getBoolean(IS_LOGGED_IN_KEY, false);
        this.sessionToken = mSharedPreferences.getString(SESSION_TOKEN_KEY, null);
        this.sessionTokenExpUtcMillis = mSharedPreferences.getLong(SESSION_TOKEN_EXP_KEY, 0L);
        // Stored as the JSON written by setDeepLinkOpenFormFields. When the key is absent, null is
        // what gets passed to the unpacker.
        this.openFormFields = LibraryUtils.unpackDeepLinkOpenFormFields(mSharedPreferences.getString(OPEN_FORM_FIELDS_KEY, null));
        // Uses a literal key outside the constant set; setEmailOnSubmit writes the same literal.
        this.emailOnSubmit = mSharedPreferences.getBoolean("emailOnSubmit", false);
        // Per-user key: for user 42 this reads "42_formsMenuHidden", so each user keeps their own
        // menu visibility.
        this.formsMenuHidden = mSharedPreferences.getBoolean(currentUserId + "_formsMenuHidden", false);
        this.libraryMenuHidden = mSharedPreferences.getBoolean(currentUserId + "_libraryMenuHidden", true);
        this.inBoxMenuHidden = mSharedPreferences.getBoolean(currentUserId + "_inBoxMenuHidden", false);
        this.syncMenuHidden = mSharedPreferences.getBoolean(currentUserId + "_syncMenuHidden", false);
        this.submittedMenuHidden = mSharedPreferences.getBoolean(currentUserId + "_submittedMenuHidden", false);
        this.kioskMenuHidden = mSharedPreferences.getBoolean(currentUserId + "_kioskMenuHidden", true);
        this.switchAccountsMenuHidden = mSharedPreferences.getBoolean(currentUserId + "_switchAccountsMenuHidden", true);
        this.copyEditMenuHidden = mSharedPreferences.getBoolean(currentUserId + "_copyEditMenuHidden", false);
        this.editFormMenuHidden = mSharedPreferences.getBoolean(currentUserId + "_editFormMenuHidden", false);
        this.defaultDateFormat = mSharedPreferences.getString(currentUserId + "_defaultDateFormat",null);
        // Per-account key: account 7 reads "7_customMenuFile". Changing the file name here does
        // not clear the cached customMenus list.
        this.customMenuFile = mSharedPreferences.getString(currentAccountId + "_customMenuFile",null);
        this.customMenuVersion = mSharedPreferences.getInt(currentAccountId + "_customMenuVersion", 0);
        lastRefreshUtcMillis = Utilities.getUTCInstant().toEpochMilli();
    }

    public long getLastRefreshUtcMillis() { return lastRefreshUtcMillis; }

    /**
     * Example: with a refresh at 1,000,000 and a current time of 1,060,000, the result is 60,000
     * ms.
     */
    public long getMillisSinceRefresh() {
        return (Utilities.getUTCInstant().toEpochMilli() - lastRefreshUtcMillis);
    }

    public String getStorageDirectoryName() {
        return storageDirectoryName;
    }

    public String getSingleSignOnUrl() {
        return singleSignOnUrl;
    }

    public String getSsoReturnUrl() {
        return ssoReturnUrl;
    }

    public boolean isWhiteLabel() {
        return whiteLabel;
    }

    public boolean isPasswordProtectSettings() {
        return passwordProtectSettings;
    }

    public boolean isAllowEditSubmittedForms() {
        return allowEditSubmittedForms;
    }

    public String getSettingsPwd() {
        return settingsPwd;
    }

    public boolean isTwoPane() {
        return isTwoPane;
    }

    /**
     * Each persisting setter follows this pattern: update the field, then queue the preference and
     * apply. apply updates the in-memory preferences at once and writes to disk in the background.
     */
    public void setTwoPane(boolean isTwoPane) {
        this.isTwoPane = isTwoPane;
        mPrefEdit.putBoolean(TWO_PANE_KEY, isTwoPane);
        mPrefEdit.apply();
    }

    public int getMenuSelectedPosition() {
        return mMenuSelectedPosition;
    }

    public void setMenuSelectedPosition(int menuSelectedPosition) {
        this.mMenuSelectedPosition = menuSelectedPosition;
        mPrefEdit.putInt(MENU_POSITION_KEY, menuSelectedPosition);
        mPrefEdit.apply();
    }

    public int getCurrentUserId() {
        return currentUserId;
    }

    /**
     * Does not reload the per-user menu flags or the date format for the new id;
     * refreshStoredState does that.
     */
    public void setCurrentUserId(int currentUserId) {
        this.currentUserId = currentUserId;
        mPrefEdit.putInt(CURRENT_USER_KEY, currentUserId);
        mPrefEdit.apply();
    }

    public String getCurrentUserName() { return currentUserName; }

    public void setCurrentUserName(String userName) {
        this.currentUserName = userName;
        mPrefEdit.putString(CURRENT_USERNAME_KEY, currentUserName);
        mPrefEdit.apply();
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String password) {
        // Kept in memory only, for the account switch's sign-in: the preferences file is readable
        // from backups.
        this.currentPassword = password;
        // The removal also deletes any copy stored earlier under this key. refreshStoredState
        // reads this key, so it gets the empty default.
        mPrefEdit.remove(CURRENT_PWD_KEY);
        mPrefEdit.apply();
    }

    public int getCurrentAccountId() {
        return currentAccountId;
    }

    public void setCurrentAccountId(int currentAccountId) {
        this.currentAccountId = currentAccountId;
        mPrefEdit.putInt(CURRENT_ACCOUNT_KEY, currentAccountId);
        mPrefEdit.apply();
    }

    public boolean isDispatchLaunch() { return isDispatchLaunch; }

    public void setDispatchLaunch(boolean launch) {
        this.isDispatchLaunch = launch;
        mPrefEdit.putBoolean(IS_DISPATCH_LAUNCH_KEY, launch);
        mPrefEdit.apply();
    }

    public boolean isDispatchRefLaunch() { return isDispatchRefLaunch; }

    public void setDispatchRefLaunch(boolean launch) {
        this.isDispatchRefLaunch = launch;
        mPrefEdit.putBoolean(IS_DISPATCH_REF_LAUNCH_KEY, launch);
        mPrefEdit.apply();
    }

    public boolean isAnonDispatchLaunch() { return isAnonDispatchLaunch; }

    public void setAnonDispatchLaunch(boolean launch) {
        this.isAnonDispatchLaunch = launch;
        mPrefEdit.putBoolean(IS_ANON_LAUNCH_KEY, launch);
        mPrefEdit.apply();
    }

    public boolean isOpenFormLaunch() { return isOpenFormLaunch; }

    public void setOpenFormLaunch(boolean launch) {
        this.isOpenFormLaunch = launch;
        mPrefEdit.putBoolean(IS_OPEN_FORM_LAUNCH_KEY, launch);
        mPrefEdit.apply();
    }

    public boolean isOpenFormLoading() { return isOpenFormLoading; }

    public void setOpenFormLoading(boolean formLoading) {
        this.isOpenFormLoading = formLoading;
        mPrefEdit.putBoolean(IS_OPEN_FORM_LOADING_KEY, formLoading);
        mPrefEdit.apply();
    }

    public boolean isOpenInBox() { return isOpenInBox; }

    public void setOpenInBox(boolean openInBox) {
        this.isOpenInBox = openInBox;
        mPrefEdit.putBoolean(IS_OPEN_INBOX_KEY, openInBox);
        mPrefEdit.apply();
    }

    public String getLaunchToken() {
        return launchToken;
    }

    /**
     * Passing null to putString removes the entry, and refreshStoredState then reads it back as
     * null.
     */
    public void setLaunchToken(String token) {
        this.launchToken = token;
        mPrefEdit.putString(LAUNCH_TOKEN_KEY, token);
        mPrefEdit.apply();
    }

    public boolean isReturnToURLOnSubmit() { return isReturnToURLOnSubmit; }

    public void setReturnToURLOnSubmit(boolean returnToURLOnSubmit) {
        this.isReturnToURLOnSubmit = returnToURLOnSubmit;
        mPrefEdit.putBoolean(IS_RETURN_TO_URL_KEY, returnToURLOnSubmit);
        mPrefEdit.apply();
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    /**
     * A null URL removes the stored entry, and refreshStoredState reads it back as null.
     */
    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
        mPrefEdit.putString(RETURN_URL_KEY, returnUrl);
        mPrefEdit.apply();
    }

    public boolean isWorkOffline() { return workOffline; }

    public void setWorkOffline(boolean workOffline) {
        this.workOffline = workOffline;
        mPrefEdit.putBoolean(WORK_OFFLINE_KEY, workOffline);
        mPrefEdit.apply();
    }

    public boolean isAutoSyncForms() { return autoSyncForms; }

    public void setAutoSyncForms(boolean autoSyncForms) {
        this.autoSyncForms = autoSyncForms;
        mPrefEdit.putBoolean(AUTO_SYNC_FORMS_KEY, autoSyncForms);
        mPrefEdit.apply();
    }

    public boolean isDebug() { return debug; }

    public void setDebug(boolean debug) {
        this.debug = debug;
        mPrefEdit.putBoolean(DEUBG_MODE_KEY, debug);
        mPrefEdit.apply();
    }

    public String getProdUrl() {
        return prodUrl;
    }

    public void setProdUrl(String prodUrl) {
        this.prodUrl = prodUrl;
        mPrefEdit.putString(PROD_URL_KEY, prodUrl);
        mPrefEdit.apply();
    }

    public boolean isEmailOnSubmit() { return emailOnSubmit; }

    public void setEmailOnSubmit(boolean emailOnSubmit) {
        this.emailOnSubmit = emailOnSubmit;
        mPrefEdit.putBoolean("emailOnSubmit", emailOnSubmit);
        mPrefEdit.apply();
    }

    public int getDaysToKeepSubmittedForms() { return daysToKeepSubmittedForms; }

    /**
     * Whatever count is given is stored as is, including the -1 default.
     */
    public void setDaysToKeepSubmittedForms(int days) {
        this.daysToKeepSubmittedForms = days;
        mPrefEdit.putInt(DAYS_TO_KEEP_FORMS_KEY, days);
        mPrefEdit.apply();
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
        mPrefEdit.putString(FULL_NAME_KEY, fullName);
        mPrefEdit.apply();
    }

    public boolean isNeedsLocation() { return needsLocation; }

    public void setNeedsLocation(boolean needsLocation) {
        this.needsLocation = needsLocation;
        mPrefEdit.putBoolean(NEEDS_LOCATION_KEY, needsLocation);
        mPrefEdit.apply();
    }

    public boolean isClearCookies() {
        return clearCookies;
    }

    public void setClearCookies(boolean clearCookies) {
        this.clearCookies = clearCookies;
        mPrefEdit.putBoolean(CLEAR_COOKIES_KEY, clearCookies);
        mPrefEdit.apply();
    }

    public boolean isSubmitted() {
        return isSubmitted;
    }

    public void setSubmitted(boolean isSubmitted) {
        this.isSubmitted = isSubmitted;
        mPrefEdit.putBoolean(IS_SUBMITTED_KEY, isSubmitted);
        mPrefEdit.apply();
    }

    public String getDataPostSecurityMethod() { return dataPostSecurityMethod; }

    public void setDataPostSecurityMethod(String dataPostSecurityMethod) {
        this.dataPostSecurityMethod = dataPostSecurityMethod;
        mPrefEdit.putString(DIRECT_DATA_POST_METHOD_KEY, dataPostSecurityMethod);
        mPrefEdit.apply();
    }

    public String getDataPostUserName() { return dataPostUserName; }

    /**
     * Memory only, like the other data-post credentials.
     */
    public void setDataPostUserName(String dataPostUserName) { this.dataPostUserName = dataPostUserName; }

    public String getDataPostPassword() { return dataPostPassword; }

    public void setDataPostPassword(String dataPostPassword) { this.dataPostPassword = dataPostPassword; }

    public String getDataPostAPIKey() { return dataPostAPIKey; }

    public void setDataPostAPIKey(String dataPostAPIKey) { this.dataPostAPIKey = dataPostAPIKey; }

    public boolean isNewSubForms() {
        return newSubForms;
    }

    public void setNewSubForms(boolean newSubForms) {
        this.newSubForms = newSubForms;
        mPrefEdit.putBoolean(IS_NEW_SUBFORMS_KEY, newSubForms);
        mPrefEdit.apply();
    }

    public boolean isFormsMenuHidden() { return formsMenuHidden; }

    /**
     * The key uses the id passed in, not the field. The in-memory flag changes whichever id is
     * given, so passing another user's id updates the current flag while storing it under that
     * other user's key.
     */
    public void setFormsMenuHidden(int currentUserId, boolean formsMenuHidden) {
        this.formsMenuHidden = formsMenuHidden;
        mPrefEdit.putBoolean(currentUserId + "_formsMenuHidden", formsMenuHidden);
        mPrefEdit.apply();
    }

    public boolean isLibraryMenuHidden() { return libraryMenuHidden; }

    public void setLibraryMenuHidden(int currentUserId, boolean libraryMenuHidden) {
        this.libraryMenuHidden = libraryMenuHidden;
        mPrefEdit.putBoolean(currentUserId + "_libraryMenuHidden", libraryMenuHidden);
        mPrefEdit.apply();
    }

    public boolean isInBoxMenuHidden() { return inBoxMenuHidden; }

    public void setInBoxMenuHidden(int currentUserId, boolean inBoxMenuHidden) {
        this.inBoxMenuHidden = inBoxMenuHidden;
        mPrefEdit.putBoolean(currentUserId + "_inBoxMenuHidden", inBoxMenuHidden);
        mPrefEdit.apply();
    }

    public boolean isSyncMenuHidden() { return syncMenuHidden; }

    public void setSyncMenuHidden(int currentUserId, boolean syncMenuHidden) {
        this.syncMenuHidden = syncMenuHidden;
        mPrefEdit.putBoolean(currentUserId + "_syncMenuHidden", syncMenuHidden);
        mPrefEdit.apply();
    }

    public boolean isSubmittedMenuHidden() { return submittedMenuHidden; }

    public void setSubmittedMenuHidden(int currentUserId, boolean submittedMenuHidden) {
        this.submittedMenuHidden = submittedMenuHidden;
        mPrefEdit.putBoolean(currentUserId + "_submittedMenuHidden", submittedMenuHidden);
        mPrefEdit.apply();
    }

    public boolean isKioskMenuHidden() { return kioskMenuHidden; }

    public void setKioskMenuHidden(int currentUserId, boolean kioskMenuHidden) {
        this.kioskMenuHidden = kioskMenuHidden;
        mPrefEdit.putBoolean(currentUserId + "_kioskMenuHidden", kioskMenuHidden);
        mPrefEdit.apply();
    }

    public boolean isSwitchAccountsMenuHidden() { return switchAccountsMenuHidden; }

    public void setSwitchAccountsMenuHidden(int currentUserId, boolean switchAccountsMenuHidden) {
        this.switchAccountsMenuHidden = switchAccountsMenuHidden;
        mPrefEdit.putBoolean(currentUserId + "_switchAccountsMenuHidden", switchAccountsMenuHidden);
        mPrefEdit.apply();
    }

    public String getDefaultDateFormat() { return defaultDateFormat; }

    /**
     * Stored per user under "<id>_defaultDateFormat". A null format removes the entry, so a reload
     * yields null.
     */
    public void setDefaultDateFormat(int currentUserId, String defaultDateFormat) {
        this.defaultDateFormat = defaultDateFormat;
        mPrefEdit.putString(currentUserId + "_defaultDateFormat", defaultDateFormat);
        mPrefEdit.apply();
    }

    public boolean isKioskMode() {
        return kioskMode;
    }

    public void setKioskMode(boolean kioskMode) {
        this.kioskMode = kioskMode;
        mPrefEdit.putBoolean(IS_KIOSK_MODE_KEY, kioskMode);
        mPrefEdit.apply();
    }

    public int getKioskFormId() {
        return kioskFormId;
    }

    public void setKioskFormId(int kioskFormId) {
        this.kioskFormId = kioskFormId;
        mPrefEdit.putInt(KIOSK_FORM_ID_KEY, kioskFormId);
        mPrefEdit.apply();
    }

    /**
     * Loads only when the file name is not blank and the cache is null or empty. An empty load
     * result is tried again on every call. With a blank file name, the cache comes back as is,
     * which may be null.
     */
    public ArrayList<CustomMenu> getCustomMenus() {
        if (!Utilities.stringIsBlank(customMenuFile)) {
            if (customMenus == null || customMenus.isEmpty()) {
                customMenus = LibraryUtils.loadCustomMenus(customMenuFile);
            }
        }
        return customMenus;
    }

    /**
     * Memory only. Passing null or an empty list makes the next getCustomMenus reload from
     * customMenuFile.
     */
    public void setCustomMenus(ArrayList<CustomMenu> customMenus) {
        this.customMenus = customMenus;
    }

    public String getCustomMenuFile() { return customMenuFile; }

    /**
     * The cached customMenus list is left alone, so a non-empty list loaded from the previous file
     * stays in use until setCustomMenus replaces it.
     */
    public void setCustomMenuFile(int currentAccountId, String customMenuFile) {
        this.customMenuFile = customMenuFile;
        mPrefEdit.putString(currentAccountId + "_customMenuFile", customMenuFile);
        mPrefEdit.apply();
    }

    public int getCustomMenuVersion() { return customMenuVersion; }

    /**
     * Stored per account under "<id>_customMenuVersion" and reloaded with the current account id.
     */
    public void setCustomMenuVersion(int currentAccountId, int version) {
        this.customMenuVersion = version;
        mPrefEdit.putInt(currentAccountId + "_customMenuVersion", version);
        mPrefEdit.apply();
    }

    public boolean isHasTwoFactor() { return hasTwoFactor; }

    public void setHasTwoFactor(boolean hasTwoFactor) {
        this.hasTwoFactor = hasTwoFactor;
        mPrefEdit.putBoolean(HAS_TWO_FACTOR_KEY, hasTwoFactor);
        mPrefEdit.apply();
    }

    public HashMap<String, String> getDeepLinkOpenFormFields() {
        return openFormFields;
    }

    /**
     * A non-empty map is saved as Gson JSON; a map of "a" to "1" becomes {"a":"1"}. A null or
     * empty map removes the key instead. The field still holds the map given, even an empty one.
     */
    public void setDeepLinkOpenFormFields(HashMap<String, String> fields) {
        this.openFormFields = fields;
        if (fields != null && !fields.isEmpty()) {
            Gson gson = new Gson();
            String fieldsAsJSON = gson.toJson(fields);
            mPrefEdit.putString(OPEN_FORM_FIELDS_KEY, fieldsAsJSON);
        } else {
            mPrefEdit.remove(OPEN_FORM_FIELDS_KEY);
        }
        mPrefEdit.apply();
    }

    public int getCurrentSubformIndex() { return currentSubformIndex; }

    public void setCurrentSubformIndex(int currentSubformIndex) {
        this.currentSubformIndex = currentSubformIndex;
        mPrefEdit.putInt(CURRENT_SUBFORM_INDEX_KEY, currentSubformIndex);
        mPrefEdit.apply();
    }

    public boolean isLoggedIn() { return isLoggedIn; }

    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
        mPrefEdit.putBoolean(IS_LOGGED_IN_KEY, loggedIn);
        mPrefEdit.apply();
    }

    public String getSessionToken() { return sessionToken; }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        mPrefEdit.putString(SESSION_TOKEN_KEY, sessionToken);
        mPrefEdit.apply();
    }

    public long getSessionTokenExpireUtcMillis() { return sessionTokenExpUtcMillis; }

    /**
     * Expects epoch milliseconds in UTC, matching the refresh timestamps taken with
     * Utilities.getUTCInstant.
     */
    public void setSessionTokenExpireUtcMillis(long sessionTokenExpireUtcMillis) {
        this.sessionTokenExpUtcMillis = sessionTokenExpireUtcMillis;
        mPrefEdit.putLong(SESSION_TOKEN_EXP_KEY, sessionTokenExpireUtcMillis);
        mPrefEdit.apply();
    }

    public String getNotificationTargetUserName() {
        return notificationTargetUserName;
    }

    public void setNotificationTargetUserName(String userName) {
        this.notificationTargetUserName = userName;
        mPrefEdit.putString(NOTIFICATION_TARGET_USER, notificationTargetUserName);
        mPrefEdit.apply();
    }

    public boolean isCopyEditMenuHidden() { return copyEditMenuHidden; }

    public void setCopyEditMenuHidden(int currentUserId, boolean copyEditMenuHidden) {
        this.copyEditMenuHidden = copyEditMenuHidden;
        mPrefEdit.putBoolean(currentUserId + "_copyEditMenuHidden", copyEditMenuHidden);
        mPrefEdit.apply();
    }

    public boolean isEditFormMenuHidden() { return editFormMenuHidden; }

    public void setEditFormMenuHidden(int currentUserId, boolean editFormMenuHidden) {
        this.editFormMenuHidden = editFormMenuHidden;
        mPrefEdit.putBoolean(currentUserId + "_editFormMenuHidden", editFormMenuHidden);
        mPrefEdit.apply();
    }

    /**
     * Answers true unless the first running process reported is less than foreground. Below API
     * 23, or when the manager or the process list is null, it falls through to true.
     */
    public boolean isAppAwake() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityManager activityManager = getSystemService(ActivityManager.class);
            if(activityManager != null ) {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
                if (runningAppProcessInfos != null) {
                    // Lower importance numbers mean closer to the user. IMPORTANCE_FOREGROUND is
                    // 100, so 100 returns true, while a foreground-service value of 125 returns
                    // false.
                    if (runningAppProcessInfos.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    } else {
                        Utilities.logInfo(TAG, "isAppAwake = false");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * These arbitrary keys share the file with the "state_" keys above. A caller using one of
     * those names would overwrite that state without changing the matching field.
     */
    public void addPreferenceString(String key, String value) {
        mPrefEdit.putString(key, value);
        mPrefEdit.apply();
    }

    public String getPreferenceString(String key) {
        return mSharedPreferences.getString(key, null);
    }

    /**
     * A one-shot handoff: the value is read before the removal is queued. An absent key returns
     * null and removes nothing.
     */
    public String getPreferenceStringAndDelete(String key) {
        String value = mSharedPreferences.getString(key, null);
        mPrefEdit.remove(key);
        mPrefEdit.apply();
        return value;
    }

    /**
     * Holds the versionName read in onCreate, or the empty string if the lookup failed.
     */
    public String getAppVersion() {
        return appVersion;
    }

    public Locale getCurrentDeviceLocale(){
        // Takes the first entry of the configuration's locale list, which is the user's top
        // preferred locale.
        return ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);
    }
}
