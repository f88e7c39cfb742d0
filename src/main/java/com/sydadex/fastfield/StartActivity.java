/*
 * Runs sign-in as a chain of callbacks on one activity. onCreate opens the login dialog or
 * SSOActivity. LoginTask then authenticates off the main thread, and onAuthenticateResult either
 * shows a two-factor, password-reset or error dialog, or calls loginSucceeded. loginSucceeded
 * fills the user's identity into the GlobalState singleton and continues through
 * migrateLegacyFilesOnce and loadForms to LoadFormSimpleListingStartTask, whose onPostExecute
 * starts the next screen and calls onFormsLoaded, which finishes this activity. The one-time
 * flags, the terms acceptance and the last What's New version live in the preference file named
 * after GlobalState's storage directory. Every error dialog's OK reopens the login dialog.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.MigrateLegacyFilesToScopedStorageTask;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The launcher. Shows the sign-in dialog (SSOActivity for a single sign-on user) and signs in
 * online (with the region's server), offline against the local user table, or after single sign-on. After sign-in it registers for push,
 * runs the legacy file migration once, loads the forms and opens the terms (until accepted), the
 * main screen and, once per version, What's New. Started with extra type=logout it first ends the
 * session. A launch link may carry dispatchId, referenceId, formId (plus prefill fields), inbox
 * and returnUrl query parameters, which LibraryListActivity acts on after sign-in.
 */
