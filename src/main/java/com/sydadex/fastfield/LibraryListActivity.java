/*
 * Hosts the forms list screen in one of two layouts. In two-pane mode a list fragment picks a
 * section and a detail or group fragment fills the right side; in single pane each section starts
 * LibraryDetailActivity. On every resume it picks a section from GlobalState launch flags and
 * in-progress form counts. checkRemoteOpen then consumes any pending dispatch, reference,
 * open-form or inbox launch token and opens FormActivity. The bottom navigation menu is
 * re-inflated per section and drives settings, offline mode, logout, a map dialog and bulk
 * deletion, while background AsyncTasks hold the activity weakly and share its progressDialog.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.dialog.LocationsMapDialog;
import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;
import com.sydadex.fastfield.fieldmodels.FloatingUserSwitchResult;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MapDetailContainer;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LibraryListActivity extends AppCompatActivity
		implements LibraryListFragment.Callbacks,
		AccountSelectorDialogFragment.FloatingUserSelectorDialogListener,
		 OfflineToggleListener{


    private static final String TAG = "LibraryListActivity";

    /**
     * Set in onStart when the layout contains library_detail_container. It decides whether
     * sections are shown inside this activity or in LibraryDetailActivity.
     */
    private boolean mTwoPane;
    
    /**
     * Its menu is cleared and re-inflated per section in onItemSelected, so findItem only finds
     * items from the menu resource currently inflated.
     */
    private BottomNavigationView mBottomNavigationView;
    
    /**
     * Opened in onCreate under GlobalState's storage directory name. onPostResume reads its
     * "offline" flag to set the network icon.
     */
    private SharedPreferences mPreferences;

    /**
     * Created when the activity object is constructed, so it is bound to the main thread's looper
     * before being handed to TaskProgressDialog.
     */
    private final Handler progressHandler = new Handler();
    /**
     * Shared by this activity and its nested tasks, which reach it through their weak activity
     * reference to show and hide progress text.
     */
    private final TaskProgressDialog progressDialog = new TaskProgressDialog(progressHandler, this);

    /**
     * Last detail fragment placed by setDetailFragmentContainer. The bottom navigation map,
     * delete-all and expand/collapse actions act on it, and it stays null until a section has been
     * shown in two-pane mode.
     */
    LibraryDetailFragment mLibraryDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utilities.logInfo(TAG, "onCreate");
        
        setContentView(R.layout.activity_library_list);

        // Must run after setContentView because it looks up library_bottom_navigation in the
        // inflated layout.
        setupNavMenu();

        // The preferences must be ready before onPostResume reads them; the null check keeps an
        // instance that already exists.
        if (mPreferences == null){
            mPreferences = this.getSharedPreferences(
                    GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
        }

    }

    @Override 
    protected void onStart(){
        super.onStart();
        
        ActionBar actionBar = getSupportActionBar();

        // Only the two-pane layout contains library_detail_container, so its presence selects
        // two-pane mode; without an action bar the activity stays single-pane.
        if (findViewById(R.id.library_detail_container) != null && actionBar != null) {
            mTwoPane = true;

            switch (GlobalState.getInstance().getMenuSelectedPosition()){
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

            // Stored globally so the bottom navigation listener, which checks
            // GlobalState.isTwoPane, knows whether the pane-only actions apply.
            GlobalState.getInstance().setTwoPane(true);

            LibraryListFragment libraryListFragment = (LibraryListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.library_list);

            if (libraryListFragment != null){
                // Enabled only when the list sits beside a detail pane.
                libraryListFragment.setActivateOnItemClick(true);
            }

        } else {
            GlobalState.getInstance().setTwoPane(false);
        }

        if (actionBar != null) {
            actionBar.setTitle("Forms");
        }
        
    }

    @Override
    protected void onResume(){
        super.onResume();

        Utilities.logInfo(TAG, "onResume");
    }

    @Override
    protected void onPostResume(){
        super.onPostResume();

        // Applies the stored offline flag to the bottom navigation icon; when the flag is false
        // this also runs syncFormsIfAutoSyncActive.
        onOfflineToggleComplete(mPreferences.getBoolean("offline", false));

        // A form is kept across this resume only when the launching intent asks to continue it;
        // checkRemoteOpen later opens FormActivity for that case.
        if (!getIntent().getBooleanExtra("continueCurrentForm", false)) {
            GlobalState.getInstance().currentForm = null;
        }
        
        if (mTwoPane){
            
            int menuPosition = GlobalState.getInstance().getMenuSelectedPosition();
            
            if (menuPosition >= Constants.CUSTOM_MENU){
                menuPosition = Constants.MENU_ALL_FORMS; // menuPosition was a custom menu item, so set back to last primary menu item
            }
            
            // Primary sections are chosen again on every resume. Sync and Submitted reach the
            // default branch and reopen as they were, and a custom position was mapped to All
            // Forms above, so it is chosen again too.
            switch (menuPosition){
                case Constants.MENU_INBOX:
                case Constants.MENU_LIBRARIES:
                case Constants.MENU_ALL_FORMS:
                case Constants.MENU_IN_PROGRESS:
                case Constants.MENU_KIOSK:
                case Constants.MENU_SETTINGS:
                case Constants.MENU_LOGOUT:
                case Constants.SWITCH_ACCOUNTS:
                    // A pending dispatch, reference or inbox launch selects the inbox, unless the
                    // inbox menu is hidden.
                    if ((GlobalState.getInstance().isDispatchLaunch() || GlobalState.getInstance().isDispatchRefLaunch()
                            || GlobalState.getInstance().isOpenInBox()) && !GlobalState.getInstance().isInBoxMenuHidden()) {


                        GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_INBOX);
                        
                    } else {
                            
                            // Fallback order: In-Progress when any instance is in progress, then
                            // All Forms, then Libraries if those menus are visible, and
                            // In-Progress when both are hidden. Example: zero in-progress forms,
                            // forms menu hidden, libraries shown gives Libraries.
                            long count = LibraryUtils.retrieveFormInstanceCountByStatus(this, FormStatus.IN_PROGRESS);
                            if (count > 0) {
                                GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_IN_PROGRESS);
                            } else if (!GlobalState.getInstance().isFormsMenuHidden()){
                                GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_ALL_FORMS);
                            } else if (!GlobalState.getInstance().isLibraryMenuHidden()){
                                GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_LIBRARIES);
                            } else {
                                GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_IN_PROGRESS);
                            }
                            
                        }
                    
                    // onItemSelected swaps the bottom menu and the detail pane for the chosen
                    // position.
                    onItemSelected(GlobalState.getInstance().getMenuSelectedPosition());
                            
                    break;
                        
                default:
                    onItemSelected(GlobalState.getInstance().getMenuSelectedPosition());
                    break;
            }
            

            // For an inbox launch, the Inbox selection above already shows position 0, so the
            // remote-open check is skipped and the launch flag is cleared here.
            if (!GlobalState.getInstance().isOpenInBox()){
                checkRemoteOpen();
            } else {
                GlobalState.getInstance().setOpenInBox(false);
            }
            
            
        } else {
            
            // Single pane shows a custom action bar layout in place of the section title.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                        | ActionBar.DISPLAY_SHOW_HOME);

                actionBar.setCustomView(R.layout.action_bar_main);
            }

            // Single pane only chooses between In-Progress and All Forms and does not check the
            // hidden-menu flags.
            long count = LibraryUtils.retrieveFormInstanceCountByStatus(this, FormStatus.IN_PROGRESS);
            if (count > 0){
                GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_IN_PROGRESS);
            } else {
                GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_ALL_FORMS);
            }

            LibraryListFragment libraryListFragment = (LibraryListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.library_list);
            // Reloads the list after the selected position has changed.
            libraryListFragment.refreshListing();

            checkRemoteOpen();
        }

        // Runs after section selection, so the sync or session check happens on every resume in
        // both layouts.
        syncFormsIfAutoSyncActive();

    }


    private void setupNavMenu(){

        mBottomNavigationView = findViewById(R.id.library_bottom_navigation);

        // A null tint list shows the menu icons in their own colors, which keeps the red and green
        // network icons as drawn.
        mBottomNavigationView.setItemIconTintList(null);

        // Every branch returns true, so the tapped item is shown as selected whichever action it
        // runs.
        mBottomNavigationView.setOnNavigationItemSelectedListener(menuItem -> {

            int itemId = menuItem.getItemId();

            if (itemId == R.id.menu_nav_item_settings){

                // With settings password protection on, Utilities handles authentication before
                // settings open.
                if (GlobalState.getInstance().isPasswordProtectSettings()){
                    Utilities.authenticateAndStartSettingsActivity(this);
                } else {
                    Intent settings = new Intent(this, SettingsActivity.class);
                    this.startActivity(settings);
                }

                return true;

            } else if (itemId == R.id.menu_nav_item_online_offline){

                // Passes the opposite of the current offline state, with this activity as
                // listener, so onOfflineToggleComplete updates the icon afterwards.
                SettingsActivity.toggleOfflineMode(this,
                        !GlobalState.getInstance().isWorkOffline(), this);

                return true;

            } else if (itemId == R.id.menu_nav_item_logout){

                Utilities.logout(this);

                return true;

            }

            // The map, delete-all and expand/collapse items act only in two-pane mode, where
            // mLibraryDetailFragment sits beside the list.
            if (GlobalState.getInstance().isTwoPane()){

                if (menuItem.getItemId() == R.id.menu_nav_inbox_item_map){

                    if (mLibraryDetailFragment != null){
                        if (!this.isFinishing() && mLibraryDetailFragment.getListAdapter() != null){

                            // The detail fragment's adapter must implement MapDetailContainer; its
                            // map detail list is handed to the dialog.
                            List<MapDetail> mapDetails = ((MapDetailContainer)mLibraryDetailFragment
                                    .getListAdapter()).getMapDetailList();

                            //show the map dialog, passing list of items...
                            LocationsMapDialog fragment = new LocationsMapDialog(mapDetails);
                            fragment.show(getSupportFragmentManager(), "locationsMapDialog");

                        }
                    }

                    return true;

                } else if (menuItem.getItemId() == R.id.menu_nav_submitted_item_delete_all) {

                    // Not cancelable, so the user must choose CANCEL or DELETE.
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle("Delete All Submitted Forms?")
                            .setMessage("Are you sure you want to delete all forms from the 'Submitted' list?\n\n" +
                                    "This will remove all submitted forms and any related media " +
                                    "(and freeing up that space), from your device only.")
                            .setNegativeButton("CANCEL", null)
                            .setPositiveButton("DELETE", (dialog, i) -> {

                                mLibraryDetailFragment.deleteAllSubmittedForms();

                                // Disabled once deletion runs; onItemSelected enables it again
                                // only when the submitted count is above zero.
                                menuItem.setEnabled(false);

                            })
                            .show();

                    return true;

                } else if (menuItem.getItemId() == R.id.menu_nav_item_expand_collapse) {

                    LibraryUtils.toggleListExpandContract(mLibraryDetailFragment,
                            mLibraryDetailFragment.getListAdapter(), menuItem);

                }

            }

            return true;


        });

    }

    private void syncFormsIfAutoSyncActive(){

        // A new, unattached fragment is created only to reach syncPendingFormQueueIfOnline, with
        // this activity passed as context.
        LibraryDetailFragment detailFrag = new LibraryDetailFragment();

        if (GlobalState.getInstance().isAutoSyncForms()) {
            detailFrag.syncPendingFormQueueIfOnline(this);
        } else {

            //just check we have valid session token...
            if (!GatekeeperApiClient.getInstance().isSessionTokenValid()){
                // With auto sync off, an expired Gatekeeper session is still handled on every
                // call.
                LibraryUtils.handleSessionTimeout(this);
            }

        }

    }

    /**
     * Click handler for a report button whose tag holds the form instance id. A stored PDF opens
     * directly in PDFReportActivity; otherwise the form's report goes through
     * DownloadAndViewPDFTask.
     */
    public void onShowFormReportClick(View v) {

        String formInstanceId = ((ImageButton) v).getTag().toString();

        Form form = LibraryUtils.retrieveFormInstanceForm(formInstanceId, this);

        String pdfFilePath = LibraryUtils.getPdfReportFilePathIfExists(form);

        if (pdfFilePath != null && !this.isFinishing()) {

            Bundle extras = new Bundle();
            extras.putString("pdfFilePath", pdfFilePath);

            Intent intent = new Intent(this
                    .getApplicationContext(), PDFReportActivity.class);
            intent.putExtras(extras);

            this.startActivity(intent);

        } else {

            // With no local PDF and no form for the id, the click does nothing.
            if (form != null){

                try {

                    LibraryUtils.DownloadAndViewPDFTask task = new LibraryUtils
                            .DownloadAndViewPDFTask(this, this.progressDialog);

                    task.execute(form);


                } catch (Exception e) {
                    // A failure to start the download is logged and the click is otherwise
                    // ignored.
                    Utilities.logException(e);
                    Utilities.logError(TAG, "onShowFormReportClick: " + e.getMessage());
                }

            }


        }

    }


    /**
     * Listener for the offline toggle started from the bottom menu, also called directly on resume
     * and after each section change. Each call with false, meaning online, also runs the auto sync
     * or session check.
     */
    @Override
    public void onOfflineToggleComplete(boolean isOffline){

        // The online/offline item must exist in every menu resource inflated by onItemSelected,
        // since the result is used without a null check.
        MenuItem onlineOfflineItem = mBottomNavigationView.getMenu()
                .findItem(R.id.menu_nav_item_online_offline);

        if (isOffline){
            onlineOfflineItem.setIcon(R.drawable.wifi_off_red);
        } else {
            onlineOfflineItem.setIcon(R.drawable.wifi_green);

            syncFormsIfAutoSyncActive();

        }

    }

    /**
     * Reads GlobalState's offline flag, whereas onPostResume reads the stored preference.
     */
    private void refreshOnOfflineIconState(){

        onOfflineToggleComplete(GlobalState.getInstance().isWorkOffline());

    }

    /*
    Check for any form dispatch or open form actions and deal with these
     */
    private void checkRemoteOpen(){
    
        LibraryUtils utils = new LibraryUtils(this);

        // A dispatch id launch is refused when a notification names a user other than the
        // signed-in one, compared ignoring case; reference and open-form launches skip this check.
        boolean allowLaunch = true;

        if (GlobalState.getInstance().getNotificationTargetUserName() != null){

            if (!GlobalState.getInstance().getNotificationTargetUserName()
                    .equalsIgnoreCase(GlobalState.getInstance().getCurrentUserName())){

                allowLaunch = false;

            }

        }

        // Branches are tried in order: dispatch id, dispatch reference, open library form, open
        // inbox, continue current form. Only the first match runs.
        if (!Utilities.stringIsBlank(GlobalState.getInstance().getLaunchToken())
                && GlobalState.getInstance().isDispatchLaunch() && allowLaunch) {

            try {

                String launchToken = GlobalState.getInstance().getLaunchToken();

                // Launch flags and token are cleared before any lookup, so a failure or exception
                // cannot repeat the launch on the next resume.
                GlobalState.getInstance().setDispatchLaunch(false);
                GlobalState.getInstance().setDispatchRefLaunch(false);
                GlobalState.getInstance().setLaunchToken(null);

                // A dispatch already started on this device resumes its existing instance instead
                // of being fetched again.
                if (utils.formDispatchInProgress(launchToken)){
                    
                    GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_IN_PROGRESS);
                    
                    String formInstanceId = utils.getFormDispatchInProgressInstanceId(launchToken);
                    Form form = LibraryUtils.retrieveFormInstanceForm(formInstanceId, this);

                    // currentForm is set even when null; FormActivity takes the resumed instance
                    // from GlobalState.
                    GlobalState.getInstance().currentForm = form;
                    
                    if (form != null){
                        
                        Intent formActivity = new Intent(this, FormActivity.class);
                        startActivity(formActivity);
                        
                    } else {
                        alertDispatchNotFound();
                    }
                } else {
                    
                    // Stored so that later section selection returns to the inbox while the
                    // dispatch loads in the background.
                    GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_INBOX);

                    LoadFormDispatchByIdentifierTask task = new LoadFormDispatchByIdentifierTask(this);
                    // Integer.valueOf throws on a non-numeric token. The catch below logs it and
                    // nothing opens. The token itself goes along, as it was cleared above.
                    task.execute(Integer.valueOf(launchToken), launchToken);
                    
                }

            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, "checkRemoteOpen - open dispatch: " + e.getMessage());
            }

        } else if (!Utilities.stringIsBlank(GlobalState.getInstance().getLaunchToken())
                && GlobalState.getInstance().isDispatchRefLaunch()) {

            try {

                // Same flow as the dispatch id branch, but keyed by a reference string, with no
                // user check and no numeric parse.
                String referenceId = GlobalState.getInstance().getLaunchToken();

                GlobalState.getInstance().setDispatchLaunch(false);
                GlobalState.getInstance().setDispatchRefLaunch(false);
                GlobalState.getInstance().setLaunchToken(null);

                if (utils.formDispatchInProgressRef(referenceId)){

                    GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_IN_PROGRESS);

                    String formInstanceId = utils.getFormDispatchRefInProgressInstanceId(referenceId);
                    Form form = LibraryUtils.retrieveFormInstanceForm(formInstanceId, this);

                    GlobalState.getInstance().currentForm = form;

                    if (form != null){

                        Intent formActivity = new Intent(this, FormActivity.class);
                        startActivity(formActivity);

                    } else {
                        alertDispatchNotFound();
                    }
                } else {

                    GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_INBOX);

                    LoadFormDispatchByReferenceIdTask task =
                            new LoadFormDispatchByReferenceIdTask(this);
                    task.execute(referenceId);

                }

            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, "checkRemoteOpen - ref launch: " + e.getMessage());
            }

        } else if (!Utilities.stringIsBlank(GlobalState.getInstance().getLaunchToken())
                && GlobalState.getInstance().isOpenFormLaunch()){
            try {

                String libraryFormId = GlobalState.getInstance().getLaunchToken();

                GlobalState.getInstance().setOpenFormLaunch(false);
                GlobalState.getInstance().setLaunchToken(null);

                // The open-form loading flag is raised only around the library lookup.
                GlobalState.getInstance().setOpenFormLoading(true);

                Form libForm = utils.retrieveLibraryForm(Integer.parseInt(libraryFormId));

                GlobalState.getInstance().setOpenFormLoading(false);


                if (libForm != null){

                    // The new instance is stamped with the current time in the device's default
                    // zone as ISO 8601 text before startFormInstance creates it.
                    String creationTimeStamp = new DateTime()
                        .withZone(DateTimeZone.getDefault()).toString();
                    libForm.setCreationTimeStamp(creationTimeStamp);

                    LibraryUtils.startFormInstance(libForm, this);

                    Intent formActivity = new Intent(this, FormActivity.class);
                    startActivity(formActivity);
                } else {
                    alertFormNotFound();
                }

            } catch (Exception e) {
                // Any failure, including a non-numeric form id rejected by Integer.parseInt, shows
                // the same not-found alert as a missing form.
                alertFormNotFound();
                Utilities.logException(e);
                Utilities.logError("LibraryListActivity:checkRemoteOpen - open form", e.getMessage());
            }
        } else if (GlobalState.getInstance().isOpenInBox()){

                // Inbox is chosen and shown directly; in two-pane this replaces the detail
                // fragment.
                GlobalState.getInstance().setMenuSelectedPosition(Constants.MENU_INBOX);
                setDetailFragmentContainer(Constants.MENU_INBOX);
                
        } else if (this.getIntent().getBooleanExtra("continueCurrentForm", false) && GlobalState.getInstance().currentForm != null){
            //process passed form instance to continue...
            this.getIntent().removeExtra("continueCurrentForm");

            // Because the extra was removed above, the next resume clears currentForm at its start
            // instead of reopening the form here.
            Intent formActivity = new Intent(this, FormActivity.class);
            startActivity(formActivity);

        }

        // Cleared whichever branch ran, so a launch refused by the user check is dropped rather
        // than retried; the open-form flag is cleared only inside its own branch.
        GlobalState.getInstance().setDispatchLaunch(false);
        GlobalState.getInstance().setDispatchRefLaunch(false);
        GlobalState.getInstance().setOpenInBox(false);

    }


    /**
     * Shown when a dispatch cannot be resolved locally or from the server; OK only dismisses.
     */
    private void alertDispatchNotFound(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("Dispatch Not Found")
                .setMessage("The requested Form Dispatch cannot be found. Contact your " +
                        "Administrator to ensure that the Form has not been recalled.")
                .setPositiveButton("OK", (dialog2, which) -> {

                });

        builder.show();

    }


    /**
     * Shown when a library form id from a launch cannot be loaded; OK only dismisses.
     */
    private void alertFormNotFound(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("Form Not Found")
                .setMessage("The requested Form cannot be found. Contact your " +
                        "Administrator to ensure that the Form is assigned to you.")
                .setPositiveButton("OK", (dialog2, which) -> {

                });

        builder.show();

    }


    /**
     * In two-pane, a fresh LibraryDetailFragment carrying the position in its arguments replaces
     * the right pane and becomes mLibraryDetailFragment; single pane passes the same
     * menuCurrentSelection key to LibraryDetailActivity.
     */
    private void setDetailFragmentContainer(int position){

        if (mTwoPane){

            Bundle arguments = new Bundle();
            arguments.putInt("menuCurrentSelection", position);

            mLibraryDetailFragment = new LibraryDetailFragment();
            mLibraryDetailFragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.library_detail_container, mLibraryDetailFragment).commit();

            LibraryListFragment libraryListFragment = (LibraryListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.library_list);

            if (libraryListFragment != null){
                libraryListFragment.refreshListing();
            }

        } else {

            Intent intent = new Intent(this, LibraryDetailActivity.class);
            intent.putExtra("menuCurrentSelection", position);
            startActivity(intent);

        }

    }


	/*
	 * Callback MEthod from LibraryList Class
	 */
	@Override
	public void onItemSelected(int position) {

        // Handles a section picked in the list fragment or by onPostResume. The title is set; in
        // two-pane the section's bottom menu is inflated, with settings and logout made visible,
        // and the detail area is shown. Special positions open the account switcher or run custom
        // menu actions.
        ActionBar actionBar = getSupportActionBar();
        
        LibraryListFragment libraryListFragment = (LibraryListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.library_list);

        if (libraryListFragment != null){
            libraryListFragment.setMenuTitle(actionBar, position);
        }
        
        switch (position){
            case Constants.MENU_INBOX:
            case Constants.MENU_IN_PROGRESS:
                if (mTwoPane){

                    // Clearing before inflating stops items from the previous section's menu
                    // piling up with the new ones.
                    mBottomNavigationView.getMenu().clear();

                    mBottomNavigationView.inflateMenu(R.menu.menu_nav_inbox_list);

                    showSettingsNavButton();

                    showLogoutNavButton();

                }
                setDetailFragmentContainer(position);
                break;

            case Constants.MENU_LIBRARIES:
                if (mTwoPane) {

                    mBottomNavigationView.getMenu().clear();

                    mBottomNavigationView.inflateMenu(R.menu.menu_nav_forms_list);

                    showSettingsNavButton();

                    showLogoutNavButton();

                    // Libraries uses LibraryGroupFragment rather than a detail fragment in
                    // two-pane.
                    LibraryGroupFragment fragment = new LibraryGroupFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.library_detail_container, fragment).commit();

                    if (libraryListFragment != null) {
                        libraryListFragment.refreshListing();
                    }

                } else {

                    Intent intent = new Intent(this, LibraryDetailActivity.class);
                    intent.putExtra("menuCurrentSelection", position);
                    startActivity(intent);

                }

                break;

            case Constants.MENU_ALL_FORMS:
            case Constants.MENU_KIOSK:
                if (mTwoPane){

                    mBottomNavigationView.getMenu().clear();

                    mBottomNavigationView.inflateMenu(R.menu.menu_nav_forms_list);

                    showSettingsNavButton();

                    showLogoutNavButton();

                }

                setDetailFragmentContainer(position);

                break;

            case Constants.MENU_SYNC:
                if (mTwoPane){

                    mBottomNavigationView.getMenu().clear();
                    
                    mBottomNavigationView.inflateMenu(R.menu.menu_nav_sync_list);

                    showSettingsNavButton();

                    showLogoutNavButton();

                }
                setDetailFragmentContainer(position);

                break;

            case Constants.MENU_SUBMITTED:
                if (mTwoPane){

                    mBottomNavigationView.getMenu().clear();

                    mBottomNavigationView.inflateMenu(R.menu.menu_nav_submitted_list);

                    // Delete-all is enabled only when at least one submitted form exists; a count
                    // of zero disables it.
                    long submittedFormCount = LibraryUtils.retrieveFormInstanceCountByStatus(this, FormStatus.SUBMITTED);

                    MenuItem deleteMenuItem = mBottomNavigationView.getMenu()
                            .findItem(R.id.menu_nav_submitted_item_delete_all);
                    deleteMenuItem.setEnabled(submittedFormCount > 0);

                    showSettingsNavButton();

                    showLogoutNavButton();

                }
                setDetailFragmentContainer(position);

                break;

            case Constants.SWITCH_ACCOUNTS:

                // Account switching only opens a dialog; the detail pane is left as it was.
                showFloatingUserAccountSwitcherDialog();

                break;

            default:
                //custom menu selection
                if (position >= Constants.CUSTOM_MENU){

                    // Positions at or above CUSTOM_MENU index GlobalState's custom menus; an
                    // unknown position, a missing menu or an unknown menu type does nothing.
                    final CustomMenu customMenu = GlobalState.getInstance().getCustomMenu(position);

                    if (customMenu != null){

                        // Menu types are compared ignoring case: "form" starts a new instance of
                        // the menu's form after confirmation, and "url" opens the link in
                        // WebLinkActivity.
                        if (customMenu.getMenuType().equalsIgnoreCase("form")){

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder
                                    .setTitle("Start a New Form?")
                                    .setMessage("Are you sure you want to start a new form?")
                                    .setNegativeButton("CANCEL", null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Utilities.logInfo(TAG, "Starting new custom menu form");
                                            LoadFormByIdentifierTask task = new LoadFormByIdentifierTask(LibraryListActivity.this);
                                            // LoadFormByIdentifierTask expects an Integer form id
                                            // as its first parameter.
                                            task.execute(Integer.valueOf(customMenu.getFormId()));

                                        }
                                    });

                            builder.show();

                        } else if (customMenu.getMenuType().equalsIgnoreCase("url")){

                            Bundle extras = new Bundle();
                            extras.putString("url", customMenu.getUrl());

                            Intent intent = new Intent(this, WebLinkActivity.class);
                            intent.putExtras(extras);

                            startActivity(intent);

                        }

                    }

                }

                break;

        }
        
        // Re-inflating the bottom menu resets the network item's icon, so the current offline
        // state is applied again; when online this also repeats the auto sync or session check.
        refreshOnOfflineIconState();

    }


    /**
     * Called after each inflate so settings is visible in every section's menu.
     */
    private void showSettingsNavButton(){

        MenuItem settingsMenuItem = mBottomNavigationView.getMenu()
                .findItem(R.id.menu_nav_item_settings);
        settingsMenuItem.setVisible(true);

    }


    /**
     * Called after each inflate so logout is visible in every section's menu.
     */
    private void showLogoutNavButton(){

        MenuItem logoutMenuItem = mBottomNavigationView.getMenu()
                .findItem(R.id.menu_nav_item_logout);
        logoutMenuItem.setVisible(true);

    }



    private void showFloatingUserAccountSwitcherDialog(){

        // Account switching needs the network; otherwise an explanation dialog is shown and no
        // request is made.
        if (!Utilities.isNetworkAvailable()){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle("Account Switch Needs Internet Connection")
                    .setMessage("You will need an active internet connection in order to " +
                            "switch accounts. Please check your work-offline status and your " +
                            "internet connection and try again.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //dismiss
                        }
                    });

            builder.show();

        } else {

            // This progress text is hidden again in RetrieveFloatingAccountsTask.onPostExecute.
            this.progressDialog.showProgress("Retrieving Account List...");
            new RetrieveFloatingAccountsTask(this).execute();

        }

    }


    /**
     * Callback from AccountSelectorDialogFragment. Without a selected account nothing happens;
     * otherwise the switch runs in the background behind a progress message naming the account.
     */
    @Override
    public void onFloatingUserAccountSelect(AccountSelectorDialogFragment dialog) {

        if (dialog != null && (dialog.getSelectedFloatingUserAccount() != null)){

            FloatingUserAccount selectedAccount = dialog.getSelectedFloatingUserAccount();

            this.progressDialog.showProgress("Switching to account: "
                    + selectedAccount.getAccountName() + "...");

            new SwitchFloatingAccountTask(this, selectedAccount)
                    .execute(selectedAccount);

        }

    }


    /**
     * Switches the server-side account and authenticates again in the background, then in
     * onPostExecute updates GlobalState post settings and reloads forms for the new account.
     */
    private static class SwitchFloatingAccountTask
            extends AsyncTask<FloatingUserAccount, String, FloatingUserSwitchResult> {

        private static final String LOG_TAG = "SwitchFloatingAccountTask";

        private WeakReference<LibraryListActivity> activity;
        /**
         * Kept separately because onPostExecute receives only the result, not the doInBackground
         * arguments.
         */
        private FloatingUserAccount selectedAccount;


        SwitchFloatingAccountTask(LibraryListActivity activity, FloatingUserAccount selectedAccount){
            this.activity = new WeakReference<>(activity);
            this.selectedAccount = selectedAccount;
        }


        @Override
        protected FloatingUserSwitchResult doInBackground(FloatingUserAccount... floatingUserAccount) {

            FloatingUserSwitchResult result = new FloatingUserSwitchResult();

            // LibraryUtils receives whatever the weak reference holds at this moment.
            LibraryUtils utils = new LibraryUtils(this.activity.get());
            GlobalState gs = GlobalState.getInstance();

            if (floatingUserAccount != null && floatingUserAccount[0] != null){

                GatekeeperApiClient client = GatekeeperApiClient.getInstance();

                try {

                    // Fetched before the switch call. Either post flag triggers the fetch.
                    if (floatingUserAccount[0].isHasDataPostUrlOverride() || floatingUserAccount[0].isHasMediaPostUrlOverride()){

                        DataPostOverride dataPostOverride = client
                                .getDataPostOverride(floatingUserAccount[0].getAccountId());

                        result.setDataPostOverride(dataPostOverride);

                    }

                    // Success is the boolean returned by the switch call; only then are the stored
                    // user name and password used to authenticate again under the new account.
                    result.setSuccess(client.setFloatingUserAccount(floatingUserAccount[0]));

                    if (result.isSuccess()){

                        utils.authenticate(gs.getCurrentUserName(),
                                    gs.getCurrentPassword(), null);

                    }

                } catch (GatekeeperException e) {

                    // A GatekeeperException from either the override fetch or the switch marks the
                    // whole switch as failed, even if the override was already fetched.
                    result.setSuccess(false);
                    Utilities.logError(LOG_TAG, e.getMessage());

                }

            }

            return result;

        }


        @Override
        protected void onPostExecute(FloatingUserSwitchResult result){

            super.onPostExecute(result);

            {
                // Progress is hidden before any outcome dialog or the follow-on form listing task.
                if (this.activity.get() != null && !this.activity.get().isFinishing()) {
                    this.activity.get().progressDialog.hideProgress();
                }
            }

            if (result.isSuccess()) {

                GlobalState.getInstance().setCurrentAccountId(this.selectedAccount.getAccountId());

                //Clear the custom menus of the previous account...
                GlobalState.getInstance().setCustomMenus(null);

                // Crash reports are tagged with the account id outside dev mode.
                if (!Constants.DEV_MODE){
                    FirebaseCrashlytics.getInstance().setCustomKey("account_id", selectedAccount.getAccountId());
                }

                // The override is fetched when either post flag is set. When the server has none,
                // dataPostOverride is null here and no stored setting changes.
                if (selectedAccount.isHasDataPostUrlOverride() || selectedAccount.isHasMediaPostUrlOverride()){

                    DataPostOverride dataPostOverride = result.getDataPostOverride();

                    if (dataPostOverride != null){
                        Utilities.saveDataPostOverrideUrl(this.activity.get(),
                                dataPostOverride.getDataPostURLOverride());

                        Utilities.saveMediaPostOverrideUrl(this.activity.get(),
                                dataPostOverride.getMediaPostURLOverride());

                        // Post credentials are taken only for Basic Auth. Any other method clears
                        // the previous account's user name and password, and the API key below is
                        // always replaced.
                        if (dataPostOverride.getDataPostSecurityMethod() != null
                                && dataPostOverride.getDataPostSecurityMethod().equalsIgnoreCase("Basic Auth")){

                            GlobalState.getInstance()
                                    .setDataPostSecurityMethod(dataPostOverride.getDataPostSecurityMethod());
                            GlobalState.getInstance().setDataPostUserName(dataPostOverride.getDataPostUserName());
                            GlobalState.getInstance().setDataPostPassword(dataPostOverride.getDataPostPassword());



                        } else {
                            GlobalState.getInstance()
                                    .setDataPostSecurityMethod(dataPostOverride.getDataPostSecurityMethod());
                            GlobalState.getInstance().setDataPostUserName(null);
                            GlobalState.getInstance().setDataPostPassword(null);
                        }

                        GlobalState.getInstance().setDataPostAPIKey(dataPostOverride.getDataPostAPIKey());

                    }

                } else {
                    // An account without post overrides clears every stored post URL and
                    // credential, so none carry over from the previous account.
                    Utilities.saveDataPostOverrideUrl(this.activity.get(), null);
                    Utilities.saveMediaPostOverrideUrl(this.activity.get(), null);
                    GlobalState.getInstance().setDataPostSecurityMethod(null);
                    GlobalState.getInstance().setDataPostUserName(null);
                    GlobalState.getInstance().setDataPostPassword(null);
                    GlobalState.getInstance().setDataPostAPIKey(null);
                }

                try {

                    //Load the forms for the newly selected account...
                    StartActivity.LoadFormSimpleListingStartTask formListingTask =
                            new StartActivity.LoadFormSimpleListingStartTask(this.activity.get(),
                                    this.activity.get().progressDialog, null);

                    // Reloads the form listing with StartActivity's task and this activity's
                    // progress dialog; if starting it throws, the switch error dialog is shown.
                    formListingTask.execute();

                } catch (Exception e){
                    Utilities.logError(LOG_TAG, e.getMessage());

                    if (this.activity.get() != null && !this.activity.get().isFinishing()){
                        displayErrorDialog();
                    }
                }


            } else {

                //Display error dialog
                if (this.activity.get() != null && !this.activity.get().isFinishing()){
                    displayErrorDialog();
                }

            }

        }


        /**
         * Called only after checking that the activity is still alive, since the builder uses it
         * as context.
         */
        private void displayErrorDialog(){

            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.get());
            builder
                    .setTitle("Error Switching Account")
                    .setMessage("Please check your internet connection and try again. If the problem persists please contact support.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //dismiss
                        }
                    });

            builder.show();

        }


    }


    /**
     * Fetches the accounts the current user can switch to; on GatekeeperException the result is
     * null.
     */
    private static class RetrieveFloatingAccountsTask extends AsyncTask<Void, String, ArrayList<FloatingUserAccount>> {

        private static final String LOG_TAG = "RetrieveFloatingAccountsTask";

        private WeakReference<LibraryListActivity> activity;


        RetrieveFloatingAccountsTask(LibraryListActivity activity){
            this.activity = new WeakReference<>(activity);
        }


        @Override
        protected ArrayList<FloatingUserAccount> doInBackground(Void... nun) {

            GatekeeperApiClient client = GatekeeperApiClient.getInstance();

            ArrayList<FloatingUserAccount> accounts = null;

            try {

                accounts = client.getFloatingUserAccounts();

            } catch (GatekeeperException e) {

                Utilities.logError(LOG_TAG, e.getMessage());
            }

            return accounts;

        }


        @Override
        protected void onPostExecute(ArrayList<FloatingUserAccount> accounts){

            super.onPostExecute(accounts);

            {
                if (activity.get() != null && !activity.get().isFinishing()) {
                    activity.get().progressDialog.hideProgress();
                }
            }

            // Not shown once the screen has gone or saved its state (left or turned meanwhile).
            if (activity.get() != null && !activity.get().isFinishing()
                    && !activity.get().getSupportFragmentManager().isStateSaved()) {
                // accounts may be null after a failed request and is passed to the dialog as is.
                AccountSelectorDialogFragment accountsDialog = AccountSelectorDialogFragment.newInstance(accounts);
                accountsDialog.show(activity.get()
                        .getSupportFragmentManager(), "accountSwitcherDialog");
            }


        }


    }



    /*
    // Cleanup on close
     */
    @Override
    protected void onDestroy() {

        // Hides any progress still shown by a running task before the activity is destroyed.
        if (this.progressDialog != null){
            this.progressDialog.hideProgress();
        }

        super.onDestroy();
    }





    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Make sure elements on main toolbar are displayed properly...
		View rootView = findViewById(android.R.id.content);

		// invalidate redraws and requestLayout re-measures the whole content view for the new
		// configuration.
		rootView.invalidate();
		rootView.requestLayout();
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only FormActivity started with ACTIVITY_FORM_REQUEST_CODE returns here; in this file
        // that is the custom menu form launch in LoadFormByIdentifierTask.
        if (requestCode == Constants.ACTIVITY_FORM_REQUEST_CODE) {

            boolean checkReviewRequest = false;

            // A result without data is treated as no review request.
            if (data != null){
                checkReviewRequest = data.getBooleanExtra("doAppReviewCheck", false);
            }

            if (checkReviewRequest){

                InAppReview inAppReview = new InAppReview();
                inAppReview.checkOrLaunchReviewRequest(this);

            }
        }

    }


    /**
     * Loads a library form by numeric id for a custom menu entry, starts a new instance of it and
     * opens FormActivity for a result.
     */
    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {

        private final WeakReference<LibraryListActivity> libraryListActivity;

        LoadFormByIdentifierTask(LibraryListActivity activity) {
            this.libraryListActivity = new WeakReference<>(activity);
        }

        @Override
        protected Form doInBackground(Object... params) {

            int formId = (Integer) params[0];

            Form libForm = null;

            try {

                LibraryUtils utils = new LibraryUtils(libraryListActivity.get());

                libForm = utils.retrieveLibraryForm(formId);

                String creationTimeStamp = new DateTime()
                        .withZone(DateTimeZone.getDefault()).toString();
                // If retrieveLibraryForm returns null, this line throws and the catch returns
                // null, so onPostExecute does nothing.
                libForm.setCreationTimeStamp(creationTimeStamp);

            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("LibraryListActivity:LoadFormByIdentifierTask - custom menu", e.getMessage());
                return null;
            }

            return libForm;
        }

        @Override
        protected void onPostExecute(Form libForm) {

            // No alert is shown for a missing form, unlike in the dispatch tasks.
            if (libForm != null) {

                LibraryUtils.startFormInstance(libForm, libraryListActivity.get());

                Intent intent = new Intent(libraryListActivity.get(), FormActivity.class);
                libraryListActivity.get().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);

            }

        }
    }

    /**
     * Resolves a dispatch id from a launch token: local lookup first, one full catalog sync if it
     * is missing and the device is online, then the dispatch is marked Started remotely and
     * locally before it opens.
     */
    private static class LoadFormDispatchByIdentifierTask extends AsyncTask<Object, String, Form> {

        private static final String TAG = "LoadFormDispatchByIdent";

        private final WeakReference<LibraryListActivity> libraryListActivity;

        LoadFormDispatchByIdentifierTask(LibraryListActivity activity) {
            this.libraryListActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            if (this.libraryListActivity.get() != null && !this.libraryListActivity.get().isFinishing()) {
                this.libraryListActivity.get().progressDialog.showProgress("Getting Dispatch...");
            }

        }

        @Override
        protected Form doInBackground(Object... params) {

            // params[0] is the numeric dispatch id and params[1] the raw token string, which is
            // used for anonymous status updates.
            int dispatchId = (Integer) params[0];

            Form currentForm = null;

            try {

                LibraryUtils libraryUtils = new LibraryUtils(this.libraryListActivity.get());

                currentForm = libraryUtils.retrieveDispatchForm(dispatchId);

                // Offline, only the local copy is used and no server status update is sent.
                if (Utilities.isNetworkAvailable()){

                    try {

                        //If dispatch not found, try pull complete catalog and check again...
                        if (currentForm == null && this.libraryListActivity.get() != null
                                && !this.libraryListActivity.get().isFinishing()){

                            //Attempt to pull full form dispatch catalog once
                            libraryUtils
                                    .syncAndReturnFormDispatchLibrary(this.libraryListActivity.get().progressDialog);

                            currentForm = libraryUtils.retrieveDispatchForm(dispatchId);

                        }

                        // Only a dispatch whose status is blank is reported to the server; one
                        // with any status is not updated remotely.
                        if (currentForm != null && Utilities.stringIsBlank(currentForm.getDispatchStatus())){

                            //update the remote dispatch status to started
                            if (GlobalState.getInstance().isAnonDispatchLaunch()){

                                GatekeeperApiClient.getInstance()
                                        .updateFormAnonDispatchStatus((String) params[1], "Started");

                            } else {
                                //not anon dispatch launch
                                GatekeeperApiClient.getInstance()
                                        .updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(),
                                                currentForm.getDispatchId(),
                                                "Started");
                            }

                        }

                    } catch (Exception dbe) {
                        // Sync or status update failures are logged, and the form found locally,
                        // if any, is still returned.
                        Utilities.logException(dbe);
                        Utilities.logError(TAG, "doInBackground: " + dbe.getMessage());
                    }

                }

                if (currentForm != null){
                    // The local copy is marked Started whether or not the server update ran, and
                    // gets a fresh creation timestamp.
                    currentForm.setDispatchStatus("Started");

                    String creationTimeStamp = new DateTime().withZone(DateTimeZone.getDefault()).toString();
                    currentForm.setCreationTimeStamp(creationTimeStamp);
                }

            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, e.getMessage());
                return null;
            }

            return currentForm;

        }

        @Override
        protected void onPostExecute(Form currentForm) {

            if (this.libraryListActivity.get() != null && !this.libraryListActivity.get().isFinishing()) {
                this.libraryListActivity.get().progressDialog.hideProgress();
            }

            if (currentForm != null) {

                GlobalState.getInstance().currentForm = currentForm;

                // startFormDispatchInstance runs after currentForm is set, then FormActivity opens
                // on that form.
                new LibraryUtils(libraryListActivity.get()).startFormDispatchInstance(currentForm);

                Intent intent = new Intent(libraryListActivity.get(), FormActivity.class);
                libraryListActivity.get().startActivity(intent);

            } else {
                libraryListActivity.get().alertDispatchNotFound();
            }

        }

    }

    /**
     * Same flow as the dispatch id task, but looks up by reference id, with no progress dialog and
     * no catalog sync retry.
     */
    private static class LoadFormDispatchByReferenceIdTask extends AsyncTask<Object, String, Form> {

        private static final String LOG_TAG = "LoadFormDispatchByReferenceIdTask";

        private final WeakReference<LibraryListActivity> libraryListActivity;

        LoadFormDispatchByReferenceIdTask(LibraryListActivity activity) {
            this.libraryListActivity = new WeakReference<>(activity);
        }


        @Override
        protected Form doInBackground(Object... params) {

            String referenceId = (String) params[0];

            Form currentForm = null;

            try {

                LibraryUtils libraryUtils = new LibraryUtils(this.libraryListActivity.get());
                currentForm = libraryUtils.retrieveDispatchFormByReferenceId(referenceId);

                if (Utilities.isNetworkAvailable()){

                    try {

                        // Only a dispatch whose status is blank is reported to the server;
                        // anonymous launches report by reference id.
                        if (currentForm != null && Utilities.stringIsBlank(currentForm.getDispatchStatus())){

                            //update the remote dispatch status to started
                            if (GlobalState.getInstance().isAnonDispatchLaunch()){

                                GatekeeperApiClient.getInstance()
                                        .updateFormAnonDispatchStatus(referenceId, "Started");

                            } else {
                                //not anon dispatch launch
                                GatekeeperApiClient.getInstance()
                                        .updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(),
                                                currentForm.getDispatchId(),
                                                "Started");
                            }

                        }

                    } catch (Exception e){
                        //error making update, do nothing
                    }
                }

                if (currentForm != null){
                    // The local copy is marked Started whether or not the server update ran, and
                    // gets a fresh creation timestamp.
                    currentForm.setDispatchStatus("Started");

                    String creationTimeStamp = new DateTime().withZone(DateTimeZone.getDefault()).toString();
                    currentForm.setCreationTimeStamp(creationTimeStamp);
                }

            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(LOG_TAG, "LoadFormDispatchByIdentifierTask: " + e.getMessage());
                return null;
            }

            return currentForm;

        }


        @Override
        protected void onPostExecute(Form currentForm) {

            if (currentForm != null) {

                GlobalState.getInstance().currentForm = currentForm;

                new LibraryUtils(libraryListActivity.get()).startFormDispatchInstance(currentForm);

                Intent intent = new Intent(libraryListActivity.get(), FormActivity.class);
                libraryListActivity.get().startActivity(intent);

            } else {
                libraryListActivity.get().alertDispatchNotFound();
            }

        }

    }
	

}
