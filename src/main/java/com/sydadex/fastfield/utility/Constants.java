/*
 * Holds app-wide values in one class of static fields: preference keys and key suffixes, menu ids,
 * activity request and result codes, feature flags, image and drawing sizes, a database date
 * format and server addresses. Nothing here has behavior; the values matter where other classes
 * store or compare them. Renaming a key string here means values saved under the old string are no
 * longer found under the new one.
 */
package com.sydadex.fastfield.utility;

public class Constants {
    /**
     * A boxed Boolean, unlike the primitive boolean flags below, so it is not a compile-time
     * constant and reads of it are not inlined into other classes.
     */
    public static final Boolean DEV_MODE = false;

    public static final String EMAIL_ON_SUBMIT_KEY = "emailOnSubmit";

    /**
     * One-entry String arrays; a further recipient is added as another element.
     */
    public static final String[] SUPPORT_NOTIFICATION = {
            "support@vendor.example"
    };
    public static final String[] SUPPORT_NOTIFICATION_CC = {
            "team@vendor.example"
    };
    public static final int DEBUG_ACCOUNT_ID = 0;

    /**
     * Every key suffix starts with an underscore and each is a different string, so keys made by
     * appending different suffixes to the same prefix cannot collide.
     */
    public static final String EDIT_FORM_MENU_HIDDEN_KEY_SUFFIX = "_editFormMenuHidden";
    public static final String FORMS_MENU_HIDDEN_KEY_SUFFIX = "_formsMenuHidden";
    public static final String SUBMITTED_MENU_HIDDEN_KEY_SUFFIX = "_submittedMenuHidden";

    /**
     * Key suffix for the copy edit menu hidden flag in preferences
     */
    public static final String COPY_EDIT_MENU_HIDDEN_KEY_SUFFIX = "_copyEditMenuHidden";

    public static final String LIBRARY_MENU_HIDDEN_KEY_SUFFIX = "_libraryMenuHidden";
    public static final String SYNC_MENU_HIDDEN_KEY_SUFFIX = "_syncMenuHidden";
    public static final String KIOSK_MENU_HIDDEN_KEY_SUFFIX = "_kioskMenuHidden";
    /**
     * The stored text spells inBox with a capital B; it must stay exactly as written to match
     * values already saved under it.
     */
    public static final String INBOX_MENU_HIDDEN_KEY_SUFFIX = "_inBoxMenuHidden";
    public static final String SWITCH_ACCOUNTS_MENU_HIDDEN_KEY_SUFFIX = "_switchAccountsMenuHidden";
    public static final String DEFAULT_DATE_FORMAT_KEY_SUFFIX = "_defaultDateFormat";

    /**
     * Key for storing custom menu file in prefs
     */
    public static final String CUSTOM_MENU_FILE_KEY_SUFFIX = "_customMenuFile";

    /**
     * Key for saving custom menu version in prefs
     */
    public static final String CUSTOM_MENU_VERSION_KEY_SUFFIX = "_customMenuVersion";

    public static final String HAS_LOGGED_IN_KEY = "hasLoggedIn";
    public static final String DEVICE_ID_KEY = "deviceId";
    public static final String DEVICE_DESCRIPTION_KEY = "deviceDescription";

    /**
     * Key for storing last whats new version that was displayed to the user
     */
    public static final String LAST_WHATS_NEW_DISPLAY_VERSION_NAME = "lastWhatsNewDisplayVersionName";

    /**
     * A primitive int, so it is a constant expression usable as a switch case label, unlike the
     * Integer request codes further down.
     */
    public static final int ACTIVITY_FORM_REQUEST_CODE = 11000;

    public static final String DEEP_LINK_CONTINUE_FORM_KEY = "continueCurrentForm";

    public static final String CURRENT_FORM_INSTANCE_ID_KEY = "currentFormInstanceId";

    public static final String IS_WORKING_OFFLINE_KEY = "offline";

    public static final String DO_APP_REVIEW_CHECK = "doAppReviewCheck";
    public static final String TOTAL_SUBMISSIONS_KEY = "totalSubmissions";
    public static final String LAST_REVIEW_REQUEST_KEY = "lastReviewRequest";
    public static final int SUBMISSIONS_TO_TRIGGER_REVIEW_REQUEST = 7;
    public static final int MONTH_BETWEEN_REVIEW_REQUESTS = 4;

