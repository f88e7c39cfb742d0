/*
 * Shows one of several form lists, chosen by the "menuCurrentSelection" argument, and runs the
 * actions a user picks on a row. The lists are dispatched Inbox forms, the form library for All
 * Forms and Kiosk, and local form instances that are in progress, waiting to sync or submitted.
 * loadFormsListing starts an AsyncTask that reads or syncs forms off the main thread. Its
 * onPostExecute stores the rows in mForms or mFormsDispatch, sets the list adapter, reapplies the
 * saved sort and, on tablets, refreshes the LibraryListFragment pane. Taps and long presses read
 * those fields by row position, confirm through dialogs, start further tasks that open
 * FormActivity or resubmit, copy, recall or delete forms, and then reload the listing.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.adapters.LibraryFormAdapter;
import com.sydadex.fastfield.adapters.LibraryFormDispatchAdapter;
import com.sydadex.fastfield.adapters.LibraryFormInstanceAdapter;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.FormsListCreatedDateComparator;
import com.sydadex.fastfield.model.FormsListDueDateComparator;
import com.sydadex.fastfield.model.FormsListFormNameComparator;
import com.sydadex.fastfield.model.FormsListLocationComparator;
import com.sydadex.fastfield.model.FormsListPriorityComparator;
import com.sydadex.fastfield.model.FormsListProjectComparator;
import com.sydadex.fastfield.model.FormsListUpdatedDateComparator;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MenuSortChoice;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.MappingUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * A ListFragment, so the single list is driven through getListView and setListAdapter;
 * onCreateView returns the default ListFragment view rather than inflating a layout of its own.
 */
public class LibraryDetailFragment extends ListFragment {

    /**
     * Also used by the nested tasks that declare no TAG of their own, such as
     * LoadFormInstancesByStatusTask and LoadFormDispatchByIdentifierTask.
     */
    private static final String TAG = "LibraryDetailFragment";

    // Values of the "menuCurrentSelection" argument
    private static final int FORM_LIBRARY_INBOX = 0;
    /**
     * All Groups starts no load and has no tap or long-press action in this class, so its list
     * stays empty here.
     */
    private static final int FORM_LIBRARY_ALL_GROUPS = 1;
    private static final int FORM_LIBRARY_ALL_FORMS = 2;
    /**
     * In Progress, Sync and Submitted are each loaded by LoadFormInstancesByStatusTask, which also
     * hands the selection code to the row adapter as its list source.
     */
    private static final int FORM_LIBRARY_IN_PROGRESS = 3;
    private static final int FORM_LIBRARY_SYNC = 4;
    private static final int FORM_LIBRARY_SUBMITTED = 5;
    /**
     * Kiosk lists the form library like All Forms, but a confirmed tap turns on kiosk mode in
     * GlobalState before the form loads.
     */
    private static final int FORM_KIOSK = 6;

