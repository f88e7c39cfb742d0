/*
 * Shows the user's form libraries as an expandable list of groups, each holding that library's
 * forms, and starts a new form instance when the user picks one. LoadLibraryGroupListingTask fills
 * mLibraries and installs a fresh adapter. It runs from onCreateView in two-pane mode, from every
 * onResume otherwise, and from the refresh menu item. Expanding a group runs
 * LoadLibraryGroupFormsTask, which syncs that group's forms into mLibraries, captures the adapter
 * and reapplies the stored sort. Picking a child and confirming runs LoadFormByIdentifierTask,
 * which opens FormActivity. The three tasks share progressDialog and errorCode.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;

import com.sydadex.fastfield.adapters.LibraryGroupAdapter;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.model.FormsListFormNameComparator;
import com.sydadex.fastfield.model.FormsListUpdatedDateComparator;
import com.sydadex.fastfield.model.MenuSortChoice;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Each background task below is a static nested class holding an explicit fragment reference, and
 * checks isAdded() before touching the UI because the fragment can be detached while work is still
 * running.
 */
public class LibraryGroupFragment extends Fragment {

    private static final String TAG = LibraryGroupFragment.class.getSimpleName();

    private ExpandableListView expListView;

    /**
     * Stays null until the first listing task finishes. It is indexed by group position, and each
     * group's forms list stays unset until that group has been expanded at least once.
     */
    private ArrayList<LibraryGroup> mLibraries = null;

    /**
     * Assigned only in LoadLibraryGroupFormsTask.onPostExecute, by reading the adapter back from
     * the list view, so the sort menu stays inactive until a group has been expanded.
     */
    private LibraryGroupAdapter mLibraryGroupAdapter;
    /**
     * Built once on the first sort request and then reused, so its checked items are initialised
     * from the sort fields only at creation time.
     */
    private PopupMenu mMenuSortPopup;
    /**
     * Current sort direction and sort field (a menu item id), defaulting to name ascending. Both
     * are overwritten from the stored choice whenever a group's forms finish loading.
     */
    private boolean mIsListSortAscending = true;
    private int mLastListSortField = R.id.menu_item_sort_name;

    /**
     * Reset to 0 at the start of each background sync and read in onPostExecute; the value 401
     * makes the task show an authentication error dialog.
     */
    private int errorCode = 0;

    // progress dialog shared by the async tasks below
    Handler progressHandler = new Handler();
    /**
     * Created in onCreateView, so any task started from a listener or lifecycle callback after
     * that point gets a non-null dialog.
     */
    TaskProgressDialog progressDialog;