    /**
     * Menu ids run from 0 to 10 with no gaps or repeats, and the last two drop the MENU_ prefix;
     * any new entry needs a value not already taken.
     */
    public static final int MENU_INBOX = 0;
    public static final int MENU_LIBRARIES = 1;
    public static final int MENU_ALL_FORMS = 2;
    public static final int MENU_IN_PROGRESS = 3;
    public static final int MENU_SYNC = 4;
    public static final int MENU_SUBMITTED = 5;
    public static final int MENU_KIOSK = 6;
    public static final int MENU_SETTINGS = 7;
    public static final int MENU_LOGOUT = 8;
    public static final int SWITCH_ACCOUNTS = 9;
    public static final int CUSTOM_MENU = 10;

    /**
     * Key used for storing the current menu selection in shared prefs.
     */
    public static final String MENU_CURRENT_SELECTION_KEY = "menuCurrentSelection";

    public static final String RETAKE_OLD_FILE_NAME_WITH_EXT = "retakeOldFileNameWithExt";

    /**
     * Loader id for the simple form listing start task.
     */
    public static final int TASK_LOAD_FORM_SIMPLE_LISTING_START_TASK = 1;

    public static final String HAS_MIGRATED_TO_SCOPED_STORAGE_KEY = "hasMigratedToScopedStorage";

    /**
     * If set to true, crash test menu is shown as an option in main menu
     * If set to false, crash test menu is hidden
     */
    public static final boolean CRASH_TEST_MENU_ACTIVE = false;

    /**
     * Average length of a month in milliseconds.
     */
    public static final long AVERAGE_MONTH_MILLIS = 2629743000L;
    public static final String DISPATCH_STATUS_DISPATCHED = "Dispatched";
    public static final String DISPATCH_STATUS_STARTED = "Started";
    public static final String DISPATCH_STATUS_COMPLETED = "Completed";
    public static final String DISPATCH_STATUS_ON_DEVICE = "OnDevice";

    /**
     * Bool flag to enable hints and highlights for new features in development.
     */
    public static final boolean DEV_FEATURE_MODE = false;

    public static final String PUSH_NOTIFICATION_TYPE_DISPATCH_KEY = "dispatch_notification";
    public static final String PUSH_NOTIFICATION_TYPE_ALREADY_OPEN_KEY = "form_already_open";

    /**
     * Show summary photo thumbnails with this amount of padding
     */
    public static final int SUMMARY_PHOTO_THUMBNAIL_PADDING = 4;

    /**
     * Save image thumbnails at this size to disk
     */
    public static final int IMAGE_THUMBNAIL_SAVE_SIZE = 300;

    public static final int IMAGE_PROCESSING_MAX_FINAL_SIZE = 1024;

    /** Request codes ***/
    public static final Integer FIELD_AUDIOPICKER_REQUEST_CODE = 3000;
    /**
     * These request and result codes are boxed Integer objects, so they cannot serve as switch
     * case labels, and == between two Integer values compares references; equals or unboxing
     * compares the numbers.
     */
    public static final Integer FIELD_SUBFORMPICKER_REQUEST_CODE = 4000;
    public static final Integer FIELD_SIGNATUREPICKER_REQUEST_CODE  = 5000;
    public static final Integer FIELD_PHOTOPICKER_REQUEST_CODE  = 6000;
    public static final Integer FIELD_PHOTOPICKER_MULTI_REQUEST_CODE = 6500;
    public static final Integer FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE = 6600;

    public static final Integer FIELD_PHOTOGALLERY_REQUEST_CODE = 6750;

    public static final Integer FIELD_PHOTOEDITOR_REQUEST_CODE = 6900;

    /**
     * The three result codes lie between the photo editor code 6900 and the video picker code 7000
     * and share no value with any request code here.
     */
    public static final Integer RESULT_DELETE_PHOTO = 6979;

    public static final Integer RESULT_RETAKE_PHOTO_LIBRARY = 6989;
    public static final Integer RESULT_RETAKE_PHOTO_CAMERA = 6999;
    public static final Integer FIELD_VIDEOPICKER_REQUEST_CODE = 7000;
    public static final Integer FIELD_LISTPICKERFILTER_REQUEST_CODE = 8000;
    public static final Integer FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE = 8500;
    public static final Integer FIELD_LOCATION_REQUEST_CODE = 9000;
    public static final Integer FIELD_WEBLINK_REQUEST_CODE = 9900;
    public static final Integer FIELD_BARCODE_CODE = 10000;
    public static final Integer FIELD_NFC_CODE = 10100;