public class StartActivity extends AppCompatActivity
        implements LoginDialogFragment.LoginDialogListener, TwoFactorDialogFragment.TwoFactorDialogListener {

    private static final String TAG = "StartActivity";
    /**
     * A single tag lets showLogin and dismissLogin find the same fragment, so at most one login
     * dialog is shown.
     */
    private static final String LOGIN_DIALOG_TAG = "loginDialog";

    /**
     * Request code for SSOActivity; distinct from the request codes in Constants.
     */
    public static final int SINGLE_SIGN_ON_REQUEST = 12000;

    /**
     * The Handler is built with the activity and shares its thread's looper. The progress dialog
     * is reused by LoginTask and the forms task.
     */
    private final Handler progressHandler = new Handler();
    private final TaskProgressDialog progressDialog = new TaskProgressDialog(progressHandler, this);

    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // This is the same preference file that SettingsActivity.toggleOfflineMode writes the
        // offline flag to.
        mPreferences = getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
        findViewById(R.id.start_sign_in).setOnClickListener(v -> showLogin());

        // Only a fresh launch logs out, reads the link and opens sign-in. After recreation the
        // fragment manager restores any open dialog.
        if (savedInstanceState == null) {
            // The session is cleared before the link is read. logout does not touch the launch
            // flags that readLaunchLink sets.
            if ("logout".equals(getIntent().getStringExtra("type"))) {
                logout();
            }
            readLaunchLink(getIntent().getData());
            if (Utilities.isSingleSignOn(this)) {
                // A single sign-on user signs on in SSOActivity; its Cancel and Reset bring the dialog back.
                startActivityForResult(new Intent(this, SSOActivity.class), SINGLE_SIGN_ON_REQUEST);
            } else {
                showLogin();
            }
        }
    }

    @Override
    protected void onDestroy() {
        progressDialog.hideProgress();
        super.onDestroy();
    }

    private void showLogin() {
        FragmentManager fm = getSupportFragmentManager();
        // Showing a fragment after the state is saved throws IllegalStateException, so the dialog
        // is skipped. The Sign In button can open it later.
        if (isFinishing() || fm.isStateSaved()) {
            return;
        }
        dismissLogin();
        new LoginDialogFragment().show(fm, LOGIN_DIALOG_TAG);
    }

    private void dismissLogin() {
        Fragment login = getSupportFragmentManager().findFragmentByTag(LOGIN_DIALOG_TAG);
        // When no fragment has the tag, the lookup gives null and the instanceof test is false.
        if (login instanceof DialogFragment) {
            ((DialogFragment) login).dismissAllowingStateLoss();
        }
    }

    private void logout() {
        Utilities.logInfo(TAG, "logout");
        GlobalState gs = GlobalState.getInstance();
        gs.setLoggedIn(false);
        gs.setCurrentPassword("");
        // Dropping the stored password and API credentials ends the session. The user name in
        // GlobalState is kept.
        GatekeeperApiClient.getInstance().setCredentials(null, 0);
        gs.currentForm = null;
        if (Utilities.isSingleSignOn(this)) {
            gs.setClearCookies(true);
        }
    }

    private void readLaunchLink(Uri data) {
        // Uri.getQueryParameter throws on opaque URIs such as mailto-style ones, hence the
        // isHierarchical check.
        if (data == null || !data.isHierarchical()) {
            return;
        }
        GlobalState gs = GlobalState.getInstance();
        String dispatchId = data.getQueryParameter("dispatchId");
        String referenceId = data.getQueryParameter("referenceId");
        String formId = data.getQueryParameter("formId");
        String returnUrl = data.getQueryParameter("returnUrl");
        // Only one launch kind is taken, in order dispatchId, referenceId, formId, inbox. For
        // example, a link with both dispatchId and formId is a dispatch launch, and its other
        // parameters are not stored as fields.
        if (!Utilities.stringIsBlank(dispatchId)) {
            gs.setDispatchLaunch(true);
            gs.setLaunchToken(dispatchId);
        } else if (!Utilities.stringIsBlank(referenceId)) {
            gs.setDispatchRefLaunch(true);
            gs.setLaunchToken(referenceId);
        } else if (!Utilities.stringIsBlank(formId)) {
            gs.setOpenFormLaunch(true);
            gs.setLaunchToken(formId);
            // Every other parameter prefills the field with that key.
            HashMap<String, String> fields = new HashMap<>();
            // For "?formId=7&name=Ann&returnUrl=x", the launch token is "7" and the fields are
            // {name=Ann}.
            for (String name : data.getQueryParameterNames()) {
                if (!name.equals("formId") && !name.equals("returnUrl")) {
                    fields.put(name, data.getQueryParameter(name));
                }
            }
            gs.setDeepLinkOpenFormFields(fields);
        } else if (data.getBooleanQueryParameter("inbox", false)) {
            gs.setOpenInBox(true);
        }
        // returnUrl is checked on its own, so it can go with any launch kind or with none.
        if (!Utilities.stringIsBlank(returnUrl)) {
            gs.setReturnToURLOnSubmit(true);
            gs.setReturnUrl(returnUrl);
        }
    }

    @Override
    public void onLoginClick(String username, String password) {
        // The task reads params[0] as the user name and params[1] as the password.
        new LoginTask(this).execute(username, password);
    }

    @Override
    public void onLoginCancelClick() {
        // Stays on the start screen; its Sign In button shows the dialog again.
        Utilities.logInfo(TAG, "onLoginCancelClick");
    }

    @Override
    public void onLoginCredentialsEmptyClick() {
        showError("Missing Credentials", "Please enter your user name and password.");
    }

    @Override
    public void onTwoFactorClickResult(String username, String password, AuthenticateResult result) {
        // fromTwoFactor makes a second two-factor demand an error rather than another code dialog.
        onAuthenticateResult(username, password, result, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SINGLE_SIGN_ON_REQUEST) {
            return;
        }
        GlobalState gs = GlobalState.getInstance();
        // Continues only with a success or offline result and a user name already in GlobalState.
        // Any other outcome reopens the login dialog.
        if ((resultCode == RESULT_OK || resultCode == SSOActivity.RESULT_OFFLINE)
                && !Utilities.stringIsBlank(gs.getCurrentUserName())) {
            dismissLogin();
            // Single sign-on needs no password: the server (or the local user table) knows the user.
            new LoginTask(this).execute(gs.getCurrentUserName(), "");
        } else {
            showLogin();
        }
    }

    private void onAuthenticateResult(String username, String password, AuthenticateResult result, boolean fromTwoFactor) {
        // Errors thrown by the task are handled in showLoginError, so null here means
        // authentication returned no result.
        if (result == null) {
            showError("Login Failed", GlobalState.getInstance().isWorkOffline()
                    ? "No account on this device matches this user name and password. Sign in online once before working offline."
                    : "Login failed. Please try again.");
        } else if (result.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
            if (fromTwoFactor) {
                showError("Login Failed", "The authentication code could not be validated. Please sign in again.");
            } else if (!getSupportFragmentManager().isStateSaved()) {
                TwoFactorDialogFragment.newInstance(username, password, result.isHasGoogleCode(),
                        result.isHasSms(), result.isHasBackupCode())
                        .show(getSupportFragmentManager(), "twoFactor");
            }
        } else if (result.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP) {
            showError("Two-Factor Setup Required", "Your account requires two-factor authentication. "
                    + "Please set it up from the web site, then sign in again.");
        } else if (result.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED) {
            if (!getSupportFragmentManager().isStateSaved()) {
                PasswordResetDialogFragment.newInstance(username, "Your password has expired. Do you want to reset your password?")
                        .show(getSupportFragmentManager(), "passwordReset");
            }
        } else {
            // Any result code other than the three above counts as a successful sign-in.
            loginSucceeded(username, password, result);
        }
    }

    private void showLoginError(GatekeeperException e) {
        int status = e.getStatusCode();
        String message;
        // Both connection codes get the same advice: check the connection, or work offline.
        if (status == LibraryUtils.AUTHENTICATE_NO_CONNECTION || status == LibraryUtils.AUTHENTICATE_LIMITED_CONNECTION) {
            message = "There is no internet connection. Check your connection, or sign in with Work Offline checked.";
        } else if (status == 401 || status == LibraryUtils.AUTHENTICATE_USERNAME_PASSWORD_INVALID) {
            message = "The user name or password is incorrect.";
        } else {
            // The server's message is preferred. Without one, status 500 reads "Login failed
            // (500). Please try again."
            message = !Utilities.stringIsBlank(e.getErrorMessage()) ? e.getErrorMessage() : "Login failed (" + status + "). Please try again.";
        }
        Utilities.logError(TAG, "login failed: " + status + " " + e.getMessage());
        showError("Login Failed", message);
    }

    private void showError(String title, String message) {
        // No dialog is built on an activity that is closing.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> showLogin())
                .show();
    }

    private void loginSucceeded(String username, String password, AuthenticateResult result) {
        GlobalState gs = GlobalState.getInstance();
        // The user name from the result wins. When it is blank, the typed name, for example "bob",
        // is used.
        String userName = Utilities.stringIsBlank(result.getUserName()) ? username : result.getUserName();
        gs.setCurrentUserId(result.getUserId());
        gs.setCurrentAccountId(result.getAccountId());
        gs.setCurrentUserName(userName);
        gs.setCurrentPassword(password);
        // First name "Ann" with a null last name gives "Ann " trimmed to "Ann". Both null give "".
        gs.setFullName(((result.getFirstName() != null ? result.getFirstName() : "") + " "
                + (result.getLastName() != null ? result.getLastName() : "")).trim());
        gs.setLoggedIn(true);
        mPreferences.edit().putBoolean(Constants.HAS_LOGGED_IN_KEY, true).apply();
        Utilities.logInfo(TAG, "signed in: " + userName);

        // Crash reports are tagged with the account and user only outside DEV_MODE.
        if (!Constants.DEV_MODE) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("account_id", gs.getCurrentAccountId());
            crashlytics.setCustomKey("user_name", gs.getCurrentUserName());
            crashlytics.setCustomKey("user_id", gs.getCurrentUserId());
            crashlytics.setUserId(Integer.toString(gs.getCurrentUserId()));
        }

        // Push registration is skipped when working offline.
        if (!gs.isWorkOffline()) {
            new FastFieldFirebaseMessagingService().registerDeviceForNotification();
        }
        migrateLegacyFilesOnce();
    }

    private void migrateLegacyFilesOnce() {
        if (!mPreferences.getBoolean(Constants.HAS_MIGRATED_TO_SCOPED_STORAGE_KEY, false)) {
            String legacyPath = Utilities.getLegacyExternalFileStorageDirectoryPath();
            // File.list returns null when the path is not a directory or cannot be read, and that
            // counts as nothing to migrate.
            String[] legacyFiles = legacyPath != null ? new File(legacyPath).list() : null;
            if (legacyFiles != null && legacyFiles.length > 0) {
                // The return hands loadForms over to legacyMigrationComplete.
                new MigrateLegacyFilesToScopedStorageTask(this).execute();
                return;
            }
            // With nothing to migrate, the flag is set at once so later sign-ins skip the check.
            mPreferences.edit().putBoolean(Constants.HAS_MIGRATED_TO_SCOPED_STORAGE_KEY, true).apply();
        }
        loadForms();
    }

    public void legacyMigrationComplete(boolean success) {
        if (success) {
            mPreferences.edit().putBoolean(Constants.HAS_MIGRATED_TO_SCOPED_STORAGE_KEY, true).apply();
            loadForms();
        } else {
            // "Try again"
            new MigrateLegacyFilesToScopedStorageTask(this).execute();
        }
    }

    public void legacyMigrationErrorSkip() {
        // Skipping marks the migration done, as a success would, so it is not tried again.
        legacyMigrationComplete(true);
    }

    private void loadForms() {
        GlobalState gs = GlobalState.getInstance();
        Intent next = null;
        // The terms page comes from the server, so it is shown only when working online. Its
        // Accept button opens the main screen.
        if (!gs.isWorkOffline() && !mPreferences.getBoolean(gs.getCurrentUserId() + "_termsAccepted", false)) {
            next = new Intent(this, TermsActivity.class);
            next.putExtra("mTermsUrl", GatekeeperApiClient.getBaseUrl() + "terms");
        }
        // A null next intent makes the task open the main screen.
        new LoadFormSimpleListingStartTask(this, progressDialog, next).execute();
    }

    /**
     * Called when the forms are loaded and the next screen started: What's New goes on top of it
     * once per version.
     */
    void onFormsLoaded() {
        String version = String.valueOf(GlobalState.getInstance().getAppVersion());
        // WHATS_NEW_TRIGGER_ACTIVE shows the screen on every sign-in. Otherwise it shows when the
        // stored version differs, and that includes the first run, when nothing is stored yet.
        if (Constants.WHATS_NEW_TRIGGER_ACTIVE
                || !version.equals(mPreferences.getString(Constants.LAST_WHATS_NEW_DISPLAY_VERSION_NAME, ""))) {
            // The version is stored before the screen opens, so it shows once per version.
            mPreferences.edit().putString(Constants.LAST_WHATS_NEW_DISPLAY_VERSION_NAME, version).apply();
            startActivity(new Intent(this, WhatsNewActivity.class));
        }
        // Finishing removes the start screen, so Back from the next screen does not return to
        // sign-in.
        finish();
    }

    /**
     * Finds the region's server for the user, then signs in through LibraryUtils.authenticate.
     */
    private static class LoginTask extends AsyncTask<String, String, AuthenticateResult> {

        /**
         * A weak reference lets a closed activity be collected while the request runs. Each later
         * step checks it for null.
         */
        private final WeakReference<StartActivity> activity;
        private String username;
        private String password;
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes background writes
         * visible there.
         */
        private GatekeeperException error;

        LoginTask(StartActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs inside execute on the calling activity's thread, so the reference
            // is still set.
            activity.get().progressDialog.showProgress("Signing In...");
        }

        @Override
        protected AuthenticateResult doInBackground(String... params) {
            username = params[0];
            password = params[1];
            StartActivity startActivity = activity.get();
            if (startActivity == null) {
                return null;
            }
            LibraryUtils utils = new LibraryUtils(startActivity);
            try {
                String region = utils.getRegion(username);
                // Only a value starting with "http" replaces the server URL, and a trailing slash
                // is added when missing.
                if (region != null && region.startsWith("http")) {
                    GlobalState.getInstance().setProdUrl(region.endsWith("/") ? region : region + "/");
                }
                return utils.authenticate(username, password, null);
            } catch (GatekeeperException e) {
                error = e;
            }
            // Reached after an error or a null result. onPostExecute checks error first.
            return null;
        }

        @Override
        protected void onPostExecute(AuthenticateResult result) {
            StartActivity startActivity = activity.get();
            // A finishing activity gets no dialogs, and its onDestroy hides the progress.
            if (startActivity == null || startActivity.isFinishing()) {
                return;
            }
            startActivity.progressDialog.hideProgress();
            if (error != null) {
                startActivity.showLoginError(error);
            } else {
                startActivity.onAuthenticateResult(username, password, result, false);
            }
        }
    }

    /**
     * Loads the lookup lists, the form library, the inbox and the library groups of the current
     * account (when online), then starts nextIntent, or the main screen when it is null. Also run
     * by LibraryListActivity after an account switch.
     */
    public static class LoadFormSimpleListingStartTask extends AsyncTask<Object, String, Integer> {

        private static final String TAG = "LoadFormSimpleListingStartTask";

        /**
         * Typed as Activity because LibraryListActivity also runs this task.
         */
        private final WeakReference<Activity> activity;
        private final TaskProgressDialog progressDialog;
        private final Intent nextIntent;

        public LoadFormSimpleListingStartTask(Activity activity, TaskProgressDialog progressDialog, Intent nextIntent) {
            this.activity = new WeakReference<>(activity);
            this.progressDialog = progressDialog;
            this.nextIntent = nextIntent;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress("Loading Forms...");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.updateProgressMessage(values[0]);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            Activity context = activity.get();
            // Stays 0 when offline or when the activity is gone, and the next screen still opens.
            int errorCode = 0;
            if (context == null) {
                return errorCode;
            }
            GlobalState gs = GlobalState.getInstance();
            LibraryUtils utils = new LibraryUtils(context);
            try {
                // Syncs only when the device has a connection and the user is not working offline.
                if (Utilities.isOnline(context) && !gs.isWorkOffline()) {
                    publishProgress("Loading Lookup Lists...");
                    new LoadLookupGlobalLists(context).loadLists(progressDialog);
                    publishProgress("Syncing Form Library...");
                    errorCode = utils.syncAndReturnFormLibrary(progressDialog);
                    // The inbox is synced only when its menu is shown.
                    if (!gs.isInBoxMenuHidden()) {
                        publishProgress("Syncing Inbox...");
                        utils.syncAndReturnFormDispatchLibrary(progressDialog);
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, "doInBackground: " + e.getMessage());
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            Activity context = activity.get();
            if (context == null || context.isFinishing()) {
                return;
            }
            progressDialog.hideProgress();
            // A non-zero sync result is only logged and does not stop navigation.
            if (errorCode != 0) {
                Utilities.logError(TAG, "form library sync returned " + errorCode);
            }
            Intent intent = nextIntent;
            if (intent == null) {
                intent = new Intent(context, LibraryListActivity.class);
                // CLEAR_TOP closes any activities above an existing main screen instead of
                // stacking a second one, as after an account switch.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            context.startActivity(intent);
            // Only StartActivity finishes itself here. Other callers stay under the new screen.
            if (context instanceof StartActivity) {
                ((StartActivity) context).onFormsLoaded();
            }
        }
    }
}