    /**
     * setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu and
     * onOptionsItemSelected on this fragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Created before the two-pane listing task below is started, because that task shows this
        // dialog in onPreExecute.
        progressDialog = new TaskProgressDialog(progressHandler, getActivity());
        View view = inflater.inflate(R.layout.row_library_list_group, container, false);
        // The expandable list lives inside the inflated group-row layout; the listeners below are
        // all attached to it.
        expListView = view.findViewById(R.id.lvExp);

        // - Expandable List Action -----------------------
        expListView.setOnGroupExpandListener(groupPosition -> {
            // The expanded group position is the task's single argument, boxed into the Object
            // varargs and cast back to int in doInBackground. The task reloads that group's forms
            // on every expand, not only on the first.
            try {
                // load forms for this library group
                new LoadLibraryGroupFormsTask(LibraryGroupFragment.this,
                                              progressDialog)
                                            .execute(groupPosition);
            } catch(Exception e) {
                // A failure to start the task is only logged; the group still expands, showing
                // whatever forms it already has.
                Utilities.logError(TAG, e.getMessage());
            }

        });

        //Listview Group collapsed listener
        expListView.setOnGroupCollapseListener(groupPosition -> {
        });

        //Listview on child click listener
        expListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // request create new form instance
            if (getActivity() != null) {
                // Asks for confirmation before creating a form instance, because confirming
                // immediately builds a new instance and opens it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Start a New Form?");
                builder.setMessage("Are you sure you want to start a new form?");
                builder.setNegativeButton ("CANCEL", null);
                // Each link in the null check guards against a group that has not loaded yet,
                // whose forms list is still unset.
                builder.setPositiveButton ("OK", (dialog, which) -> {
                    // load form data
                    if (mLibraries != null
                            && mLibraries.get(groupPosition) != null
                            && mLibraries.get(groupPosition).getForms() != null) {
                        // childPosition indexes the group's forms in their current sorted order,
                        // matching what the adapter displays.
                        FormSimple form = mLibraries.get(groupPosition).getForms().get(childPosition);
                        if (form != null) {
                            // The form id travels as a boxed Object and is cast back to int inside
                            // LoadFormByIdentifierTask.doInBackground.
                            new LoadFormByIdentifierTask(LibraryGroupFragment.this,
                                                         progressDialog)
                                                       .execute(form.getFormId());
                        }
                    }
                });

                // Returning false below lets the list view apply its default handling of the
                // click.
                builder.show();

            }
            // return false = implicit expand/collapse behavior
            return false;
        });

        // load group listing data
        if (GlobalState.getInstance().isTwoPane()) {
            // In two-pane mode the listing loads once when the view is created; in single-pane
            // mode onResume loads it instead, so neither mode loads it twice on the same path.
            new LoadLibraryGroupListingTask(LibraryGroupFragment.this,
                                            progressDialog).execute();
        }

        return view;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public LibraryGroupFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // With an expired session and offline mode off, the fragment hands off to
            // session-timeout handling and skips loading. In offline mode the listing still loads
            // from local storage.
            if (!GatekeeperApiClient.getInstance().isSessionTokenValid() && !GlobalState.getInstance().isWorkOffline()) {
                // handle the case that the session is no longer valid
                LibraryUtils.handleSessionTimeout(this.getActivity());
            }
            else {
                // load group listing data
                if (!GlobalState.getInstance().isTwoPane()) {
                    // Runs on every resume in single-pane mode, which rebuilds mLibraries and the
                    // adapter and drops any forms already loaded into expanded groups.
                    new LoadLibraryGroupListingTask(LibraryGroupFragment.this,
                                                    progressDialog).execute();
                }
            }
        }
        catch (Exception ex)
        {
            // Covers failures in the session check and in starting the task; the error is logged
            // and the list keeps its previous contents.
            Utilities.logException(ex);
            Utilities.logError( "LibraryGroupFragment:onResume()", ex.getMessage());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu, so only the library_groups items appear.
        menu.clear();
        inflater.inflate(R.menu.library_groups, menu);
    }

    /**
     * Called when menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refreshing reruns the listing task, which replaces mLibraries and the adapter just as on
        // first load.
        if (id == R.id.library_groups_refresh) {
            // load group listing data
            new LoadLibraryGroupListingTask(LibraryGroupFragment.this, progressDialog).execute();
        }
        else if (id == R.id.menu_list_sort_item) {

            // Sorting needs a live activity and an adapter that already holds the group list;
            // before any group has been expanded, the sort item does nothing.
            if (getActivity() != null && !getActivity().isFinishing() && mLibraryGroupAdapter != null && mLibraryGroupAdapter.getLibraryGroupList() != null) {
                if (mMenuSortPopup == null) {
                    // The popup is anchored to the toolbar view that carries the sort item's id.
                    mMenuSortPopup = new PopupMenu(getActivity(), getActivity().findViewById(item.getItemId()));
                    mMenuSortPopup.inflate(R.menu.menu_list_sort_popup);

                    // The third argument makes each group exclusive, so only one field and one
                    // direction can be checked at a time.
                    mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp1, true, true);
                    mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp2, true, true);

                    MenuCompat.setGroupDividerEnabled(mMenuSortPopup.getMenu(), true);

                    // make Sort heading a different color
                    SpannableString s = new SpannableString(LibraryGroupFragment.this.getResources().getString(R.string.sort_list_by));
                    // The span covers the whole heading string, from index 0 to its length.
                    s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
                    mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_title).setTitle(s);

                    // select last sort choice
                    mMenuSortPopup.getMenu().findItem(mLastListSortField).setChecked(true);

                    if (mIsListSortAscending) {
                        mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_asc).setChecked(true);
                    }
                    else {
                        mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_desc).setChecked(true);
                    }

                    // The ascending and descending items change only the direction and keep the
                    // current field; any other item is treated as a new field and keeps the
                    // current direction. For example, with name ascending selected, tapping
                    // descending calls processListSort(name, false).
                    mMenuSortPopup.setOnMenuItemClickListener(sortItem -> {
                        final int sortItemId = sortItem.getItemId();

                        if (sortItemId == R.id.menu_item_sort_asc) {
                            mIsListSortAscending = true;
                            processListSort(mLastListSortField, true);
                            sortItem.setChecked(true);
                            return true;

                        }
                        else if (sortItemId == R.id.menu_item_sort_desc) {
                            mIsListSortAscending = false;
                            processListSort(mLastListSortField, false);
                            sortItem.setChecked(true);
                            return true;
                        }
                        else {
                            // mLastListSortField is not set here because doListSort records it.
                            processListSort(sortItemId, mIsListSortAscending);
                            sortItem.setChecked(true);
                            return true;
                        }
                    });
                }

                // display the sort popup menu
                mMenuSortPopup.show();
            }

        }

        // required
        return true;
    }

    /*****************************

     START - Processing Library Group listing list sort requests

     *****************************/
    private void processListSort(int sortField, boolean ascending) {

        // Sorts each group's forms in place. Groups whose forms were never loaded are skipped
        // inside doListSort.
        for(LibraryGroup libraryGroup : mLibraryGroupAdapter.getLibraryGroupList()) {
            doListSort(libraryGroup.getForms(), sortField, ascending);
        }

        // write choice back to shared pref store
        if (getContext() != null) {
            // The choice is saved under the libraries menu key, and LoadLibraryGroupFormsTask
            // reads it back after each group load.
            LibraryUtils.setMenuSortChoice(getContext(), Constants.MENU_LIBRARIES, sortField, ascending);
        }

    }

