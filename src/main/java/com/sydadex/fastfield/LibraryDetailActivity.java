/*
 * Shows one screen of forms (or library groups) for the menu selection that was picked, with a
 * bottom navigation bar whose items depend on that selection. onCreate picks the selection from
 * saved state, the launching intent or the GlobalState singleton, then places either a
 * LibraryDetailFragment or a LibraryGroupFragment in one container. onPostResume rebuilds the
 * bottom menu and then applies the current offline state to its online/offline icon; this order
 * matters because onOfflineToggleComplete reads the menu that setupNavMenu just inflated. Going
 * online can start a sync of pending forms or a session-token check, and menu handlers reach the
 * list through the shared mLibraryDetailFragment field.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.dialog.LocationsMapDialog;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MapDetailContainer;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.util.List;

public class LibraryDetailActivity extends AppCompatActivity
        implements OfflineToggleListener {   // library (list of forms) detail view

    /**
     * Log tag used when starting a report download fails.
     */
    private static final String TAG = "LibraryDetailActivity";

    /**
     * Assigned only in setupNavMenu, so it stays null until the first onPostResume;
     * onOfflineToggleComplete dereferences it without a check.
     */
    private BottomNavigationView mBottomNavigationView;

    /**
     * Stays null when the libraries selection is shown, because a LibraryGroupFragment fills the
     * container instead; the menu handlers and the auto-sync path check for null before using it.
     */
    private LibraryDetailFragment mLibraryDetailFragment;

    /**
     * Decides both which fragment fills the container and which bottom menu is inflated; saved
     * under the key "menuCurrentSelection" so recreation keeps it.
     */
    private int mMenuCurrentSelection;

    /**
     * Passed to the report download task so it can show progress for that work.
     */
    private TaskProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_detail);
        // Gives the progress dialog a handler bound to the main thread's looper.
        Handler handler = new Handler(Looper.getMainLooper());
        progressDialog = new TaskProgressDialog(handler, this);
        // The fragment is created only on a fresh start; after recreation the fragment manager
        // restores it, and mLibraryDetailFragment is looked up again.
        if (savedInstanceState != null) {
            // Falls back to 0 if the saved bundle lacks the key.
            mMenuCurrentSelection = savedInstanceState.getInt("menuCurrentSelection", 0);
            if (mMenuCurrentSelection != Constants.MENU_LIBRARIES) {
                // The fragment manager has already restored the fragment into the container, so
                // the field is re-pointed at it; the cast relies on a non-libraries selection
                // having put a LibraryDetailFragment there.
                mLibraryDetailFragment = (LibraryDetailFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.library_detail_container);
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // The intent extra wins; the global menu position is used only when the extra is
                // absent. For example, an intent with no extra while the global position is the
                // inbox yields the inbox selection.
                mMenuCurrentSelection = intent.getIntExtra("menuCurrentSelection",
                        GlobalState.getInstance().getMenuSelectedPosition());
            } else {
                mMenuCurrentSelection = GlobalState.getInstance().getMenuSelectedPosition();
            }

            // 1 = libraries: show the library groups instead of a form list
            if (mMenuCurrentSelection != Constants.MENU_LIBRARIES){
                // The fragment reads the selection from its arguments, which survive its own
                // recreation.
                Bundle arguments = new Bundle();
                arguments.putInt("menuCurrentSelection",
                        mMenuCurrentSelection);
                mLibraryDetailFragment = new LibraryDetailFragment();
                mLibraryDetailFragment.setArguments(arguments);
                // replace keeps exactly one fragment in the container.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.library_detail_container, mLibraryDetailFragment)
                        .commit();
            } else {
                LibraryGroupFragment libraryGroupFragment = new LibraryGroupFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.library_detail_container, libraryGroupFragment)
                        .commit();
            }
        }

        // Runs on both fresh and restored starts, since the action bar is not restored from saved
        // state.
        setupActionBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before calling super so the value is in the bundle the framework saves.
        outState.putInt("menuCurrentSelection", mMenuCurrentSelection);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The menu is cleared and rebuilt on every resume, so its listener and enabled states are
        // recomputed each time the screen returns.
        setupNavMenu();

        // Re-applies the offline state that may have changed on another screen; when online this
        // also triggers the auto-sync or session check below on each resume.
        onOfflineToggleComplete(GlobalState.getInstance().isWorkOffline());
    }

    /********* click handlers for library (forms) list *************/
    public void onShowFormReportClick(View view) {
        // The clicked view must be an ImageButton whose tag holds the form instance id; a missing
        // tag would throw on toString.
        ImageButton imageButton = (ImageButton) view;
        Object tag = imageButton.getTag();
        String formInstanceId = tag.toString();
        Form formInstance = LibraryUtils.retrieveFormInstanceForm(formInstanceId, this);

        // Returns a path only when a report file for this instance already exists locally,
        // otherwise null.
        String pdfReportFilePath = LibraryUtils.getPdfReportFilePathIfExists(formInstance);
        // When the activity is finishing, an existing local report does not open and control goes
        // to the download branch instead.
        if (pdfReportFilePath != null && !isFinishing()) { // then just view local copy of report pdf
            Bundle params = new Bundle();
            params.putString("pdfFilePath", pdfReportFilePath); // pass the name of the doc to show
            Intent pdfReportIntent = new Intent(getApplicationContext(), PDFReportActivity.class);
            pdfReportIntent.putExtras(params); // pass params
            startActivity(pdfReportIntent);
        } else { // download the report, then view it
            if (formInstance != null) {
                try {

                    // Any exception thrown while creating or starting the task is logged and
                    // swallowed, so the click simply does nothing visible.
                    new LibraryUtils.DownloadAndViewPDFTask(this, progressDialog)
                            .execute(formInstance);
                } catch (Exception exception){
                    Utilities.logException(exception);
                    Utilities.logError(TAG, "onShowFormReportClick: " + exception.getMessage());
                }
            }
        }
    }

    /********* end click handlers for list of forms ***************/


    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();
        // The title follows the global menu position rather than mMenuCurrentSelection, so an
        // intent extra that differs from the global position shows the global title; a position
        // outside these cases leaves the title unchanged.
        int menuPosition = GlobalState.getInstance().getMenuSelectedPosition();
        if (actionBar != null) {
            switch (menuPosition){
                case Constants.MENU_INBOX:
                    actionBar.setTitle("Inbox");
                    break;
                case Constants.MENU_LIBRARIES:
                    actionBar.setTitle("Libraries");
                    break;
                case Constants.MENU_ALL_FORMS:
                    actionBar.setTitle("All Forms");
                    break;
                case Constants.MENU_IN_PROGRESS:
                    actionBar.setTitle("In-Progress");
                    break;
                case Constants.MENU_SYNC:
                    actionBar.setTitle("Ready To Sync");
                    break;
                case Constants.MENU_SUBMITTED:
                    actionBar.setTitle("Submitted");
                    break;
                case Constants.MENU_KIOSK:
                    actionBar.setTitle("Kiosk Mode");
                    break;
            }
        }
    }

    private void setupNavMenu(){
        mBottomNavigationView = findViewById(R.id.library_detail_bottom_navigation);
        // A null tint list makes the bar draw each icon in its own drawable colors instead of a
        // shared tint.
        mBottomNavigationView.setItemIconTintList(null);


        // Libraries, All Forms and Kiosk share the forms menu, In-Progress reuses the inbox menu,
        // and any unlisted value falls back to the inbox menu.
        switch (mMenuCurrentSelection){
            case Constants.MENU_LIBRARIES:
            case Constants.MENU_ALL_FORMS:
            case Constants.MENU_KIOSK:
                initializeNavMenuForForms();
                break;
            case Constants.MENU_IN_PROGRESS:
                initializeNavMenuForInProgress();
                break;
            case Constants.MENU_SYNC:
                initializeNavMenuForSync();
                break;
            case Constants.MENU_SUBMITTED:
                initializeNavMenuForSubmitted();
                break;
            case Constants.MENU_INBOX:
            default:
                initializeNavMenuForInbox();
                break;
        }

    }

    private void initializeNavMenuForSync(){
        // Clearing first stops inflateMenu from appending items to those of an earlier menu.
        mBottomNavigationView.getMenu().clear();
        mBottomNavigationView.inflateMenu(R.menu.menu_nav_sync_list);
        

        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int menuId = item.getItemId();

            if (menuId == R.id.menu_nav_item_online_offline) {
                // Requests the opposite of the current mode; passing this as the listener brings
                // the result back to onOfflineToggleComplete, which updates the icon.
                boolean useOfflineMode = !GlobalState.getInstance().isWorkOffline();
                SettingsActivity.toggleOfflineMode(this, useOfflineMode, this);

            } else if (menuId == R.id.menu_nav_item_expand_collapse){
                // The list fragment is absent in libraries mode, so expand/collapse does nothing
                // there.
                if (mLibraryDetailFragment != null){
                    LibraryUtils.toggleListExpandContract(mLibraryDetailFragment,
                            mLibraryDetailFragment.getListAdapter(),
                            item);
                }
            }

            // Returning true lets the bar treat the tapped item as selected.
            return true;
        });

    }

    private void initializeNavMenuForInbox(){
        mBottomNavigationView.getMenu().clear();
        // inflate menu for library (fragment)
        mBottomNavigationView.inflateMenu(R.menu.menu_nav_inbox_list);

        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int menuId = item.getItemId();


            if (menuId == R.id.menu_nav_inbox_item_map) {

                // Guards against showing a dialog on a finishing activity or before the list
                // adapter exists.
                if (!isFinishing() &&
                        mLibraryDetailFragment != null &&
                        mLibraryDetailFragment.getListAdapter() != null) {

                    // The cast requires the fragment's list adapter to implement
                    // MapDetailContainer; the dialog receives all of its map details.
                    List<MapDetail> mapDetailList =
                            ((MapDetailContainer)mLibraryDetailFragment.getListAdapter())
                                    .getMapDetailList();
                    LocationsMapDialog dialog = new LocationsMapDialog(mapDetailList);
                    dialog.show(getSupportFragmentManager(), "locationsMapDialog");
                }


            } else if (menuId == R.id.menu_nav_item_online_offline) {
                boolean useOfflineMode = !GlobalState.getInstance().isWorkOffline();
                SettingsActivity.toggleOfflineMode(this, useOfflineMode, this);

            } else if (menuId == R.id.menu_nav_item_expand_collapse){
                if (mLibraryDetailFragment != null){
                    LibraryUtils.toggleListExpandContract(mLibraryDetailFragment,
                            mLibraryDetailFragment.getListAdapter(),
                            item);
                }
            }

            return true;
        });

    }

    private void initializeNavMenuForForms(){
        mBottomNavigationView.getMenu().clear();
        mBottomNavigationView.inflateMenu(R.menu.menu_nav_forms_list);

        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int menuId = item.getItemId();

            if (menuId == R.id.menu_nav_item_online_offline) {
                boolean useOfflineMode = !GlobalState.getInstance().isWorkOffline();
                SettingsActivity.toggleOfflineMode(this, useOfflineMode, this);
            }

            return true;
        });

    }

    private void initializeNavMenuForInProgress(){
        // for now, just fall through to inbox
        initializeNavMenuForInbox();
    }

    private void initializeNavMenuForSubmitted(){
        mBottomNavigationView.getMenu().clear();
        // inflate menu for library (fragment)
        mBottomNavigationView.inflateMenu(R.menu.menu_nav_submitted_list);
        // Delete-all is enabled only when at least one SUBMITTED form instance is stored, counted
        // once each time this menu is built.
        mBottomNavigationView.getMenu().findItem(R.id.menu_nav_submitted_item_delete_all)
                .setEnabled(LibraryUtils.retrieveFormInstanceCountByStatus(this,
                        FormStatus.SUBMITTED)
                        > 0L);


        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int menuId = item.getItemId();

            if (menuId == R.id.menu_nav_item_settings) {
                // When settings are password protected, the user must authenticate before
                // SettingsActivity opens.
                if (GlobalState.getInstance().isPasswordProtectSettings()){
                    Utilities.authenticateAndStartSettingsActivity(
                            LibraryDetailActivity.this);
                } else {
                    Intent settingsIntent = new Intent(LibraryDetailActivity.this, SettingsActivity.class);
                    startActivity(settingsIntent);
                }
            } else if (menuId == R.id.menu_nav_submitted_item_delete_all) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        LibraryDetailActivity.this
                );

                // Not cancelable, so the dialog closes only through CANCEL or DELETE; CANCEL has
                // no action.
                alertDialogBuilder.setCancelable(false)
                        .setTitle("Delete All Submitted Forms?")
                        .setMessage("Are you sure you want to delete all forms from the 'Submitted' " +
                                "list?\n\nThis will remove all submitted forms and any related media " +
                                "(and freeing up that space), from your device only.")
                        .setNegativeButton("CANCEL", null)
                        .setPositiveButton("DELETE", (di,which) -> {
                            if (mLibraryDetailFragment != null){
                                mLibraryDetailFragment.deleteAllSubmittedForms();
                                // Disabling here keeps delete-all off until the next menu rebuild
                                // recounts submitted forms.
                                item.setEnabled(false);
                            }
                        })
                .show();

            } else if (menuId == R.id.menu_nav_item_online_offline) {
                boolean useOfflineMode = !GlobalState.getInstance().isWorkOffline();
                SettingsActivity.toggleOfflineMode(this, useOfflineMode, this);

            } else if (menuId == R.id.menu_nav_item_logout) {
                Utilities.logout(LibraryDetailActivity.this);
            }

            return true;
        });


    }

    @Override
    public void onOfflineToggleComplete(boolean isWorkOffline){
        // Expects the menu currently inflated on the bar to contain the online/offline item; the
        // icon is changed on that item.
        MenuItem menuItemOfflineOnline = mBottomNavigationView.getMenu().findItem(
                R.id.menu_nav_item_online_offline);
        if (isWorkOffline) {
            menuItemOfflineOnline.setIcon(R.drawable.wifi_off_red);
        } else { // going from offline mode to online
            menuItemOfflineOnline.setIcon(R.drawable.wifi_green);

            // check sync prefs and if checked, then fire off sync on pending forms
            syncFormsIfAutoSyncActive();
        }
    }

    private void syncFormsIfAutoSyncActive(){
        // Sync runs only with auto-sync on and a list fragment present; otherwise, for example
        // auto-sync on in libraries mode, only the session token is checked.
        if (GlobalState.getInstance().isAutoSyncForms() && mLibraryDetailFragment != null){

            mLibraryDetailFragment.syncPendingFormQueueIfOnline(this);

        } else {

            // check if session token is still valid
            GatekeeperApiClient gatekeeperApiClient = GatekeeperApiClient.getInstance();
            // An invalid token hands control to the session-timeout handling in LibraryUtils.
            boolean isSessionTokenValid = gatekeeperApiClient.isSessionTokenValid();
            if (!isSessionTokenValid) { // handle session timeout
                LibraryUtils.handleSessionTimeout(LibraryDetailActivity.this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home){
            // The action bar's home arrow closes this activity, returning to whatever started it.
            finish(); // implement behavior expected when clicking back arrow
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.ACTIVITY_FORM_REQUEST_CODE){
            // A missing result intent counts as false, so no review request is made.
            boolean doAppReviewCheck = data != null && data.getBooleanExtra("doAppReviewCheck",false);
            if (doAppReviewCheck){
                new InAppReview().checkOrLaunchReviewRequest(LibraryDetailActivity.this);
            }
        }
    }
}