    /**
     * Set once in onCreate from the arguments. Every switch in this class branches on it, and it
     * is the key under which the sort choice is saved and read back.
     */
    private int mMenuCurrentSelection = FORM_LIBRARY_INBOX;
    /**
     * Rows of every list except the Inbox. Tap and long-press handlers index it by row position,
     * so it must be the list the current adapter shows. It stays null until a load task succeeds
     * and keeps its old value when a load fails.
     */
    private ArrayList<FormSimple> mForms = null;
    /**
     * Inbox rows, set only by LoadFormDispatchListingTask. The Inbox tap and long-press handlers
     * index it by row position.
     */
    private ArrayList<FormDispatch> mFormsDispatch = null;
    /**
     * Built on first use of the sort action and then reused, so its checked items carry over from
     * one opening to the next.
     */
    private PopupMenu mMenuSortPopup;
    /**
     * Current search text, or null for no filter. Each load task copies the value when it is
     * constructed, so later typing does not change a task that is already running.
     */
    private String searchFilter = null;
    private SearchView searchView = null;
    /**
     * Row chosen by the latest long press in the Submitted or Sync list. The dialogs opened from
     * that press read it when their buttons are pressed, after the listener has returned. The
     * value -1 means no row has been chosen yet, and each new long press overwrites it.
     */
    private int listPosition = -1;
    /**
     * Field and direction used by the ascending and descending entries of the sort popup. Load
     * tasks overwrite both from the saved choice each time a list is loaded.
     */
    private int mLastListSortField = R.id.menu_item_sort_name;
    private boolean mIsListSortAscending = true;
    /**
     * The Submitted long-press dialog picks its action by comparing the chosen item's text with
     * these labels, so each label doubles as the key that selects the action. Changing one label
     * changes both the text shown and the match.
     */
    private final String MENU_ITEM_RESUBMIT_FORM = "Resubmit Form";
    private final String MENU_ITEM_DELETE_FORM = "Delete Form";
    private final String MENU_ITEM_COPY_EDIT_FORM = "Copy and Edit Form";
    private final String MENU_ITEM_COPY_EDIT_NO_MEDIA_FORM = "Copy and Edit Form without Media";
    private final String MENU_ITEM_EDIT_FORM = "Edit Form";
    /**
     * Created in onCreateView and shared by the listing, copy, library and PDF download tasks; it
     * is null before onCreateView runs.
     */
    private TaskProgressDialog progressDialog;
    /**
     * True when either a data post or a media post override URL is set. It stops the PDF download
     * for submitted forms that have no local report, and it lets the server's error text appear in
     * resubmit failure dialogs.
     */
    private boolean isDirectPostAccount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isDirectPostAccount = !Utilities.stringIsBlank(
                Utilities.retrieveDataPostOverrideUrl(context.getApplicationContext())) ||
                !Utilities.stringIsBlank(
                        Utilities.retrieveMediaPostOverrideUrl(context.getApplicationContext())
                );
    }

    // ===================================================
    // Overrides
    // ===================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never called, and that method is the only place
        // searchView is created.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Without the argument the fragment keeps its default and shows the Inbox.
        if (getArguments() != null && getArguments().containsKey("menuCurrentSelection")) {
            mMenuCurrentSelection = getArguments().getInt("menuCurrentSelection");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Handler handler = new Handler(Looper.getMainLooper());
        progressDialog = new TaskProgressDialog(handler, getActivity());
        // Two-pane layouts load the list here, while single-pane layouts load in onResume, so each
        // layout takes one load path per appearance.
        if(GlobalState.getInstance().isTwoPane()) {
            loadFormsListing();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is marked shown at once; progress during loading is shown by the progress
        // dialog instead.
        setListShown(true);
        // Only Submitted, In Progress, Sync and the Inbox get long-press actions. All Forms, All
        // Groups and Kiosk rows match no case and have none.
        if (mMenuCurrentSelection != FORM_LIBRARY_INBOX) {
            switch (mMenuCurrentSelection) {
                case FORM_LIBRARY_SUBMITTED:
                    getListView()
                            .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> av, final View v,
                                                               final int position, long id) {
                                    // Stored in a field because the nested dialog callbacks run
                                    // after this listener returns and read the row from there.
                                    listPosition = position;
                                    List<String> items = new ArrayList<String>();
                                    items.add(MENU_ITEM_RESUBMIT_FORM);
                                    items.add(MENU_ITEM_DELETE_FORM);

                                    // The two copy entries are added as a pair right after
                                    // Resubmit and Delete. When present they always sit at indexes
                                    // 2 and 3, and the copy branch below uses the index to tell
                                    // them apart.
                                    if(!GlobalState.getInstance().isCopyEditMenuHidden()) {
                                        items.add(MENU_ITEM_COPY_EDIT_FORM);
                                        items.add(MENU_ITEM_COPY_EDIT_NO_MEDIA_FORM);
                                    }

                                    // Edit is offered only when the account allows editing
                                    // submitted forms and the menu item is not hidden. Depending
                                    // on the copy entries, it lands at index 4 or index 2.
                                    if(GlobalState.getInstance().isAllowEditSubmittedForms()
                                            && !GlobalState.getInstance().isEditFormMenuHidden()) {
                                        items.add(MENU_ITEM_EDIT_FORM);
                                    }
                                    CharSequence[] cs = items.toArray(new CharSequence[items.size()]);
                                    if(LibraryDetailFragment.this.getActivity() != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(LibraryDetailFragment.this.getActivity());
                                        builder.setTitle("Perform One Of The Following Operations On This Form");
                                        builder.setItems(
                                                cs,
                                                (dialog, which) -> {
                                                    // The action is chosen by the item's text, not its
                                                    // index, because the list length changes with the
                                                    // two GlobalState flags checked above.
                                                    String menuOption = String.valueOf(((AlertDialog) dialog).getListView().getAdapter().getItem(which));

                                                    if (menuOption.equals(MENU_ITEM_RESUBMIT_FORM)) {
                                                        if (listPosition != -1
                                                                && LibraryDetailFragment.this.getActivity() != null) {
                                                            AlertDialog.Builder b = new AlertDialog.Builder(LibraryDetailFragment.this.getActivity());
                                                            b.setTitle("Resubmit Form?");
                                                            b.setMessage("Are you sure you want to resubmit this form? Existing media files on the server will be overwritten.");
                                                            b.setNegativeButton("CANCEL",
                                                                    null);
                                                            b.setPositiveButton("RESUBMIT",
                                                                    (dialog1, which1) -> {
                                                                        // The bounds check skips the resubmit when the list
                                                                        // was reloaded with fewer rows while the dialog was
                                                                        // open.
                                                                        FormSimple formSimple = LibraryDetailFragment.this.mForms.size() > listPosition
                                                                                ? LibraryDetailFragment.this.mForms.get(listPosition)
                                                                                : null;

                                                                        if (formSimple != null) {
                                                                            // Loads the full stored Form for the instance. A
                                                                            // null Form quietly skips the resubmit, and no task
                                                                            // starts.
                                                                            Form form = LibraryUtils.retrieveFormInstanceForm(
                                                                                    formSimple.getInstanceId(),
                                                                                    getContext()
                                                                            );

                                                                            if (form != null) {
                                                                                ResubmitFormResultTask resubmitFormResultTask =
                                                                                        new ResubmitFormResultTask(
                                                                                                LibraryDetailFragment.this);
                                                                                resubmitFormResultTask.execute(form);
                                                                            }

                                                                        }

                                                                    });
                                                            b.show();
                                                        }
                                                    } else if (menuOption.equals(MENU_ITEM_DELETE_FORM)) {
                                                        if (listPosition != -1
                                                                && LibraryDetailFragment.this.getActivity() != null) {
                                                            AlertDialog.Builder b = new AlertDialog.Builder(LibraryDetailFragment.this.getActivity());
                                                            b.setTitle(Html.fromHtml("<font color=red>Delete Form?</font>"));
                                                            b.setMessage("Are you sure you want to delete this form? Once deleted it cannot be recovered.");
                                                            b.setNegativeButton("CANCEL",
                                                                    null);
                                                            b.setPositiveButton("DELETE",
                                                                    (dialog12, which12) -> {
                                                                        FormSimple formSimple = LibraryDetailFragment.this.mForms.get(listPosition);

                                                                        Form form = LibraryUtils
                                                                                .retrieveFormInstanceForm(
                                                                                        formSimple.getInstanceId(),
                                                                                        getContext()
                                                                                );
                                                                        // The Form is read before the instance is deleted
                                                                        // because deleteFormReportPdf takes the Form, not
                                                                        // the instance id. The report goes first, then the
                                                                        // instance record.
                                                                        LibraryUtils.deleteFormReportPdf(form);
                                                                        LibraryUtils.deleteFormInstance(formSimple.getInstanceId(), getContext());

                                                                        Utilities.logRemote(TAG,
                                                                                String
                                                                                        .format(
                                                                                                "User Deleting form %s, %s from FormInstance Table",
                                                                                                formSimple.getInstanceId(),
                                                                                                formSimple.getFormName()));

                                                                        // On tablets the LibraryListFragment pane beside
                                                                        // this list is refreshed as well. This list then
                                                                        // reloads in both layouts.
                                                                        if (GlobalState
                                                                                .getInstance()
                                                                                .isTwoPane() && LibraryDetailFragment.this.getActivity() != null) {
                                                                            LibraryListFragment list = (LibraryListFragment) LibraryDetailFragment.this
                                                                                    .getActivity()
                                                                                    .getSupportFragmentManager()
                                                                                    .findFragmentById(
                                                                                            R.id.library_list);

                                                                            if (list != null) {
                                                                                list.refreshListing();
                                                                            }
                                                                        }
                                                                        LibraryDetailFragment.this.loadFormsListing();
                                                                    });
                                                            b.show();
                                                        }
                                                    } else if((menuOption.equals(MENU_ITEM_COPY_EDIT_FORM)
                                                            || menuOption.equals(MENU_ITEM_COPY_EDIT_NO_MEDIA_FORM))
                                                            && LibraryDetailFragment.this.getActivity() != null && !LibraryDetailFragment.this.getActivity().isFinishing()) {
                                                        // Starts as without media; only the plain "Copy and
                                                        // Edit Form" entry switches it on below.
                                                        Boolean copyEditWithMedia = false;

                                                        if(LibraryDetailFragment.this.mForms.size() > listPosition) {
                                                            FormSimple selectedForm = LibraryDetailFragment.this.mForms.get(listPosition);
                                                            String formName = selectedForm.getFormName();
                                                            String formAccountName = "";

                                                            // A name containing "~" is split, and the two parts
                                                            // are shown as form name and account name on
                                                            // separate lines. For example, "Site Check~East"
                                                            // shows "Site Check" and then "East".
                                                            if(selectedForm.getFormName().contains("~")) {
                                                                String[] nameParts = selectedForm.getFormName()
                                                                        .split("~");
                                                                formName = nameParts[0];
                                                                formAccountName = nameParts[1];
                                                            }

                                                            StringBuilder dialogMessage = new StringBuilder();
                                                            dialogMessage.append("<br>");
                                                            dialogMessage.append(formName);

                                                            if(!Utilities.stringIsBlank(formAccountName)) {
                                                                dialogMessage.append("<br>");
                                                                dialogMessage.append(formAccountName);
                                                            }

                                                            // Index 2 is always the plain copy entry, because
                                                            // the copy pair is added right after the two fixed
                                                            // entries; index 3 is the no-media entry.
                                                            if(which == 2) {
                                                                dialogMessage.append("<p>Are you sure you want to copy and edit this form?");
                                                                copyEditWithMedia = true;
                                                            } else {
                                                                dialogMessage.append("<p>Are you sure you want to copy and edit this form, without the associated media (photos, video and audio files)?");
                                                            }

                                                            // Copied into a final local so the OK lambda below
                                                            // can capture it.
                                                            final Boolean cpeWithMedia = copyEditWithMedia;
                                                            // The version lookup runs off the main thread, and the dialog
                                                            // is built when it returns. The lookup task returns 0 on any
                                                            // error of its own.
                                                            new GetFormVersionTask(getActivity()) {
                                                                @Override
                                                                protected void onPostExecute(Integer currentFormServerVersion) {
                                                                    if (LibraryDetailFragment.this.getActivity() == null) {
                                                                        return;
                                                                    }
                                                                    if (Utilities
                                                                            .isOnline(LibraryDetailFragment.this.getActivity())) {
                                                                        // Only an online device compares versions. For
                                                                        // example, a local copy at version 3 and a server
                                                                        // version of 5 adds the outdated warning. A failed
                                                                        // lookup returns 0, which is never greater, so it
                                                                        // adds no warning.
                                                                        if (currentFormServerVersion > selectedForm
                                                                                .getVersion()) {
                                                                            dialogMessage.append("<p><font color='#FF7F27'> <b>WARNING: You are about to copy and edit an outdated form. To use the latest form access it in the All Forms or Library menu.</b></font>");
                                                                        }
                                                                    } else {
                                                                        dialogMessage.append(
                                                                                "<p><font color='#FF7F27'> <b>WARNING: You have no connectivity currently, so there is no way to verify if a newer version of the form exists. </b></font>");
                                                                    }


                                                                    AlertDialog.Builder b = new AlertDialog.Builder(
                                                                            LibraryDetailFragment.this.getActivity());
                                                                    if (which == 2) {

                                                                        b.setTitle("Copy and Edit This Form?");
                                                                    } else {
                                                                        b.setTitle("Copy and Edit This Form Without its Media?");
                                                                    }

                                                                    // Not cancelable, so the dialog closes only through
                                                                    // CANCEL or OK.
                                                                    b.setCancelable(false);
                                                                    b.setMessage(Html.fromHtml(dialogMessage.toString()));
                                                                    b.setNegativeButton("CANCEL",
                                                                            null);
                                                                    b.setPositiveButton("OK",
                                                                            (dialog13, which13) -> {
                                                                                FormSimple formSimple =
                                                                                        LibraryDetailFragment.this.mForms.size()
                                                                                                > listPosition ?
                                                                                                LibraryDetailFragment.this.mForms.get(
                                                                                                        listPosition)
                                                                                                : null;

                                                                                if (formSimple != null) {
                                                                                    try {
                                                                                        // The copy runs in the background behind the shared
                                                                                        // progress dialog. Its onPostExecute opens
                                                                                        // FormActivity.
                                                                                        NewFormFromSubmittedTask newFormTask = new NewFormFromSubmittedTask(
                                                                                                LibraryDetailFragment.this,
                                                                                                progressDialog);

                                                                                        newFormTask.execute(formSimple, cpeWithMedia);
                                                                                    } catch (Exception e) {
                                                                                        Utilities.logException(e);
                                                                                        Utilities.logError("LibraryDetailFragment:onActivityCreated", e.getMessage());
                                                                                    }

                                                                                }

                                                                            });
                                                                    // The version lookup can finish after the user has
                                                                    // left. The dialog is shown only while the activity
                                                                    // is neither finishing nor destroyed, and otherwise
                                                                    // the built dialog is dropped.
                                                                    if (LibraryDetailFragment.this
                                                                            .getActivity() != null && !LibraryDetailFragment.this
                                                                            .getActivity().isFinishing() && !LibraryDetailFragment.this
                                                                            .getActivity().isDestroyed()) {
                                                                        b.show();
                                                                    }
                                                                }
                                                            }.execute(selectedForm.getFormId());
                                                        }
                                                    } else if (menuOption.equals(MENU_ITEM_EDIT_FORM)
                                                            && LibraryDetailFragment.this.getActivity() != null) {
                                                        AlertDialog.Builder b = new AlertDialog.Builder(LibraryDetailFragment.this.getActivity());
                                                        b.setCancelable(false);
                                                        b.setTitle("Edit Form?");
                                                        b.setMessage("Are you sure you want to open this form to Edit?");

                                                        b.setNegativeButton("CANCEL",
                                                                null);
                                                        b.setPositiveButton("EDIT",
                                                                (dialog14, which1) -> {
                                                                    FormSimple formSimple = LibraryDetailFragment.this.mForms.size()
                                                                            > listPosition ?
                                                                            LibraryDetailFragment.this.mForms.get(listPosition)
                                                                            : null;

                                                                    // The submitted form itself is reopened for editing
                                                                    if (formSimple != null) {
                                                                        // Moves the instance back to In Progress and
                                                                        // publishes the stored Form as
                                                                        // GlobalState.currentForm. It then removes the
                                                                        // form's report PDF and opens FormActivity for a
                                                                        // result. All of this happens only when the row
                                                                        // still exists.
                                                                        new LibraryUtils(getActivity()).changeFormInstanceStatus(
                                                                                FormStatus.IN_PROGRESS,
                                                                                formSimple.getInstanceId()
                                                                        );

                                                                        Form form = LibraryUtils.retrieveFormInstanceForm(formSimple.getInstanceId(), getContext());
                                                                        GlobalState.getInstance().currentForm = form;
                                                                        LibraryUtils.deleteFormReportPdf(form);
                                                                        Intent intent = new Intent(getActivity(), FormActivity.class);
                                                                        getActivity().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);
                                                                    }
                                                                });
                                                        b.show();
                                                    }
                                                });

                                        // CANCEL and back-press cancellation both just close the
                                        // menu and change nothing.
                                        builder.setPositiveButton("CANCEL",
                                                (dialog, which) -> {
                                                });
                                        builder.setOnCancelListener(
                                                dialog -> {
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                    // Returning true consumes the long press, so the ListView does
                                    // not also deliver a normal item click for it.
                                    return true;
                                }
                            });
                    break;
                case FORM_LIBRARY_IN_PROGRESS:
                    getListView()
                            .setOnItemLongClickListener((av, v, position, id) -> {
                                    if(LibraryDetailFragment.this.getActivity() != null) {
                                        AlertDialog.Builder b = new AlertDialog.Builder(
                                                LibraryDetailFragment.this.getActivity());
                                        b.setCancelable(false);
                                        b.setTitle(Html.fromHtml("<font color=red>Delete Form?</font>"));
                                        b.setMessage(
                                                Html.fromHtml("Are you sure you want to delete this form? <font color=red>WARNING:</font> Once the form is deleted ALL data for the form will be permanently removed!"));

                                        b.setNegativeButton("CANCEL", null);
                                        b.setPositiveButton("DELETE",
                                                (dialog, which) -> {
                                                    // The delete is skipped when mForms no longer has
                                                    // that row, but the side pane and this list are
                                                    // refreshed in either case.
                                                    if (LibraryDetailFragment.this.mForms != null && LibraryDetailFragment.this.mForms.size() > position) {
                                                        FormSimple formSimple = LibraryDetailFragment.this.mForms.get(position);
                                                        LibraryUtils.deleteFormInstance(formSimple.getInstanceId(), getContext());
                                                        Utilities
                                                                .logRemote(TAG,
                                                                        String
                                                                                .format(
                                                                                        "User Deleting form %s, %s from FormInstance Table",
                                                                                        formSimple.getInstanceId(),
                                                                                        formSimple.getFormName()));
                                                    }
                                                    if (GlobalState.getInstance().isTwoPane() && LibraryDetailFragment.this.getActivity() != null) {
                                                        LibraryListFragment list = (LibraryListFragment) LibraryDetailFragment.this.getActivity()
                                                                .getSupportFragmentManager()
                                                                .findFragmentById(
                                                                        R.id.library_list);

                                                        if (list != null) {
                                                            list.refreshListing();
                                                        }
                                                    }
                                                    LibraryDetailFragment.this.loadFormsListing();

                                                });
                                        b.show();
                                    }
                                return true;
                            });
                    break;
                case FORM_LIBRARY_SYNC:
                    getListView()
                            .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> av, final View v,
                                                               final int position, long id) {
                                    listPosition = position;
                                    List<String> items = new ArrayList<String>();
                                    // The choices are handled by index in the listener below: 0
                                    // moves the form and 1 deletes it.
                                    items.add("Move to In-Progress");
                                    items.add("Delete Form ");
                                    CharSequence[] cs = items.toArray(new CharSequence[items
                                            .size()]);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            LibraryDetailFragment.this.getActivity());
                                    builder.setTitle("Move or Delete this Form");
                                    builder.setItems(cs, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (LibraryDetailFragment.this.getActivity() != null) {
                                                if (which == 0) {
                                                    if (listPosition != -1) {
                                                        AlertDialog.Builder b = new AlertDialog.Builder(
                                                                LibraryDetailFragment.this.getActivity());
                                                        b.setTitle("Move Form?");
                                                        b.setMessage(
                                                                "Are you sure you want to move this form to the In-Progress folder? Once moved you will be able to edit again.");
                                                        b.setNegativeButton("CANCEL",
                                                                null);
                                                        b.setPositiveButton("MOVE",
                                                                (dialog1, which1) -> {
                                                                    // Sets the instance's status back to In Progress.
                                                                    // After the reload below, the form leaves the Sync
                                                                    // list.
                                                                    FormSimple formSimple = LibraryDetailFragment.this.mForms.get(listPosition);
                                                                    new LibraryUtils(
                                                                            LibraryDetailFragment.this.getActivity()).changeFormInstanceStatus(
                                                                            FormStatus.IN_PROGRESS,
                                                                            formSimple.getInstanceId()
                                                                    );
                                                                    if (GlobalState
                                                                            .getInstance()
                                                                            .isTwoPane() && LibraryDetailFragment.this.getActivity() != null) {
                                                                        LibraryListFragment list = (LibraryListFragment) LibraryDetailFragment.this
                                                                                .getActivity()
                                                                                .getSupportFragmentManager()
                                                                                .findFragmentById(
                                                                                        R.id.library_list);
                                                                        if (list != null) {
                                                                            list.refreshListing();
                                                                        }
                                                                    }
                                                                    LibraryDetailFragment.this
                                                                            .loadFormsListing();

                                                                });
                                                        b.show();

                                                    }
                                                } else if (which == 1) {
                                                    if (listPosition != -1) {
                                                        AlertDialog.Builder b = new AlertDialog.Builder(
                                                                LibraryDetailFragment.this.getActivity());
                                                        b.setTitle(Html.fromHtml("<font color=red>Delete Form?</font>"));
                                                        b.setMessage("Are you sure you want to delete this form?");

                                                        b.setNegativeButton("CANCEL",
                                                                null);
                                                        b.setPositiveButton("OK",
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        // Sync deletes remove only the instance record.
                                                                        // Unlike the Submitted delete, no report PDF is
                                                                        // looked up.
                                                                        FormSimple formSimple = LibraryDetailFragment.this.mForms.get(listPosition);
                                                                        LibraryUtils.deleteFormInstance(formSimple.getInstanceId(), getContext());
                                                                        Utilities
                                                                                .logRemote(
                                                                                        TAG,
                                                                                        String
                                                                                                .format(
                                                                                                        "User Deleting form %s, %s from FormInstance Table",
                                                                                                        formSimple.getInstanceId(),
                                                                                                        formSimple.getFormName()));
                                                                        if (GlobalState
                                                                                .getInstance()
                                                                                .isTwoPane() && LibraryDetailFragment.this.getActivity() != null) {
                                                                            LibraryListFragment list = (LibraryListFragment) LibraryDetailFragment.this
                                                                                    .getActivity()
                                                                                    .getSupportFragmentManager()
                                                                                    .findFragmentById(
                                                                                            R.id.library_list);
                                                                            if (list != null) {
                                                                                list.refreshListing();
                                                                            }
                                                                        }
                                                                        LibraryDetailFragment.this
                                                                                .loadFormsListing();

                                                                    }
                                                                });
                                                        b.show();

                                                    }
                                                }
                                            }
                                        }
                                    });
                                    builder.setPositiveButton("CANCEL",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                }
                                            });
                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {

                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    return true;
                                }
                            });
                    break;
            }
        } else {
            // Inbox rows are dispatches, so a long press offers to recall the dispatch from the
            // server rather than to delete a local instance directly.
            getListView()
                    .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(AdapterView<?> av, View v,
                                                       final int position, long id) {
                            if(LibraryDetailFragment.this.getActivity() != null) {

                                AlertDialog.Builder b = new AlertDialog.Builder(
                                        LibraryDetailFragment.this.getActivity());

                                b.setCancelable(false);
                                b.setTitle("Delete Dispatched Form?");
                                b.setMessage("Are you sure you want to delete this dispatched form? It will no longer be available on your device unless it is dispatched again. ");

                                b.setNegativeButton("CANCEL", null);
                                b.setPositiveButton("DELETE",
                                        (dialog, which) -> {
                                            try {
                                                // The row position indexes the sorted rows shown.
                                                FormDispatch dispatch = LibraryDetailFragment.this.mFormsDispatch.get(position);
                                                // The local instance is deleted only if the server
                                                // accepts the recall. The recall runs off the main
                                                // thread, and the reload below runs when it returns,
                                                // either way.
                                                new RecallDispatchTask(LibraryDetailFragment.this.getActivity()) {
                                                    @Override
                                                    protected void onPostExecute(final Boolean success) {
                                                        // The base onPostExecute shows the error dialog when
                                                        // the recall failed. The log line, pane refresh and
                                                        // reload below run whether or not it succeeded.
                                                        super.onPostExecute(success);
                                                        Utilities.logRemote(TAG,
                                                                String.format(
                                                                        "User Deleting dispatched form %s, dispatchId = %s, %s from FormInstance Table",
                                                                        dispatch.getFormName(),
                                                                        dispatch.getDispatchId(),
                                                                        dispatch.getFormName()));
                                                        if (GlobalState.getInstance()
                                                                .isTwoPane() && LibraryDetailFragment.this.getActivity() != null) {
                                                            LibraryListFragment list = (LibraryListFragment) LibraryDetailFragment.this
                                                                    .getActivity()
                                                                    .getSupportFragmentManager()
                                                                    .findFragmentById(
                                                                            R.id.library_list);
                                                            if (list != null) {
                                                                list.refreshListing();
                                                            }
                                                        }
                                                        // The recall can outlast the fragment, so the reload
                                                        // runs only while the fragment is still attached.
                                                        if (LibraryDetailFragment.this.isAdded()) {
                                                            LibraryDetailFragment.this.loadFormsListing();
                                                        }
                                                    }
                                                }.execute(dispatch.getDispatchId());
                                            } catch (Exception e) {
                                                // Any exception here, such as a position beyond
                                                // mFormsDispatch, is logged and the list is reloaded
                                                // so it matches the stored data.
                                                Utilities.logException(e);
                                                Utilities.logError(TAG,
                                                        String.format(
                                                                "Dispatch delete click: %s",
                                                                e.getMessage()));
                                                LibraryDetailFragment.this.loadFormsListing();
                                            }
                                        });
                                b.show();

                            }
                            return true;
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // An expired session goes to the session-timeout handling unless the user is working
            // offline. Only a valid session, or offline work, reaches the list load.
            if(!GatekeeperApiClient.getInstance().isSessionTokenValid()
                    && !GlobalState.getInstance().isWorkOffline() ) {
                LibraryUtils.handleSessionTimeout(getActivity());
            } else {
                // Two-pane layouts already started their load in onCreateView.
                if(!GlobalState.getInstance().isTwoPane()) {
                    loadFormsListing();
                }
            }
        } catch(Exception e) {
            Utilities.logException(e);
            Utilities.logError("LibraryDetailFragment:onResume()", e.getMessage());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if(getActivity() != null && !getActivity().isFinishing()) {
            // All Forms is handled in the else branch at the end; every other selection goes
            // through this switch.
            if (mMenuCurrentSelection != FORM_LIBRARY_ALL_FORMS) {
                switch(mMenuCurrentSelection) {
                    case FORM_LIBRARY_ALL_GROUPS:
                        // All Groups
                        break;
                    case FORM_LIBRARY_INBOX:
                        // The size check covers a tap on a row that a reload has since removed,
                        // and that case is only logged.
                        if (mFormsDispatch != null && mFormsDispatch.size() > position) {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setCancelable(false);

                            b.setTitle("Start Form?");
                            b.setMessage("Are you sure you want to start this form?");

                            b.setNegativeButton("CANCEL", null);
                            if(mFormsDispatch != null
                                    && mFormsDispatch.size() > position
                                    && mFormsDispatch.get(position) != null) {
                                FormDispatch dispatch = mFormsDispatch.get(position);
                                // The directions button is offered only for dispatches that have
                                // coordinates or an address. When both exist, the coordinates are
                                // used.
                                if (MappingUtils.formHasLatLonLocation(dispatch)
                                        || MappingUtils.formHasAddressLocation(dispatch)) {
                                    b.setNeutralButton("GET-DIRECTIONS",
                                            (dialog, which) -> {
                                                if (MappingUtils.formHasLatLonLocation(dispatch)) {
                                                    Double latitude = dispatch.getLocation().getLatitude();
                                                    Double longitude = dispatch.getLocation().getLongitude();
                                                    MappingUtils.launchMapIntent(
                                                            getActivity(),
                                                            latitude,
                                                            longitude
                                                    );

                                                } else if (MappingUtils.formHasAddressLocation(dispatch)) {
                                                    MappingUtils.launchMapIntent(
                                                            getActivity(),
                                                            dispatch.getLocation().getAddress()
                                                    );

                                                }

                                            });

                                }
                            }

                            b.setPositiveButton("START",
                                    (dialog, which) -> {
                                        // Checked again when START is pressed, since the list may
                                        // have reloaded while the dialog was open.
                                        if (mFormsDispatch != null && mFormsDispatch.size() > position) {
                                            FormDispatch formDispatch = mFormsDispatch.get(position);

                                            new LoadFormDispatchByIdentifierTask(LibraryDetailFragment.this)
                                                    .execute(formDispatch.getDispatchId());
                                        }
                                    });
                            b.show();
                        } else {
                            Utilities.logError(TAG, "onListItemClick - Unexpected: mFormsDispatch.size <= position");
                        }
                        break;
                    case FORM_LIBRARY_IN_PROGRESS:
                        // In-progress rows open straight away with no confirm dialog; the instance
                        // is loaded in the background and then opened.
                        FormSimple formSimple = mForms.get(position);
                        new LoadFormInstanceByInstanceIdTask(LibraryDetailFragment.this)
                                .execute(formSimple.getInstanceId());
                        break;
                    case FORM_LIBRARY_SYNC:
                        // No special view action right now
                        break;
                    case FORM_LIBRARY_SUBMITTED:
                        FormSimple fSimple = mForms.get(position);
                        Form form = null;
                        if (fSimple != null && getActivity() != null && !getActivity().isFinishing()) {
                            form = LibraryUtils.retrieveFormInstanceForm(
                                    fSimple.getInstanceId(),
                                    getContext());
                        }

                        // A report already on the device opens in PDFReportActivity. Otherwise the
                        // report is downloaded, but only when the user is not working offline, the
                        // account is not direct post and the Form was read.
                        String reportPath = LibraryUtils.getPdfReportFilePathIfExists(form);

                        if(reportPath != null && getActivity() != null && !getActivity().isFinishing()) {
                            Bundle b = new Bundle();
                            b.putString("pdfFilePath", reportPath);
                            Intent intent = new Intent(getActivity().getApplicationContext(), PDFReportActivity.class);
                            intent.putExtras(b);
                            this.startActivity(intent);
                        } else if(!GlobalState.getInstance().isWorkOffline() && getActivity() != null
                                && !isDirectPostAccount && form != null) {
                            try {
                                new LibraryUtils.DownloadAndViewPDFTask(getActivity(), progressDialog)
                                        .execute(form);

                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError("LibraryDetailFragment:onListItemClick()", e.getMessage());
                            }
                        }
                        break;
                    case FORM_KIOSK:
                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                        b.setCancelable(false);

                        b.setTitle("Start a New Kiosk Form?");
                        b.setMessage("Are you sure you want to start a new kiosk form?");

                        b.setNegativeButton("CANCEL", null);
                        b.setPositiveButton("START",
                                (dialog, which) -> {
                                    if (mForms != null && mForms.size() > position) {
                                        FormSimple form1 = mForms.get(position);

                                        // Kiosk mode and the kiosk form id are set before the load
                                        // starts, so they are already in GlobalState when
                                        // FormActivity opens.
                                        GlobalState.getInstance().setKioskMode(true);
                                        GlobalState.getInstance().setKioskFormId(form1.getFormId());

                                        new LoadFormByIdentifierTask(LibraryDetailFragment.this, progressDialog)
                                                .execute(form1.getFormId());
                                    }

                                });
                        b.show();

                        break;
                    default:
                        break;
                }
            } else {
                // All Forms: after confirmation, the library form is loaded by form id, a new
                // instance is started for it, and it opens in FormActivity.
                if (mForms != null && mForms.size() > position) {
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setCancelable(false);

                    b.setTitle("Start a New Form?");
                    b.setMessage("Are you sure you want to start a new form?");

                    b.setNegativeButton("CANCEL", null);
                    b.setPositiveButton("START",
                            (dialog, which) -> {
                                if (mForms != null && mForms.size() > position) {
                                    FormSimple form = mForms.get(position);

                                    new LoadFormByIdentifierTask(LibraryDetailFragment.this, progressDialog)
                                            .execute(form.getFormId());
                                }
                            });
                    b.show();
                } else {
                    Utilities.logError(TAG, "onListItemClick - Unexpected: mForms.size <= position");
                }
            }
        }
    }

    /**
     * searchView is assigned only in onCreateOptionsMenu, so this override needs the options menu
     * to have been built. It makes the search field non-focusable and then toggles the soft
     * keyboard, which shows it if hidden and hides it if shown.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        searchView.setFocusable(false);

        InputMethodManager mgr = getActivity() != null
                ? (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)
                : null;

        if(mgr != null) {
            mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // The menu is cleared first, so rebuilding it never stacks items from an earlier build.
        menu.clear();
        switch(mMenuCurrentSelection) {
        case FORM_LIBRARY_INBOX:
            // Dispatch Screen
            inflater.inflate(R.menu.library_dispatch, menu);
            break;
        case FORM_LIBRARY_ALL_FORMS:
            // All Forms from Library
            inflater.inflate(R.menu.library_forms, menu);
            break;
        case FORM_LIBRARY_ALL_GROUPS:
            // Groups from Library
            inflater.inflate(R.menu.library_groups, menu);
            break;
        case FORM_LIBRARY_IN_PROGRESS:
        case FORM_LIBRARY_SUBMITTED:
            inflater.inflate(R.menu.library_dispatch, menu);
            break;
        // The sync menu is left out while working offline, because its refresh item submits queued
        // forms to the server.
        case FORM_LIBRARY_SYNC:
            if(!GlobalState.getInstance().isWorkOffline()) {
                inflater.inflate(R.menu.library_sync, menu);
            }
            break;
        case FORM_KIOSK:
            inflater.inflate(R.menu.library_forms, menu);
            break;
        default:
            break;
        }
        // The Search item is added to every list's menu, after any inflated items.
        MenuItem searchItem = menu.add("Search");
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchView = new SearchView(getActivity());
        // Two-pane layouts show the search box expanded; single-pane layouts show only the icon
        // until it is tapped.
        if(GlobalState.getInstance().isTwoPane()){
            searchView.setIconifiedByDefault(false);
        } else {
            searchView.setIconifiedByDefault(true);
        }
        searchView.setFocusable(false);
        // The SearchView's inner text field and search icon are found by their platform id names
        // so they can be styled white. Both lookups expect those views to exist inside the
        // SearchView.
        int searchEditId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView searchField = searchView.findViewById(searchEditId);
        searchField.setHint("Form or Ref Number");
        searchField.setHintTextColor(Color.WHITE);
        searchField.setTextColor(Color.WHITE);
        int magId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_button", null, null);
        ImageView magImage = searchView.findViewById(magId);

        Drawable drawable = magImage.getDrawable();
        drawable.setTint(getResources().getColor(R.color.white));

        magImage.setImageDrawable(drawable);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // One handler per listener, created on the thread that builds the menu. It holds the
            // pending delayed reload, so newer text can cancel it.
            Handler handler = new Handler();

            @Override
            public boolean onQueryTextSubmit(String newText) {

                // Drops any reload still pending from earlier text. For example, typing "a" posts
                // a reload for 800 ms later; typing "b" 100 ms after that cancels it and posts a
                // new one. A single load then runs with the filter "ab".
                handler.removeCallbacksAndMessages(null);

                // Blank or whitespace-only text changes nothing here and starts no load.
                // onQueryTextChange handles clearing.
                if (newText != null && newText.trim().length() > 0) {
                    searchFilter = newText;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFormsListing();
                        }
                    }, 800);

                }

                Log.i(TAG, "onQueryTextSubmit searchFilter: " + newText);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Clearing the text removes the filter and reloads at once with no delay. Any
                // non-blank text takes the delayed path in onQueryTextSubmit, so each keystroke
                // restarts the 800 ms wait.
                if (newText == null || newText.trim().length() == 0) {
                    searchFilter = null;
                    loadFormsListing();
                } else {
                    onQueryTextSubmit(newText);
                }
                return true;
            }
        });
        searchItem.setActionView(searchView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each list's refresh item reloads the current list. The sync refresh submits the queued
        // Sync forms instead of reloading.
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.library_dispatch_refresh) {
            loadFormsListing();
        } else if (menuItemId == R.id.library_forms_refresh) {
            loadFormsListing();
        } else if (menuItemId == R.id.library_groups_refresh) {
            loadFormsListing();
        } else if (menuItemId == R.id.library_forms_sync_refresh) {
            syncPendingFormQueue();
        } else if (menuItemId == R.id.menu_list_sort_item) {
            // The sort popup is offered only once a list adapter exists, because sorting works on
            // that adapter.
            if (getActivity() != null && getListAdapter() != null) {
                if (mMenuSortPopup == null) {
                    // Anchored to the action bar view of the sort item, found by the item's own
                    // id.
                    mMenuSortPopup = new PopupMenu(getActivity(), getActivity().findViewById(item.getItemId()));
                    mMenuSortPopup.inflate(R.menu.menu_list_sort_popup);
                    mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp1, true, true);
                    mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp2, true, true);
                    MenuCompat.setGroupDividerEnabled(mMenuSortPopup.getMenu(), true);

                    SpannableString s = new SpannableString(getResources().getString(R.string.sort_list_by));
                    s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
                    mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_title).setTitle(s);

                    // The first check marks come from mLastListSortField and the direction flag.
                    // Load tasks keep both in step with the saved choice for this list.
                    mMenuSortPopup.getMenu().findItem(mLastListSortField).setChecked(true);
                    if (mIsListSortAscending) {
                        mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_asc).setChecked(true);
                    } else {
                        mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_desc).setChecked(true);
                    }

                    // The Inbox reveals due date, priority, project and location. In Progress and
                    // Submitted also reveal modified date. Other lists keep the visibility set in
                    // the menu resource.
                    switch (mMenuCurrentSelection) {
                        case FORM_LIBRARY_INBOX:
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_due_date)
                                    .setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_priority)
                                    .setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_project)
                                    .setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_location)
                                    .setVisible(true);
                            break;

                        case FORM_LIBRARY_IN_PROGRESS:
                        case FORM_LIBRARY_SUBMITTED:
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_due_date)
                                    .setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_priority)
                                    .setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_project)
                                    .setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_location)
                                    .setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_modified_date)
                                    .setVisible(true);
                            break;
                    }

                    // The ascending and descending entries re-sort by the last field in the new
                    // direction. Any other item becomes the new field and keeps the current
                    // direction.
                    mMenuSortPopup.setOnMenuItemClickListener(sortItem -> {
                        // set checked for selected sort option
                        int itemId = sortItem.getItemId();
                        if (itemId == R.id.menu_item_sort_asc) {
                            mIsListSortAscending = true;
                            processListSort(mLastListSortField, true);
                            sortItem.setChecked(true);
                            return true;

                        } else if (itemId == R.id.menu_item_sort_desc) {
                            mIsListSortAscending = false;
                            processListSort(mLastListSortField, false);
                            sortItem.setChecked(true);
                            return true;
                        }

                        processListSort(itemId, mIsListSortAscending);
                        sortItem.setChecked(true);
                        return true;
                    });
                }
                mMenuSortPopup.show();
            }
        }
        // Every item is reported as handled, including ids that match no branch.
        return true;
    }

    // ===================================================
    // Methods
    // ===================================================

    private void processListSort(int itemId, boolean ascending) {
        // Sorts the current adapter by the chosen field, reversing the comparator for descending
        // order, and redraws the list. The choice is saved for this list through
        // LibraryUtils.setMenuSortChoice. Both branches here take the same adapter.
        ArrayAdapter adapter;
        if (mMenuCurrentSelection == FORM_LIBRARY_INBOX) {
            adapter = (ArrayAdapter) this.getListAdapter();

        } else {
            adapter = (ArrayAdapter) this.getListAdapter();
        }

        // Recorded before the checks, so it changes even when there is no adapter or the id
        // matches no sort field.
        this.mLastListSortField = itemId;

        if (adapter != null) {

            /* Set the sort options to the list */
            if (itemId == R.id.menu_item_sort_created_date) {
                //Sort By Created Date
                if (mMenuCurrentSelection == FORM_LIBRARY_ALL_FORMS
                        || mMenuCurrentSelection == FORM_LIBRARY_INBOX) {
                    // For All Forms and the Inbox, the created-date choice orders rows with the
                    // updated-date comparator; the other lists use the created-date comparator.
                    if (ascending) {
                        adapter.sort(new FormsListUpdatedDateComparator<>());
                    } else {
                        // Collections.reverseOrder flips the comparator for descending order.
                        // ArrayAdapter.sort uses a stable sort, so rows that compare equal keep
                        // their current relative order in both directions.
                        adapter.sort(Collections.reverseOrder(new FormsListUpdatedDateComparator<>()));
                    }
                } else {
                    if (ascending) {
                        adapter.sort(new FormsListCreatedDateComparator<>());
                    } else {
                        adapter.sort(Collections.reverseOrder(new FormsListCreatedDateComparator<>()));
                    }
                }
                adapter.notifyDataSetChanged();
                if (this.getContext() != null) {
                    // The choice is saved under mMenuCurrentSelection, so each list keeps its own
                    // sort, and load tasks reapply it. Saving is skipped when the fragment has no
                    // context, but the sort itself still happens.
                    LibraryUtils.setMenuSortChoice(
                            this.getContext(),
                            mMenuCurrentSelection,
                            R.id.menu_item_sort_created_date,
                            ascending
                    );
                }
            } else if (itemId == R.id.menu_item_sort_due_date) {
                //Sort By Due Date
                if (ascending) {
                    adapter.sort(new FormsListDueDateComparator<>());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListDueDateComparator<>()));
                }
                adapter.notifyDataSetChanged();
                if (this.getContext() != null) {
                    LibraryUtils.setMenuSortChoice(
                            this.getContext(),
                            mMenuCurrentSelection,
                            R.id.menu_item_sort_due_date,
                            ascending
                    );
                }
            } else if (itemId == R.id.menu_item_sort_priority) {
                //Sort By Priority
                if (ascending) {
                    adapter.sort(new FormsListPriorityComparator<>());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListPriorityComparator<>()));
                }
                adapter.notifyDataSetChanged();
                if (this.getContext() != null) {
                    LibraryUtils.setMenuSortChoice(
                            this.getContext(),
                            mMenuCurrentSelection,
                            R.id.menu_item_sort_priority,
                            ascending
                    );
                }
            } else if (itemId == R.id.menu_item_sort_project) {
                //Sort By Project
                if (ascending) {
                    adapter.sort(new FormsListProjectComparator<>());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListProjectComparator<>()));
                }
                adapter.notifyDataSetChanged();
                if (this.getContext() != null) {
                    LibraryUtils.setMenuSortChoice(
                            this.getContext(),
                            mMenuCurrentSelection,
                            R.id.menu_item_sort_project,
                            ascending
                    );
                }
            } else if (itemId == R.id.menu_item_sort_location) {
                //Sort By Location
                if (ascending) {
                    adapter.sort(new FormsListLocationComparator<>());
                } else {
                    adapter.sort(Collections
                            .reverseOrder(new FormsListLocationComparator<>()));
                }
                adapter.notifyDataSetChanged();
                if (this.getContext() != null) {
                    LibraryUtils.setMenuSortChoice(
                            this.getContext(),
                            mMenuCurrentSelection,
                            R.id.menu_item_sort_location,
                            ascending
                    );
                }
            } else if (itemId == R.id.menu_item_sort_name) {
                //Sort By Form Name
                if (ascending) {
                    adapter.sort(new FormsListFormNameComparator<>());
                } else {
                    adapter.sort(Collections
                            .reverseOrder(new FormsListFormNameComparator<>()));
                }
                adapter.notifyDataSetChanged();
                if (this.getContext() != null) {
                    LibraryUtils.setMenuSortChoice(
                            this.getContext(),
                            mMenuCurrentSelection,
                            R.id.menu_item_sort_name,
                            ascending
                    );
                }
            } else if (itemId == R.id.menu_item_sort_modified_date) {
                // Library - Sort By Modified Date
                if (ascending) {
                    adapter.sort(new FormsListUpdatedDateComparator<>());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListUpdatedDateComparator<>()));
                }
                adapter.notifyDataSetChanged();
                if (this.getContext() != null) {
                    LibraryUtils.setMenuSortChoice(
                            this.getContext(),
                            mMenuCurrentSelection,
                            R.id.menu_item_sort_modified_date,
                            ascending
                    );
                }
            }
        }
    }

    /**
     * Submits the forms waiting in the Sync folder when working online with network available.
     */
    public void syncPendingFormQueueIfOnline(final FragmentActivity activity) {
        // Runs without any dialog: it does nothing while working offline, without network, or when
        // the Sync folder holds no forms. Errors raised while starting the task are only logged.
        if(!GlobalState.getInstance().isWorkOffline() && Utilities.isNetworkAvailable()) {
            ArrayList<FormSimple> forms = LibraryUtils.retrieveFormInstancesByStatus(activity,
                    FormStatus.SYNC, false);
            if(forms != null && forms.size() > 0) {
                try {
                    SyncPendingFormsResultTask syncPendingFormsResultTask =
                            new SyncPendingFormsResultTask(activity, LibraryDetailFragment.this);
                    syncPendingFormsResultTask.execute(forms);
                } catch (Exception ex) {
                    Utilities.logError("LibraryDetailFragment", "syncPendingFormQueueIfOnline : Error syncing forms, Error: " + ex);
                }
            }
        }
    }

    /**
     * The user-facing counterpart of syncPendingFormQueueIfOnline. It explains why nothing was
     * sent when working offline or without network, and otherwise submits every form in the Sync
     * folder in the background.
     */
    private void syncPendingFormQueue() {
        if(getActivity() != null) {
            if (GlobalState.getInstance().isWorkOffline()) {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

                b.setTitle("Working Offline");
                b.setMessage("You are currently working offline. This form will be saved in the Sync folder and can then be submitted when you are online again (not working offline)");
                b.setPositiveButton("OK",
                        (dialog, which) -> {
                        });
                b.show();
            } else if (!Utilities.isNetworkAvailable()) {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setCancelable(false);
                b.setTitle("No Internet Connection");
                b.setMessage("Please verify you have a connected mobile data connection or that your wifi is connected and working.  Please try again when you have better internet access.");
                b.setPositiveButton("OK",
                        (dialog, which) -> {
                        });
                b.show();
            } else {
                ArrayList<FormSimple> forms = LibraryUtils.retrieveFormInstancesByStatus(
                        getActivity(),
                        FormStatus.SYNC,
                        false
                );

                // An empty or null Sync folder starts no task and shows nothing.
                if (forms != null && forms.size() > 0) {
                    try {
                        SyncPendingFormsResultTask syncPendingFormsResultTask = new SyncPendingFormsResultTask(getActivity(), LibraryDetailFragment.this);
                        syncPendingFormsResultTask.execute(forms);
                    } catch (Exception ex) {
                        Utilities.logError(TAG, ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Reloads the list for the current selection by starting the matching background task. The
     * rows, adapter and saved sort are applied later in that task's onPostExecute.
     */
    public void loadFormsListing() {
        Utilities.logInfo("LibraryDetailFragment", "loadFormsListing");
        try {
            // Detaching the adapter from the ListView blanks the rows while the task runs.
            if (getListAdapter() != null) {
                getListView().setAdapter(null);
            }
            if (mMenuCurrentSelection != FORM_LIBRARY_ALL_FORMS) {
                switch (mMenuCurrentSelection) {
                    // All Groups starts no load, so its list stays blank after the detach above.
                    case FORM_LIBRARY_ALL_GROUPS:
                        break;
                    case FORM_LIBRARY_INBOX:
                        Utilities.logInfo("LibraryDetailFragment", "implement load dispatch");
                        // Each task receives the current searchFilter and the shared progress
                        // dialog when it is constructed.
                        new LoadFormDispatchListingTask(LibraryDetailFragment.this, searchFilter, progressDialog).execute();
                        break;
                    case FORM_LIBRARY_IN_PROGRESS:
                        new LoadFormInstancesByStatusTask(
                                LibraryDetailFragment.this,
                                searchFilter,
                                FORM_LIBRARY_IN_PROGRESS,
                                progressDialog
                        )
                                .execute(FormStatus.IN_PROGRESS);
                        break;
                    case FORM_LIBRARY_SYNC:
                        new LoadFormInstancesByStatusTask(
                                LibraryDetailFragment.this,
                                searchFilter,
                                FORM_LIBRARY_SYNC,
                                progressDialog
                        )
                                .execute(FormStatus.SYNC);
                        break;
                    case FORM_LIBRARY_SUBMITTED:
                        new LoadFormInstancesByStatusTask(
                                LibraryDetailFragment.this,
                                searchFilter,
                                FORM_LIBRARY_SUBMITTED,
                                progressDialog
                        )
                                .execute(FormStatus.SUBMITTED);
                        break;
                    case FORM_KIOSK:
                        new LoadFormSimpleListingTask(
                                LibraryDetailFragment.this,
                                searchFilter,
                                progressDialog
                        )
                                .execute();
                        break;
                    default:
                        break;
                }
            } else {
                // All Forms and Kiosk both use the library listing task; they differ only in what
                // a tap does.
                new LoadFormSimpleListingTask(
                        LibraryDetailFragment.this,
                        searchFilter,
                        progressDialog
                )
                        .execute();
            }
         } catch (Exception e) {
             // Exceptions raised while starting a task are only logged, and the list stays blank.
             Utilities.logError(TAG, e.getMessage());
         }
    }

    /**
     * Deletes every form instance in mForms, together with its report PDF, whichever list last
     * filled mForms. It then refreshes the side pane on tablets and reloads. A null mForms deletes
     * nothing but still reloads.
     */
    public void deleteAllSubmittedForms() {
        if (mForms != null) {
            ListIterator<FormSimple> it = mForms.listIterator();
            Utilities.logRemote(TAG, "User Deleting ALL SUBMITTED FORMS from FormInstance Table");
            while (it.hasNext()) {
                FormSimple formSimple = it.next();

                // Each Form is read before its instance is deleted, because deleteFormReportPdf
                // works from the Form.
                Form form = LibraryUtils
                        .retrieveFormInstanceForm(
                                formSimple.getInstanceId(),
                                getActivity()
                        );
                LibraryUtils.deleteFormReportPdf(form);
                LibraryUtils.deleteFormInstance(formSimple.getInstanceId(),getActivity());
                Utilities.logRemote(TAG,
                        String.format("User Deleting form %s, %s from FormInstance Table",
                        formSimple.getInstanceId(),
                        formSimple.getFormName()
                        )
                );

            }
        }
        if (GlobalState.getInstance()
                .isTwoPane() && getActivity() != null && !getActivity()
                .isFinishing()) {
            LibraryListFragment list = (LibraryListFragment) getActivity()
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.library_list);
            if (list != null) {
                list.refreshListing();
            }
        }
        this.loadFormsListing();
    }

    // =========================================================
    // ASYNC Tasks
    // =========================================================

    private static class ResubmitFormResultTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Resubmits a submitted form: uploads its media, then sends its data again with the
         * resubmit flag set. On failure it shows a dialog chosen by errorType.
         */
        private static final String TAG = "ResubmitFormResultTask";
        /**
         * Set only when a media file is missing from the device. The MEDIA dialog's YES button
         * uses it to move the form back.
         */
        private Form currentForm;
        /**
         * Server error text from a failed data submit. onPostExecute shows it only to direct post
         * accounts.
         */
        private String exceptionMessage;
        /**
         * Process-wide progress dialog, shown with the fragment's activity rather than through the
         * fragment's TaskProgressDialog.
         */
        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
        /**
         * Failure category set in doInBackground and read in onPostExecute. It stays OTHER for any
         * failure that sets nothing else.
         */
        private ErrorType errorType = ErrorType.OTHER;
        /**
         * Holds the fragment strongly; the UI callbacks check isAdded before they touch it.
         */
        private final LibraryDetailFragment listFragment;

        ResubmitFormResultTask(LibraryDetailFragment listFragment) {
            this.listFragment = listFragment;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress text is updated only while the fragment is attached.
            if(listFragment.isAdded()) {
                sharedProgressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded()) {
                sharedProgressDialog.showProgress(listFragment.getActivity(), "Resubmitting Form...");
            }
        }

        /**
         * Stops at the first failure and returns false after recording why in errorType. True
         * means every media upload and the data submit succeeded.
         */
        @Override
        protected Boolean doInBackground(Object... dataObj) {
            try {
                Form form = (Form) dataObj[0];
                int accountId = GlobalState.getInstance().getCurrentAccountId();
                int userId = GlobalState.getInstance().getCurrentUserId();

                // Fails with SESSION_BAD when accountId is 0, or when userId is 0 outside an
                // anonymous dispatch launch. This follows from && binding tighter than ||.
                if (accountId == 0 || userId == 0 && !GlobalState.getInstance().isAnonDispatchLaunch()) {
                    Utilities.logError(TAG, String.format(
                            "Resubmit FAILED - accountId and/or userId was 0. accountId: %s, userId: %s",
                            accountId,
                            userId
                    ));
                    errorType = ErrorType.SESSION_BAD;
                    return false;
                }

                LibraryUtils libraryUtils = new LibraryUtils(listFragment.getActivity());
                // One set of upload auth params is fetched and reused for every media file and for
                // the data submit.
                JSONObject authParams = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll();
                ArrayList<String> mediaFiles = form.formMediaFiles();
                // Sorting fixes the upload order by file name.
                Collections.sort(mediaFiles);

                if (mediaFiles.size() > 0) {
                    Utilities.logRemote(TAG, String.format(
                            "ResubmitFormResultTask : uploading %s media files",
                            mediaFiles.size()
                    ));
                    publishProgress("Uploading Media...");
                    int mediaCount = mediaFiles.size();
                    int mediaIndex = 1;

                    // The progress text counts from 1, so three files read 1 of 3, 2 of 3 and 3 of
                    // 3.
                    for (String mediaFile : mediaFiles) {
                        publishProgress(String.format(
                                "Uploading Media, ...%s of %s media files\nFor Form\"%s\"",
                                mediaIndex++,
                                mediaCount,
                                form.getFormName()
                        ));

                        try {
                            libraryUtils.saveFormMedia(accountId, authParams, form, mediaFile, mediaIndex, mediaCount);
                        } catch (GatekeeperException e) {
                            int statusCode = e.getStatusCode();
                            Utilities.logError(TAG, String.format(
                                    "ResubmitFormResultTask : Submitting form FAILED, Error: %s",
                                    errorType
                            ));

                            // Status codes map to error types: 301 gives CLIENT_PROTOCOL_AUTH, 401
                            // gives AUTHENTICATION and 403 gives SESSION_BAD. For any other code,
                            // FORM_DATA means the file is still in the form's media directory and
                            // MEDIA means it is missing. For example, a 500 for a file still on
                            // disk gives FORM_DATA.
                            if (statusCode == 301) {
                                errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
                            } else if (statusCode == 401) {
                                errorType = ErrorType.AUTHENTICATION;
                            } else if (statusCode == 403) {
                                errorType = ErrorType.SESSION_BAD;
                            } else if (new File(form.mediaDirectory(), mediaFile).exists()) {
                                errorType = ErrorType.FORM_DATA;
                            } else {
                                // The media file is missing on the device
                                errorType = ErrorType.MEDIA;
                                currentForm = form;
                            }
                            // The first failed upload ends the task, and the remaining files and
                            // the data submit are skipped.
                            return false;
                        }
                    }
                    Utilities.logRemote(TAG, "ResubmitFormResultTask : uploading media files SUCCESSFUL");
                }

                publishProgress(String.format("Re-Submitting Data for Form \n\"%s\"", form.getFormName()));
                Boolean submitted;

                try {
                    // The resubmit flag is set on the Form before the data is sent.
                    form.setResubmit(true);
                    Utilities.logRemote(TAG, String.format(
                            "ResubmitFormResultTask : re-Submitting form, has workflow : %s",
                            form.getWorkflow() != null
                    ));
                    submitted = libraryUtils.saveFormDataResult(
                            authParams,
                            form,
                            true,
                            listFragment.getActivity(),
                            userId,
                            accountId
                    );
                    Utilities.logRemote(TAG, "Form ReSubmit SUCCESS");
                } catch (GatekeeperException e) {
                    // A GatekeeperException here keeps errorType as it was, which is OTHER on this
                    // path, and saves the server's message for onPostExecute.
                    exceptionMessage = e.getErrorMessage();
                    submitted = false;
                    Utilities.logError(TAG, String.format(
                            "ResubmitFormResultTask : Submitting form FAILED, Error: %s",
                            errorType
                    ));
                }

                if (!submitted) {
                    return false;
                }
            } catch (Exception e) {
                // Any other exception fails the task with whatever errorType was set at that
                // point.
                Utilities.logException(e);
                return false;
            }

            return true;
        }

        /**
         * Hides the progress dialog first, even when the fragment has gone. Everything after that
         * needs the fragment attached.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.hideProgress();
            }

            if(!listFragment.isAdded()) {
                return;
            }

            // Success only reloads the list; no dialog is shown.
            if (success) {
                listFragment.loadFormsListing();
                return;
            }

            // The server message is only shown for direct post accounts
            String message;
            // For example, a direct post account with server text "Bad login" sees that text. Any
            // other account, or a blank message, gets the default text of its error type.
            if (!Utilities.stringIsBlank(exceptionMessage) && listFragment.isDirectPostAccount) {
                message = exceptionMessage;
            } else {
                message = "";
            }

            AlertDialog.Builder b = new AlertDialog.Builder(listFragment.getActivity());
            // Every error type ends in a dialog. Each one except MEDIA fills in a default message
            // when the shown text is empty, and MEDIA always uses its fixed question.
            switch (errorType) {
                case MEDIA:
                    Utilities.logError("Form ReSubmit Error - MEDIA",
                            "The form is missing one or media files, which were probably manually deleted outside of the application. It is suggested that you move the form back to the In-Progress folder where you can fix the errors. Would you like to do this now?");
                    b.setTitle("Form ReSubmit Error - MEDIA");
                    b.setMessage("The form is missing one or media files, which were probably manually deleted outside of the application. It is suggested that you move the form back to the In-Progress folder where you can fix the errors. Would you like to do this now?");
                    b.setPositiveButton("YES",
                            (dialog, which) -> {
                                // Moves the form back to In Progress by its submission id, then
                                // clears currentForm so the task no longer holds it.
                                new LibraryUtils(listFragment.getActivity()).changeFormInstanceStatus(
                                        FormStatus.IN_PROGRESS,
                                        currentForm.getSubmissionId()
                                );
                                currentForm = null;
                                if (GlobalState.getInstance().isTwoPane()) {
                                    LibraryListFragment list = (LibraryListFragment) listFragment.getActivity()
                                            .getSupportFragmentManager()
                                            .findFragmentById(R.id.library_list);
                                    if (list != null) {
                                        list.refreshListing();
                                    }
                                }
                                listFragment.loadFormsListing();
                            });
                    // NO leaves the form where it is but still refreshes the side pane and this
                    // list.
                    b.setNegativeButton("NO",
                            (dialog, which) -> {
                                if (GlobalState.getInstance().isTwoPane()) {
                                    LibraryListFragment list = (LibraryListFragment) listFragment.getActivity()
                                            .getSupportFragmentManager()
                                            .findFragmentById(R.id.library_list);
                                    if (list != null) {
                                        list.refreshListing();
                                    }
                                }
                                listFragment.loadFormsListing();
                            });
                    b.show();
                    break;
                case DIRECT_POST:
                    if (Utilities.stringIsBlank(message)) {
                        message = "The Direct Post username/password configured on your account is incorrect or the Direct Post site is currently unavailable.  Please check your account settings or check with your account administrator.  You will need to logout and login again once the account settings are corrected.";
                    }
                    Utilities.logError("Form ReSubmit Error - Direct Post", message);
                    b.setTitle("Form ReSubmit Error - Direct Post");
                    b.setMessage(message);
                    b.setPositiveButton("OK",
                            (dialog, which) -> {
                            });
                    b.show();
                    break;
                case CLIENT_PROTOCOL_AUTH:
                    if (Utilities.stringIsBlank(message)) {
                        message = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device or sharing your username with another user. Exit the application and try to login again. [LDF Resubmit - ClientProtocol]";
                    }
                    Utilities.logError("Error ReSubmit Form - Authentication, Session Invalidated", message);
                    b.setTitle("Error ReSubmit Form - Authentication, Session Invalidated");
                    b.setMessage(message);
                    b.setPositiveButton("OK",
                            (dialog, which) -> {
                            });
                    b.show();
                    break;
                case AUTHENTICATION:
                case SESSION_BAD:
                    if (Utilities.stringIsBlank(message)) {
                        message = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device and try to login again. [LDF Resubmit - Authentication]";
                    }
                    Utilities.logError("Form ReSubmit Error - Authentication", message);
                    b.setTitle("Form ReSubmit Error - Authentication");
                    b.setMessage(message);
                    b.setPositiveButton("OK",
                            (dialog, which) -> {
                            });
                    b.show();
                    break;
                case FORM_DATA:
                    if (Utilities.stringIsBlank(message)) {
                        message = "The form submission has failed to submit the form data. Verify that the device has connectivity. Login again and attempt to resubmit the form. [LDF Resubmit - Form Data]";
                    }
                    Utilities.logError("Form ReSubmit Error - Form Data", message);
                    b.setTitle("Form ReSubmit Error - Form Data");
                    b.setMessage(message);
                    b.setPositiveButton("OK",
                            (dialog, which) -> {
                            });
                    b.show();
                    break;
                case OTHER:
                    if (Utilities.stringIsBlank(message)) {
                        message = "The form submission has failed with an unknown error. Verify that the device has connectivity. Login again and attempt to resubmit the form. [LDF Resubmit - Other]";
                    }
                    Utilities.logError("Form ReSubmit Error - Other", message);
                    b.setTitle("Form ReSubmit Error - Other");
                    b.setMessage(message);
                    b.setPositiveButton("OK",
                            (dialog, which) -> {
                            });
                    b.show();
                    break;
                default:
                    if (Utilities.stringIsBlank(message)) {
                        message = "The form submission has failed, with an unknown error. Verify that the device has connectivity. Login again and attempt to resubmit the form. [LDF  Resubmit - Unknown]";
                    }
                    Utilities.logError("Form ReSubmit Error - Default", message);
                    b.setTitle("Form ReSubmit Error - Default");
                    b.setMessage(message);
                    b.setPositiveButton("OK",
                            (dialog, which) -> {
                            });
                    b.show();
                    break;
            }
        }
    }

    /**
     * Asks the server to recall a dispatch and, when the recall succeeds, removes any local
     * instance started from it. The activity is held weakly, so the request does not keep a
     * finished activity alive.
     */
    private static class RecallDispatchTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Activity> activity;

        private RecallDispatchTask(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Object... dataObj) {
            // The dispatch id arrives as a boxed Integer and is unboxed by the cast.
            int dispatchId = (int) dataObj[0];
            Boolean success = false;

            try {
                Boolean recalled = false;

                try {
                    // A GatekeeperException is logged and counts as not recalled.
                    recalled = GatekeeperApiClient.getInstance().formDispatchRecall(dispatchId);
                } catch(GatekeeperException e) {
                    Utilities.logError("LibraryDetailFragment:RecallDispatchTask() - formDispatchRecall", e.getMessage());
                }

                if (recalled) {
                    // The local instance of a started dispatch, if any, goes too.
                    String instanceId = new LibraryUtils(activity.get()).getFormDispatchInProgressInstanceId(Integer.toString(dispatchId));
                    if (instanceId != null) LibraryUtils.deleteFormInstance(instanceId, activity.get());
                    success = true;
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("LibraryDetailFragment:RecallDispatchTask", e.getMessage());
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Only failures show a dialog, and only while the activity is alive. On success this
            // method stays silent, and subclasses do their follow-up after calling it.
            if (!success) {
                if (activity.get() != null && !activity.get().isFinishing()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(activity.get());
                    b.setTitle("Error Deleting Dispatch (Inbox) Form");
                    b.setMessage("There was an error deleting the selected dispatch. Make sure you are are in online mode.");

                    b.setPositiveButton("OK",
                            (dialog, which) -> {
                            });
                    b.show();
                }
            }
        }

    }

        /**
         * Loads local form instances of one status, filtered by the search text when there is one.
         * On success it puts them in mForms behind an instance adapter, reapplies the saved sort
         * and updates the map button.
         */
        private static class LoadFormInstancesByStatusTask extends
            AsyncTask<FormStatus, String, ArrayList<FormSimple>> {

        private final LibraryDetailFragment listFragment;
        private final String searchFilter;
        private final TaskProgressDialog progressDialog;
        /**
         * The fragment's selection code for this list. It is handed to the row adapter and decides
         * whether the map button is updated.
         */
        private final int mListSource;

        LoadFormInstancesByStatusTask(
                LibraryDetailFragment listFragment,
                String searchFilter,
                int mListSource,
                TaskProgressDialog progressDialog
        ) {
            this.listFragment = listFragment;
            this.searchFilter = searchFilter;
            this.progressDialog = progressDialog;
            this.mListSource = mListSource;
        }

        @Override
        protected void onCancelled() {
            // Hides the progress dialog only while the fragment is attached and its activity is
            // alive.
            if(!listFragment.isAdded()
                    || listFragment.getActivity() == null || listFragment.getActivity().isFinishing()) {
                return;
            }

            progressDialog.hideProgress();
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded()) {
                progressDialog.showProgress("Loading Forms...");
            }
        }

        @Override
        protected ArrayList<FormSimple> doInBackground(FormStatus... status) {
            try {
                // A non-blank filter uses the filtering overload. A null or blank filter lists
                // every instance with the status.
                if (searchFilter != null && searchFilter.trim().length() > 0) {
                    return LibraryUtils.retrieveFormInstancesByStatus(
                            listFragment.getActivity(),
                            status[0],
                            false,
                            searchFilter
                    );
                } else {
                    return LibraryUtils.retrieveFormInstancesByStatus(
                            listFragment.getActivity(),
                            status[0],
                            false
                    );
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("loadFormInstancesByStatus: %s", e.getMessage()));
                // null marks a failure, and onPostExecute then leaves mForms and the adapter
                // unchanged.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<FormSimple> result) {
            if(!listFragment.isAdded()) {
                return;
            }

            // A null result or a missing activity is only logged; the method still reaches the
            // progress-dialog hide at the end.
            if(result == null || listFragment.getActivity() == null) {
                Log.e(TAG, "onPostExecute - Result or Activity null");

            } else {
                // mForms is replaced before the adapter is set, so the click handlers and the
                // adapter work from the same list.
                listFragment.mForms = result;
                LibraryFormInstanceAdapter fadapter = new LibraryFormInstanceAdapter(
                        listFragment.getActivity(),
                        R.layout.row_library_form_lifecycle,
                        result,
                        mListSource
                );
                listFragment.setListAdapter(fadapter);

                // Apply saved sort option
                MenuSortChoice menuSortChoice = LibraryUtils.getMenuSortChoice(
                        listFragment.getActivity(),
                        listFragment.mMenuCurrentSelection
                );

                // A saved sort item of 0 or less means there is no saved choice, and the rows keep
                // the order in which they were loaded.
                if(menuSortChoice.getSortItem() > 0) {
                    listFragment.processListSort(
                            menuSortChoice.getSortItem(),
                            menuSortChoice.isAscending()
                    );
                    // processListSort has already stored the field; the direction is stored only
                    // here. With both stored, the sort popup opens showing the saved choice.
                    listFragment.mLastListSortField = menuSortChoice.getSortItem();
                    listFragment.mIsListSortAscending = menuSortChoice.isAscending();
                }

                // The map button is updated only when the source is the Inbox or In Progress;
                // other sources leave it as it was.
                if (mListSource == FORM_LIBRARY_INBOX
                    || mListSource == FORM_LIBRARY_IN_PROGRESS) {

                    List<MapDetail> mapDetailList = fadapter.getMapDetailList();
                    BottomNavigationView bottomNavigationView;

                    // The bottom navigation has a different view id in the single-pane and
                    // two-pane layouts.
                    if (!GlobalState.getInstance().isTwoPane()) {
                        bottomNavigationView = listFragment.getActivity().findViewById(R.id.library_detail_bottom_navigation);
                    } else {
                        bottomNavigationView = listFragment.getActivity().findViewById(R.id.library_bottom_navigation);
                    }

                    if (bottomNavigationView != null) {
                        MenuItem menuItem = bottomNavigationView.getMenu().findItem(R.id.menu_nav_inbox_item_map);

                        if (menuItem != null) {
                            // The map item is enabled only when the adapter reports at least one
                            // map detail; an empty map detail list disables it.
                            menuItem.setEnabled(!mapDetailList.isEmpty());
                        }
                    }
                }
            }

            // The progress dialog is hidden last, after both the success and the failure paths.
            if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }
    }

    /**
     * Refreshes the lookup lists and syncs the form library with the server, then lists the local
     * library filtered by the search text. It serves both All Forms and Kiosk.
     */
    private static class LoadFormSimpleListingTask extends
            AsyncTask<Object, String, ArrayList<FormSimple>> {
        private static final String TAG = "LoadFormSimpleListingTa";
        private final LibraryDetailFragment libraryDetailFragment;
        private final String searchFilter;
        private TaskProgressDialog progressDialog;
        /**
         * Result code of the library sync. It is 0 until the sync returns, and 401 brings up the
         * forced logout dialog.
         */
        private int errorCode;

        LoadFormSimpleListingTask(
                LibraryDetailFragment libraryDetailFragment,
                String searchFilter,
                TaskProgressDialog progressDialog
        ) {
            this.libraryDetailFragment = libraryDetailFragment;
            this.searchFilter = searchFilter;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            if(libraryDetailFragment.isAdded()) {
                progressDialog.showProgress("Loading Form Library...");
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(libraryDetailFragment.isAdded()) {
                progressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected ArrayList<FormSimple> doInBackground(Object... dataObj) {
            LibraryUtils libraryUtils = new LibraryUtils(libraryDetailFragment.getActivity());
            errorCode = 0;

            try {

                // Lookup lists load only when the device is online and the user is not working
                // offline. The library sync on the next lines runs in every case.
                if(Utilities.isOnline(libraryDetailFragment.getActivity())
                        && !GlobalState.getInstance().isWorkOffline()) {
                    publishProgress("Loading Lookup Lists...");
                    new LoadLookupGlobalLists(libraryDetailFragment.getActivity()).loadLists(progressDialog);
                }
                publishProgress("Syncing Form Library...");
                 // The sync's code is kept for onPostExecute, and the local library is still read
                 // afterwards.
                 errorCode = libraryUtils.syncAndReturnFormLibrary(progressDialog);
                publishProgress("Loading Local Form Library...");
                return libraryUtils.loadLocalFormLibrary(searchFilter);
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("LibraryDetailFragment LoadFormSimpleListingTask() : %s", e.getMessage()));
            }

            // Any exception, from the lookups, the sync or the local load, returns null and leaves
            // the current list unchanged.
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<FormSimple> result) {
            if (libraryDetailFragment.isAdded() && libraryDetailFragment.getActivity() != null && !libraryDetailFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }

            if(!libraryDetailFragment.isAdded()) {
                return;
            }

            // A 401 from the sync forces a logout. The dialog cannot be cancelled, and OK starts
            // StartActivity with type "logout" and finishes this activity.
            if (errorCode == 401
                    && libraryDetailFragment.getActivity() != null && !libraryDetailFragment.getActivity().isFinishing()) {
                AlertDialog.Builder b = new AlertDialog.Builder(libraryDetailFragment.getActivity());
                b.setTitle("Form Retrieval Error - Authentication");
                b.setCancelable(false);
                b.setMessage("Error retrieving new or updated Forms from server because of an authentication error. Please confirm you are not logged into another device and try to login again.");

                b.setPositiveButton("OK",
                        (dialog, which) -> {
                            if (libraryDetailFragment.isAdded()
                                    && libraryDetailFragment.getActivity() != null && !libraryDetailFragment.getActivity().isFinishing()) {
                                Intent intent = new Intent();
                                intent.putExtra("type", "logout");
                                intent.setClass(libraryDetailFragment.getActivity(), StartActivity.class);
                                libraryDetailFragment.getActivity().startActivity(intent);
                                libraryDetailFragment.getActivity().finish();
                            }
                        });
                b.show();
            }

            // When the local load succeeded, the listing is applied even beneath the 401 dialog.
            if (result != null && libraryDetailFragment.getActivity() != null) {
                libraryDetailFragment.mForms = result;
                LibraryFormAdapter fadapter = new LibraryFormAdapter(
                        libraryDetailFragment.getActivity(),
                        R.layout.row_library_form,
                        result
                );
                libraryDetailFragment.setListAdapter(fadapter);

                // Apply saved sort option
                MenuSortChoice menuSortChoice = LibraryUtils.getMenuSortChoice(
                        libraryDetailFragment.getActivity(),
                        libraryDetailFragment.mMenuCurrentSelection
                );

                if(menuSortChoice.getSortItem() > 0) {
                    libraryDetailFragment.processListSort(
                            menuSortChoice.getSortItem(),
                            menuSortChoice.isAscending()
                    );
                    libraryDetailFragment.mLastListSortField = menuSortChoice.getSortItem();
                    libraryDetailFragment.mIsListSortAscending = menuSortChoice.isAscending();
                }

                /* If we're a tablet, refresh the library list as well. */
                if (GlobalState.getInstance().isTwoPane()) {
                    LibraryListFragment list = (LibraryListFragment) libraryDetailFragment.getActivity()
                            .getSupportFragmentManager()
                            .findFragmentById(R.id.library_list);

                    if (list != null) {
                        list.refreshListing();
                    }
                }
            } else {
                Utilities.logError(TAG, "LibraryDetailFragment LoadFormSimpleListingTask() onPostExecute: Result or Activity null");
            }
        }
    }

    /**
     * Copies a submitted form into a new form, with or without its media, and then opens
     * FormActivity. It takes the FormSimple and a Boolean media flag, in that order.
     */
    private static class NewFormFromSubmittedTask extends AsyncTask<Object, String, Boolean> {
        private final LibraryDetailFragment listFragment;
        private final TaskProgressDialog progressDialog;

        NewFormFromSubmittedTask(
                LibraryDetailFragment listFragment,
                TaskProgressDialog progressDialog
        ) {
            this.listFragment = listFragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(listFragment.isAdded()) {
                progressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if(!listFragment.isAdded()
                    || listFragment.getActivity() == null || listFragment.getActivity().isFinishing()) {
                return;
            }

            progressDialog.hideProgress();
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded()) {
                progressDialog.showProgress("Creating New Form from Submitted Form...");
            }
        }

        @Override
        protected Boolean doInBackground(Object... formSimpleObj) {
            FormSimple formSimple = (FormSimple) formSimpleObj[0];
            Boolean copyWithMedia = (Boolean) formSimpleObj[1];

            try {
                // The copy receives the shared progress dialog and the fragment's context.
                LibraryUtils.copySubmittedForm(formSimple, copyWithMedia, progressDialog, listFragment.getContext());

            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("LibraryDetailFragment:NewFormFromSubmittedTask", e.getMessage());
            }

            // Exceptions from the copy are logged and the task still returns true. onPostExecute
            // does not read the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
            // FormActivity is started for a result whenever an activity is available, after the
            // progress dialog has been hidden.
            if(listFragment.getActivity() != null) {
                Intent intent = new Intent(listFragment.getActivity(), FormActivity.class);
                listFragment.getActivity().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);

            }
        }
    }

    /**
     * Loads the Inbox. When online it refreshes the lookup lists, then syncs the dispatch library
     * and lists the locally stored dispatches matching the search text. The result goes into
     * mFormsDispatch.
     */
    private static class LoadFormDispatchListingTask extends AsyncTask<Object, String, ArrayList<FormDispatch>> {

        private final LibraryDetailFragment listFragment;
        private int errorCode;
        private final String searchFilter;
        private TaskProgressDialog progressDialog;

        LoadFormDispatchListingTask(
                LibraryDetailFragment listFragment,
                String searchFilter,
                TaskProgressDialog progressDialog
        ) {
            this.listFragment = listFragment;
            this.searchFilter = searchFilter;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(listFragment.isAdded()) {
                progressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if(!listFragment.isAdded() || listFragment.getActivity() == null || listFragment.getActivity().isFinishing()) return;
            progressDialog.hideProgress();
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded()) {
                progressDialog.showProgress("Loading Forms from Dispatch...");
            }
        }

        @Override
        protected ArrayList<FormDispatch> doInBackground(Object... dataObj) {
            errorCode = 0;
            LibraryUtils lu = new LibraryUtils(listFragment.getActivity());
            try {
                if(Utilities.isOnline(listFragment.getActivity())
                        && !GlobalState.getInstance().isWorkOffline()) {
                    publishProgress("Loading Lookup Lists...");
                    new LoadLookupGlobalLists(listFragment.getActivity()).loadLists(progressDialog);
                }
                publishProgress("Syncing Form Dispatch Library...");
                // The lookups and the sync share one try block. The local load below runs even
                // when either throws, so dispatches already stored on the device still appear.
                errorCode = lu.syncAndReturnFormDispatchLibrary(progressDialog);
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("LibraryDetailFragment:LoadFormDispatchListingTask", e.getMessage());
            }
            publishProgress("Loading Local Dispatch Library...");
            return  lu.loadLocalFormDispatchLibrary(searchFilter);

        }

        @Override
        protected void onPostExecute(final ArrayList<FormDispatch> result) {

            if(!listFragment.isAdded()) {
                return;
            }

            if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }

            // A 401 here only shows a notice. Unlike the library listing it does not log the user
            // out, and the local list below is still applied.
            if (errorCode == 401) {
                AlertDialog.Builder b = new AlertDialog.Builder(listFragment.getActivity());
                b.setTitle("Form Dispatch Retrieval Error - Authentication");
                b.setMessage("Error retrieving new Dispatched forms from server because of an authentication error. Please confirm you are not logged into another device and try to login again.");

                b.setPositiveButton("OK",
                        (dialog, which) -> {
                        });
                b.show();
            }

            if (result != null) {
                // The adapter is built on mFormsDispatch, the list the Inbox handlers index by row
                // position.
                listFragment.mFormsDispatch = result;
                LibraryFormDispatchAdapter fadapter = new LibraryFormDispatchAdapter(listFragment.getActivity(),
                        R.layout.row_library_form_lifecycle, listFragment.mFormsDispatch);
                listFragment.setListAdapter(fadapter);

                // The saved sort is reapplied only while the activity is alive.
                if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                    progressDialog.hideProgress();

                    // Apply saved sort option
                    MenuSortChoice menuSortChoice = LibraryUtils.getMenuSortChoice(
                            listFragment.getActivity(),
                            listFragment.mMenuCurrentSelection
                    );

                    if(menuSortChoice.getSortItem() > 0) {
                        listFragment.processListSort(
                                menuSortChoice.getSortItem(),
                                menuSortChoice.isAscending()
                        );
                        listFragment.mLastListSortField = menuSortChoice.getSortItem();
                        listFragment.mIsListSortAscending = menuSortChoice.isAscending();
                    }
                }

                if(GlobalState.getInstance().isTwoPane() && listFragment.getActivity() != null) {
                    LibraryListFragment list = (LibraryListFragment) listFragment.getActivity()
                            .getSupportFragmentManager()
                            .findFragmentById(R.id.library_list);
                    if(list != null) {
                        list.refreshListing();
                    }
                }

                // The map item is enabled only when the dispatch adapter reports at least one map
                // detail.
                List<MapDetail> mapDetailList = fadapter.getMapDetailList();
                BottomNavigationView bottomNavigationView;

                if (!GlobalState.getInstance().isTwoPane()) {
                    bottomNavigationView = listFragment.getActivity().findViewById(R.id.library_detail_bottom_navigation);
                } else {
                    bottomNavigationView = listFragment.getActivity().findViewById(R.id.library_bottom_navigation);
                }

                if (bottomNavigationView != null) {
                    MenuItem menuItem = bottomNavigationView.getMenu().findItem(R.id.menu_nav_inbox_item_map);

                    if (menuItem != null) {
                        menuItem.setEnabled(!mapDetailList.isEmpty());
                    }
                }
            } else {
                if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                    progressDialog.hideProgress();
                }
            }
        }
    }

    /**
     * Loads a dispatched form by dispatch id and marks it Started on the server the first time it
     * is opened online. It then stamps the creation time, records a dispatch instance and opens
     * FormActivity.
     */
    private static class LoadFormDispatchByIdentifierTask extends AsyncTask<Object, String, Form> {

        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
        private final LibraryDetailFragment listFragment;

        LoadFormDispatchByIdentifierTask(LibraryDetailFragment listFragment) {
            this.listFragment = listFragment;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(listFragment.isAdded()) {
                this.sharedProgressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded()) {
                this.sharedProgressDialog.showProgress(
                        listFragment.getActivity(),
                        "Loading Form from Dispatch..."
                );
            }
        }

        @Override
        protected void onCancelled() {
            if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.hideProgress();
            }
        }

        @Override
        protected Form doInBackground(Object... dataObj) {
            // The id comes from FormDispatch.getDispatchId and is unboxed here.
            int dispatchId = (Integer) dataObj[0];
            Form form;

            try {
                LibraryUtils lu = new LibraryUtils(listFragment.getActivity());
                form = lu.retrieveDispatchForm(dispatchId);

                // Only a form with a blank dispatch status is marked, so reopening a started
                // dispatch sends no second update. A start made without network is not reported
                // here.
                if(Utilities.isNetworkAvailable()
                        && (form != null && Utilities.stringIsBlank(form.getDispatchStatus()))) {
                    // We are online, so mark the dispatch as "Started" on the server
                    try {
                        // Anonymous launches identify the dispatch by the launch token; signed-in
                        // users identify it by user id and dispatch id.
                        if(GlobalState.getInstance().isAnonDispatchLaunch()) {
                            GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(
                                    GlobalState.getInstance().getLaunchToken(), "Started");
                        } else {

                            GatekeeperApiClient.getInstance().updateFormDispatchStatus(
                                    GlobalState.getInstance().getCurrentUserId(),
                                    form.getDispatchId(),
                                    "Started"
                            );
                        }

                        // The local status changes only when the server call returned without an
                        // exception. A failure is logged, and the form still opens.
                        form.setDispatchStatus("Started");
                    } catch (Exception e) {
                        Utilities.logError(TAG, e.getMessage());
                    }
                }

                // Grab the TimeStamp
                if(form != null) {
                    // The creation time is stamped at load time as a Joda ISO-8601 string in the
                    // device's default time zone.
                    form.setCreationTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
                }
            } catch(Exception e) {
                Utilities.logException(e);
                Utilities.logError("LibraryDetailFragment:LoadFormDispatchByIdentifierTask", e.getMessage());
                // Any other failure returns null, so no instance is recorded and only the progress
                // dialog closes.
                return null;
            }

            return form;
        }

        @Override
        protected void onPostExecute(final Form form) {

            if(!listFragment.isAdded()) {
                return;
            }

            if (form != null) {
                // The dispatch instance is recorded first. FormActivity is then started for a
                // result only while the activity is alive.
                new LibraryUtils(listFragment.getActivity()).startFormDispatchInstance(form);
                Intent intent = new Intent(listFragment.getActivity(), FormActivity.class);
                if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                    sharedProgressDialog.hideProgress();
                    listFragment.getActivity().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);
                }
            } else {
                if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                    sharedProgressDialog.hideProgress();
                }
            }
        }
    }

    /**
     * Reads a stored form instance by its instance id off the main thread. It then opens the form
     * in FormActivity through GlobalState.currentForm, or explains that the instance was not
     * found.
     */
    private static class LoadFormInstanceByInstanceIdTask extends AsyncTask<Object, String, Form> {

        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
        private final LibraryDetailFragment listFragment;

        LoadFormInstanceByInstanceIdTask(LibraryDetailFragment listFragment) {
            this.listFragment = listFragment;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            if(listFragment.isAdded()
                    && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if(listFragment.isAdded()
                    && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded()
                    && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.showProgress(
                        listFragment.getActivity(),
                        "Loading Form..."
                );

            }
        }

        @Override
        protected Form doInBackground(Object... dataObj) {
            String form_instance_id = (String) dataObj[0];
            Form form;

            try {
                form = LibraryUtils.retrieveFormInstanceForm(
                        form_instance_id,
                        listFragment.getContext()
                );
            } catch(Exception e) {
                Utilities.logException(e);
                Utilities.logError("LibraryDetailFragment:LoadFormInstanceByInstanceIdTask", e.getMessage());

                return null;
            }

            return form;
        }

        @Override
        protected void onPostExecute(final Form form) {

            if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.hideProgress();
            }

            if(listFragment.isAdded()) {
                if (form != null) {
                    // GlobalState.currentForm is set before FormActivity is started for a result.
                    GlobalState.getInstance().currentForm = form;
                    Intent intent = new Intent(listFragment.getActivity(), FormActivity.class);
                    listFragment.getActivity().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);

                } else {
                    // A null Form, whether from a missing instance or a read error, brings up the
                    // not-found dialog.
                    AlertDialog.Builder b = new AlertDialog.Builder(listFragment.getActivity());
                    b.setTitle("Form Not Found");
                    b.setMessage("This instance of the form was not found on the device. It is likely that the form was corrupted upon creation. Either delete the form from the 'In Progress' list or contact technical support.");
                    b.setPositiveButton("OK",
                            (dialog, which) -> {
                            });
                    b.show();
                }
            }
        }
    }

    /**
     * Fetches a form's current version number from the server by form id. Callers subclass it and
     * override onPostExecute to use the number. The context is held weakly.
     */
    private static class GetFormVersionTask extends AsyncTask<Object, Integer, Integer> {
        private final WeakReference<Context> context;

        GetFormVersionTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Object... dataObj) {
            int formId = (int) dataObj[0];
            int version = 0;

            try {
                LibraryUtils lu = new LibraryUtils(context.get());
                version = lu.getFormVersionFromServer(formId);
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("LibraryDetailFragment:GetFormVersionTask", e.getMessage());
            }

            return version;
        }
    }

    /**
     * Loads a library form by form id and stamps its creation time, then starts a local instance
     * and opens FormActivity. It serves taps in All Forms and Kiosk.
     */
    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {

        private static final String TAG = "LoadFormByIdentifierTas";
        private final LibraryDetailFragment listFragment;
        private TaskProgressDialog progressDialog;

        LoadFormByIdentifierTask(LibraryDetailFragment listFragment, TaskProgressDialog progressDialog) {
            this.listFragment = listFragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            if(listFragment.isAdded()) {
                progressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if(!listFragment.isAdded() || listFragment.getActivity() == null || listFragment.getActivity().isFinishing()) return;
            progressDialog.hideProgress();
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded()) {
                progressDialog.showProgress("Loading Forms...");
            }
        }

        @Override
        protected Form doInBackground(Object... dataObj) {
            int formId = (int) dataObj[0];
            Form form;

            try {
                // The creation time is stamped the same way as for dispatched forms, as an
                // ISO-8601 string in the default time zone.
                form = new LibraryUtils(listFragment.getActivity()).retrieveLibraryForm(formId);

                // Grab the TimeStamp
                if(form != null) {

                    form.setCreationTimeStamp(new DateTime()
                            .withZone(DateTimeZone.getDefault()).toString());
                }

            } catch(Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format(
                        "doInBackground error, formId: %s: %s",
                        formId,
                        e.getMessage()
                        )
                );
                return null;
            }

            return form;
        }

        @Override
        protected void onPostExecute(final Form form) {
            if(!listFragment.isAdded()) {
                return;
            }

            if (form != null) {
                // LibraryUtils.startFormInstance runs for the loaded form before FormActivity is
                // started for a result.
                LibraryUtils.startFormInstance(form, listFragment.getContext());
                Intent intent = new Intent(listFragment.getActivity(), FormActivity.class);
                if(listFragment.isAdded() && listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                    progressDialog.hideProgress();
                    listFragment.getActivity().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);
                }
            } else {
                // A failed load only closes the progress dialog; no message is shown.
                if(listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                    progressDialog.hideProgress();
                }
            }
       }
    }
}