    /**
     * Records the field before the empty check, so the choice is remembered even when no group has
     * forms yet.
     */
    private void doListSort(List<FormSimple> forms, int sortField, boolean ascending) {

        // remember the sort field
        mLastListSortField = sortField;

        if (forms == null || forms.isEmpty()) {
            return;
        }

        // process appropriate sort request
        if (sortField == R.id.menu_item_sort_created_date) {
            // The created-date option sorts with FormsListUpdatedDateComparator. The descending
            // order wraps that same comparator in Collections.reverseOrder.
            if (ascending) {
                // sort ascending
                Collections.sort(forms, new FormsListUpdatedDateComparator());
            }
            else {
                // sort descending
                Collections.sort(forms, Collections.reverseOrder(new FormsListUpdatedDateComparator()));
            }

            // notify adapter sort has occurred
            mLibraryGroupAdapter.notifyDataSetChanged();
        }
        else if (sortField == R.id.menu_item_sort_name) {
            // Sorts by form name, using the same ascending and reversed-comparator scheme as the
            // date branch. A field id that matches neither branch leaves the list unchanged and
            // sends no adapter notification.
            if (ascending) {
                // sort ascending
                Collections.sort(forms, new FormsListFormNameComparator());
            }
            else {
                // sort descending
                Collections.sort(forms, Collections.reverseOrder(new FormsListFormNameComparator()));
            }

            // notify adapter sort has occurred
            mLibraryGroupAdapter.notifyDataSetChanged();
        }
    }
    /*****************************

     END - Processing Library Group listing list sort requests

     *****************************/