    /**
     * Ten stroke widths in dp in strictly ascending order: index 0 is the thinnest at 1.5 and
     * index 9 the thickest at 30.0.
     */
    public static final float[] DRAWING_LINE_SIZES_DP = { 1.5f, 3.5f, 6.0f, 10.0f, 14.0f, 18.0f, 21.0f, 25.0f, 27.0f, 30.0f };
    /**
     * 6800 lies between the photo gallery code 6750 and the photo editor code 6900 and repeats no
     * other request or result code in this class.
     */
    public static final Integer REQUEST_DRAWING_ACTIVITY = 6800;

    /**
     * Primitive boolean flags set from literals are compile-time constants, so the compiler
     * inlines them into the classes that read them, and a change takes effect only once those
     * classes are recompiled.
     */
    public static final boolean WHATS_NEW_TRIGGER_ACTIVE = false;

    public static final boolean RESET_IN_APP_REVIEW_MENU_ACTIVE = false;

    public static final boolean PRELOAD_MEDIA = true;

    /*** Image Overlay Constants ***/
    public static final float IMAGE_OVERLAY_TEXT_SIZE_PX = 45f;

    /**
     * Sort preferences come in pairs, one suffix for the ascending flag and one for the chosen
     * sort item, for each of seven lists: forms, inbox, in progress, kiosk, libraries, sync and
     * submitted.
     */
    public static final String MENU_FORMS_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuFormsSortIsAscendingKey";

    public static final String MENU_FORMS_SORT_ITEM_KEY_SUFFIX = "_menuFormsSortEnumKey";

    public static final String MENU_INBOX_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuInboxSortIsAscendingKey";

    public static final String MENU_INBOX_SORT_ITEM_KEY_SUFFIX = "_menuInboxSortEnumKey";

    public static final String MENU_INPROGRESS_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuInProgressSortIsAscendingKey";

    public static final String MENU_INPROGRESS_SORT_ITEM_KEY_SUFFIX = "_menuInProgressSortEnumKey";

    public static final String MENU_KIOSK_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuKioskSortIsAscendingKey";

    public static final String MENU_KIOSK_SORT_ITEM_KEY_SUFFIX = "_menuKioskSortEnumKey";

    public static final String MENU_LIBRARIES_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuLibrariesSortIsAscendingKey";

    public static final String MENU_LIBRARIES_SORT_ITEM_KEY_SUFFIX = "_menuLibrariesSortEnumKey";

    public static final String MENU_SYNC_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuSyncSortIsAscendingKey";

    public static final String MENU_SYNC_SORT_ITEM_KEY_SUFFIX = "_menuSyncSortEnumKey";

    public static final String MENU_SUBMITTED_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuSubmittedSortIsAscendingKey";

    public static final String MENU_SUBMITTED_SORT_ITEM_KEY_SUFFIX = "_menuSubmittedSortEnumKey";

    public static final String FIELD_KEY_KEY = "fieldKey";

    public static final String FIELD_VALUE_STRING_KEY = "fieldValueString";
    public static final String FIELD_VALUE_STRING_ARRAY_KEY = "fieldValueStringArray";

    public static final String PARENT_FIELD_KEY_KEY = "parentFieldKey";

    /**
     * Date and time format used for dates stored in the database
     */
    public static final String DB_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String DOWNLOAD_BUCKET = "fastfield-device-downloads";

    /**
     * Base URL of the development server
     */
    public static final String BASE_DEV_URL = "https://dev-mobile.vendor.example/";

    /**
     * Base URL of the US production server
     */
    public static final String BASE_PROD_US_URL = "https://api.vendor.example/";

    /**
     * URL for starting a trial
     */
    public static final String START_TRIAL_URL = "https://www.vendor.example/start-trial.html";

    /**
     * 7600 falls between the video picker code 7000 and the list picker filter code 8000 and
     * differs from every request code here.
     */
    public static final int RESULT_GLOBAL_STATE_INVALID = 7600;
}