    /*****************************

     START - Library Group load forms

     *****************************/
    private static class LoadLibraryGroupFormsTask extends AsyncTask<Object, String, ArrayList<FormSimple>> {
        /**
         * This explicit reference is the task's only link to the fragment; it is used to reach the
         * fragment's list, adapter and errorCode.
         */
        private final LibraryGroupFragment libraryGroupFragment;
        /**
         * Set in doInBackground and read in onPostExecute, so the results go to the group that was
         * expanded.
         */
        private int mLibIndex = 0;
        private TaskProgressDialog progressDialog;

        LoadLibraryGroupFormsTask(LibraryGroupFragment fragment, TaskProgressDialog progressDialog) {
            libraryGroupFragment = fragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            //start progress dialog
            if (libraryGroupFragment.isAdded()) {
                // The dialog is shown only while the fragment is attached, and it stays up until
                // onPostExecute or onCancelled hides it.
                progressDialog.showProgress("Loading Library Forms...");
            }
        }

        @Override
        protected void onProgressUpdate(String... msgs) {
            if (libraryGroupFragment.isAdded()) {
                progressDialog.updateProgressMessage(msgs[0]);
            }
        }

        @Override
        protected void onCancelled(){
            //handle cancelled state
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                // The dialog is hidden only while the activity is still alive, so no dialog call
                // is made on a finishing activity.
                progressDialog.hideProgress();
            }
        }

        /**
         * Syncs the group from the server first and then always loads the local copy, so cached
         * forms still show when the sync fails. If mLibraries is null, it returns an empty list
         * rather than null.
         */
        protected ArrayList<FormSimple> doInBackground(Object... args) {
            // get the index to process
            mLibIndex = (int) args[0];

            ArrayList<FormSimple> forms = new ArrayList<>();
            if (libraryGroupFragment.mLibraries != null) {
                // mLibIndex comes from the expanded group position, so it is within the bounds of
                // the list that the adapter showed.
                LibraryGroup libraryGroup = libraryGroupFragment.mLibraries.get(mLibIndex);
                LibraryUtils libUtil = new LibraryUtils(libraryGroupFragment.getActivity());

                // sync the library group forms
                libraryGroupFragment.errorCode = 0;
                try {
                    publishProgress("Retrieving Library Group Data...");
                    // The sync returns a status code, which onPostExecute checks for 401. If the
                    // sync throws, errorCode stays 0 and only the log records the failure.
                    libraryGroupFragment.errorCode = libUtil.syncAndReturnLibraryGroup(libraryGroup.getLibraryId(), progressDialog);
                }
                catch (Exception ex) {
                    Utilities.logException(ex);
                    Utilities.logError("LibraryGroupFragment", "loadFormSimpleListingTask() : " + ex.getMessage());
                }

                // retrieve local library group forms
                publishProgress("Loading Library Group Forms...");
                // This local read runs even after a failed sync, so the forms saved on the device
                // are still listed.
                forms = libUtil.loadLocalLibraryGroupForms(libraryGroup.getLibraryId());
            }

            return forms;
        }

        @Override
        protected void onPostExecute(ArrayList<FormSimple> forms) {
            // The dialog is hidden first, so an authentication dialog shown next does not appear
            // underneath it.
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }

            if (libraryGroupFragment.isAdded()) {
                //display error if authentication token error occurs
                if (libraryGroupFragment.errorCode == 401) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(libraryGroupFragment.getActivity());
                    builder.setTitle("Library Group Forms Retrieval Error - Authentication");
                    builder.setMessage("Error retrieving new or updated Library Forms from server because of an authentication error. Please confirm you are not logged into another device and try to login again.");
                    builder.setPositiveButton("OK", (dialog, which) -> {
                    });
                    builder.show();
                }

                // load child
                if (forms != null && libraryGroupFragment.getActivity() != null && libraryGroupFragment.mLibraries != null) {
                    // populate child and refresh adapter
                    LibraryGroup libraryGroup = libraryGroupFragment.mLibraries.get(mLibIndex);
                    // The loaded forms replace the group's previous list.
                    if (libraryGroup != null) {
                        libraryGroup.setForms(forms);
                    }

                    // The adapter installed by the listing task is read back from the list view,
                    // because that task does not store it in the field.
                    libraryGroupFragment.mLibraryGroupAdapter = (LibraryGroupAdapter) libraryGroupFragment.expListView.getExpandableListAdapter();
                    // The adapter is handed the current mLibraries so that sorting and display
                    // work on the groups just updated.
                    libraryGroupFragment.mLibraryGroupAdapter.setLibraryGroupList(libraryGroupFragment.mLibraries);

                    // retrieve and process previous sort choices
                    MenuSortChoice menuSortChoice = LibraryUtils.getMenuSortChoice(libraryGroupFragment.getContext(), Constants.MENU_LIBRARIES);

                    // A stored sort item of 0 or less means no choice was saved. Otherwise the
                    // saved sort is reapplied, which also notifies the adapter and writes the same
                    // choice back to storage.
                    if (menuSortChoice.getSortItem() > 0) {
                        libraryGroupFragment.processListSort(menuSortChoice.getSortItem(), menuSortChoice.isAscending());
                        libraryGroupFragment.mLastListSortField = menuSortChoice.getSortItem();
                        libraryGroupFragment.mIsListSortAscending = menuSortChoice.isAscending();
                    }
                    else {
                        // notify dataset
                        libraryGroupFragment.mLibraryGroupAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /*****************************

     END - Library Group load forms

     *****************************/

    /*****************************

     START - Library Group Listing retrieve

     *****************************/
    private static class LoadLibraryGroupListingTask extends AsyncTask<Object, String, ArrayList<LibraryGroup>> {
        /**
         * This TAG shadows the fragment's TAG, so the task's log lines carry their own label.
         */
        private static final String TAG = "LoadLibraryGroupListing";
        private final LibraryGroupFragment libraryGroupFragment;
        private final TaskProgressDialog progressDialog;

        LoadLibraryGroupListingTask(LibraryGroupFragment fragment, TaskProgressDialog progressDialog) {
            libraryGroupFragment = fragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... msgs) {
            if (libraryGroupFragment.isAdded()) {
                progressDialog.updateProgressMessage(msgs[0]);
            }
        }

        @Override
        protected void onCancelled(){
            //handle cancelled state
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            //start progress dialog
            if (libraryGroupFragment.isAdded()) {
                progressDialog.showProgress("Loading Libraries...");
            }
        }

        /**
         * Lookup lists are fetched before the group listing, and only when the device is online
         * and offline mode is off. Server failures are logged, and the method still returns the
         * locally stored groups.
         */
        protected ArrayList<LibraryGroup> doInBackground(Object... args) {
            // initialize library utilities
            LibraryUtils libUtil = new LibraryUtils(libraryGroupFragment.getActivity());

            // sync by library group
            libraryGroupFragment.errorCode = 0;
            try {
                // load lookup lists before the library group retrieval
                if (Utilities.isOnline(libraryGroupFragment.getActivity()) && !GlobalState.getInstance().isWorkOffline()) {
                    publishProgress("Loading Lookup Lists...");
                    // This runs on the background thread with the shared dialog, so its progress
                    // can be reported through the same dialog.
                    new LoadLookupGlobalLists(libraryGroupFragment.getActivity()).loadLists(progressDialog);
                }

                publishProgress("Loading Library Group...");
                // The status code is kept for the 401 check in onPostExecute.
                libraryGroupFragment.errorCode = LibraryUtils.returnLibraryGroup(libraryGroupFragment.getActivity());
            }
            catch(Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("doInBackground : %s", ex.getMessage()));
            }

            // retrieve locally stored form data
            return libUtil.loadLocalLibraryGroup();
        }

        @Override
        protected void onPostExecute(ArrayList<LibraryGroup> libraries) {
            // Hides the dialog before any error dialog is shown, and only while the activity is
            // alive.
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }

            if (libraryGroupFragment.isAdded()) {
                //display error if authentication token error occurs
                if (libraryGroupFragment.errorCode == 401) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(libraryGroupFragment.getActivity());
                    builder.setTitle("Library Group Retrieval Error - Authentication");
                    builder.setMessage("Error retrieving new or updated Libraries from server because of an authentication error. Please confirm you are not logged into another device and try to login again.");
                    builder.setPositiveButton("OK", (dialog, which) -> {
                    });
                    builder.show();
                }

                // populate list view with retrieved results
                if (libraries != null && libraryGroupFragment.getActivity() != null) {
                    // Replaces the whole group list, so forms loaded into groups earlier are
                    // dropped.
                    libraryGroupFragment.mLibraries = libraries;

                    // A new adapter is built on every load. mLibraryGroupAdapter is updated only
                    // on the next group expand.
                    LibraryGroupAdapter libraryGroupAdapter = new LibraryGroupAdapter(libraryGroupFragment.getActivity(), libraries);

                    // setting list adapter
                    libraryGroupFragment.expListView.setAdapter(libraryGroupAdapter);
                }
            }

        }
    }
    /*****************************

     END - Library Group Listing retrieve

     *****************************/

    /*****************************
     START - Library retrieve form by ID

     *****************************/
    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {
        private final LibraryGroupFragment libraryGroupFragment;
        private TaskProgressDialog progressDialog;

        LoadFormByIdentifierTask(LibraryGroupFragment fragment, TaskProgressDialog progressDialog) {
            libraryGroupFragment = fragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onCancelled(){
            //handle cancelled state
            if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            //start progress dialog
            if (libraryGroupFragment.isAdded()) {
                progressDialog.showProgress("Loading Forms...");
            }
        }

        /**
         * The form id is unboxed from the varargs. The form definition is retrieved and stamped
         * with a creation time; any exception is logged and null is returned, which onPostExecute
         * treats as failure.
         */
        protected Form doInBackground(Object... args) {
            // Get parameters
            int formId = (int) args[0];

            // retrieve the form definition from Library layer
            try {
                LibraryUtils libUtil = new LibraryUtils(libraryGroupFragment.getActivity());
                Form form = libUtil.retrieveLibraryForm(formId);
                // The timestamp is the current time in the device's default time zone, in Joda's
                // ISO-8601 string form.
                form.setCreationTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
                return form;
            }
            catch(Exception e) {
                Utilities.logException(e);
                Utilities.logError("LibraryGroupFragment:LoadFormByIdentifierTask", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Form form) {

            // Nothing happens once the fragment is detached, so the dialog is left to the
            // activity's lifecycle.
            if (libraryGroupFragment.isAdded()) {
                // startFormInstance runs before FormActivity is launched, so the instance is set
                // up by the time that activity starts.
                if (form != null) {
                    // start new form instance
                    LibraryUtils.startFormInstance(form, libraryGroupFragment.getContext());

                    // attempt to start the form
                    Intent i = new Intent(libraryGroupFragment.getActivity(), FormActivity.class);

                    // The activity's startActivityForResult is used, so the result goes to the
                    // hosting activity's onActivityResult under ACTIVITY_FORM_REQUEST_CODE.
                    if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                        progressDialog.hideProgress();

                        // set this call up so a reply is expected
                        libraryGroupFragment.getActivity().startActivityForResult(i, Constants.ACTIVITY_FORM_REQUEST_CODE);
                    }

                }
                else {
                    // A null form only hides the dialog; no message is shown to the user.
                    if (libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                        progressDialog.hideProgress();
                        // catastrophic error
                    }
                }
            }

        }
    }
    /*****************************

     END - Library retrieve form by ID

     *****************************/

}
