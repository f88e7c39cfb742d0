/*
 * Lists the repeated entries of one subform field of the form held in GlobalState and lets the
 * user open, add, copy or delete them. onCreate looks up the field by the "fieldKey" extra, binds
 * the field's own page list to the adapter, and opens SubFormActivity at once when that list is
 * empty. Each open goes through subFormItemSelected, which records the index in GlobalState and
 * also passes it as the "itemIndex" extra, with -1 used for a new item. Copy and delete change the
 * shared page list in place, refresh the adapter, then save the whole form as in progress on a
 * background task. A return from the editor only refreshes the list, or ends with
 * RESULT_GLOBAL_STATE_INVALID when the form or field is gone.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydadex.fastfield.adapters.SubFormMultiAdapter;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SubFormMultiListActivity extends AppCompatActivity {

    /**
     * Log tag, also used by the static save task below.
     */
    private final static String TAG = "SubFormMultiActivity";

    /**
     * The subform field being listed, looked up in the current form during onCreate; when it is
     * null, list, dialog and auto-open setup are all skipped.
     */
    private Field mField;
    /**
     * Taken from the "fieldKey" extra; stays null when the intent has no extras, and is passed to
     * each save task.
     */
    private String mFieldKey;
    /**
     * Wraps the field's page list itself rather than a copy of it, so copy and delete only need
     * notifyDataSetChanged to show up.
     */
    private SubFormMultiAdapter mAdapter;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_form_multi_list);

        Utilities.hideKeyBoard(SubFormMultiListActivity.this);

        Bundle bundle;
        bundle = getIntent().getExtras();
        if (bundle != null) {
            mFieldKey = bundle.getString("fieldKey");
        }

        // With no form in global state the helper decides how to recover; the method returns only
        // if that helper finished the activity, otherwise it goes on and reads currentForm again.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(SubFormMultiListActivity.this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }

        mField = (GlobalState.getInstance().currentForm).getField(mFieldKey);

        setupNavMenu();

        if (mField != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (mField != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setTitle(mField.getFieldName() + " Items");
                }
            }

            ListView listView = findViewById(R.id.listSubFormMultiItems);
            listView.setOnItemClickListener((parent, view, position, id) -> {

                subFormItemSelected(position);

            });

            // Swapping in a fresh list when it is null or empty gives the adapter a non-null list,
            // and that same instance is the one copy and delete later change.
            if (mField.getSubformPages() == null || mField.getSubformPages().size() == 0) {
                mField.setSubformPages(new ArrayList<>());
            }

            mAdapter = new SubFormMultiAdapter(this,
                    R.layout.row_subform_multi,
                    mField.getSubformPages(),
                    mField);
            listView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            listView.setLongClickable(true);
            // A long press offers two choices, copy (which 0) and delete (which 1); the pressed
            // position is captured by the lambdas and used only after the confirm dialog is
            // accepted.
            listView.setOnItemLongClickListener((parent, view, position, id) -> {

                List<String> itemsList = new ArrayList<>();
                itemsList.add("Copy SubForm");
                itemsList.add("Delete SubForm");
                CharSequence[] items = itemsList.toArray(new CharSequence[0]);

                AlertDialog.Builder builder = new AlertDialog.Builder(SubFormMultiListActivity.this);
                builder.setTitle("Copy or Delete this SubForm");
                builder.setItems(items, (dialog, which) -> {

                    if (which == 0) {

                        AlertDialog.Builder builderCopy = new AlertDialog.Builder(SubFormMultiListActivity.this);
                        builderCopy.setCancelable(false);
                        builderCopy.setTitle("Copy SubForm");
                        String copyDBMessage = "Are you sure you want to copy this SubForm Item? " +
                                "Note: All data will be copied to the new row except for image, audio and video fields.";
                        builderCopy.setMessage(copyDBMessage);
                        builderCopy.setNegativeButton("CANCEL", null);
                        builderCopy.setPositiveButton("COPY", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                ArrayList<SubForm> pages = mField.getSubformPages();
                                if (pages.size() > 0) {
                                    String jsonString = subformToJSonString(pages.get(position));

                                    try {
                                        JSONObject jsonSubForm = new JSONObject(jsonString);
                                        SubForm subformNew = new SubForm(jsonSubForm);
                                        SubForm.fixMediaFields(subformNew);
                                        // The copy is always appended, never inserted next to its
                                        // source row.
                                        pages.add(subformNew);
                                    } catch (Exception ex) {
                                        Utilities.logException(ex);
                                        Utilities.logError(TAG,
                                                String.format("onItemLongClick() : error copying subform for %s, %s",
                                                        mFieldKey,
                                                        ex.getMessage()));
                                        // no copy was added, so no row is opened as one
                                        return;
                                    }
                                }

                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }

                                // Saves the whole current form with IN_PROGRESS status, not just
                                // this field.
                                new SubFormMultiListActivity.saveFormInstanceTask(SubFormMultiListActivity.this, mFieldKey).execute();

                                // The new copy is last, so size minus one selects it; for example
                                // three rows become four and index 3 is opened in the editor.
                                subFormItemSelected(pages.size() - 1);
                            }
                        });

                        builderCopy.show();

                    } else if (which == 1) {

                        // Delete Subform Row Handling ************************************

                        AlertDialog.Builder builderDelete = new AlertDialog.Builder(SubFormMultiListActivity.this);
                        builderDelete.setCancelable(false);
                        builderDelete.setTitle("Delete Subform Row");
                        builderDelete.setMessage("Are you sure you want to delete this Subform Item? If you do it cannot be recovered");
                        builderDelete.setNegativeButton("CANCEL", null);
                        builderDelete.setPositiveButton("DELETE", (dialog2, which2) -> {

                            // Removal is by the long-pressed position, so later rows shift down by
                            // one; the guard only checks that the list is not empty.
                            Utilities.logInfo("click", "Delete SubForm Row " + position);

                            ArrayList<SubForm> pages = mField.getSubformPages();
                            if (pages.size() > 0) {
                                pages.remove(position);
                            }

                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }

                            // Persists the deletion right away, as the copy branch does.
                            new SubFormMultiListActivity.saveFormInstanceTask(SubFormMultiListActivity.this, mFieldKey).execute();
                        });

                        builderDelete.show();
                    }
                }); // end items select listener

                // Execute when cancel button is clicked
                builder.setPositiveButton("CANCEL",
                        (dialog, which) -> {
                            // Do nothing
                        });

                // Set the cancel listener
                builder.setOnCancelListener(dialog -> {
                    // Do nothing
                });

                AlertDialog dialog = builder.create();
                dialog.show();


                // Returning true consumes the long press, so the item click listener does not also
                // open the row.
                return true;
            }); // end long click


            // If mField has no items then launch the subform picker activity
            if (mField.getSubformPages() == null || mField.getSubformPages().size() == 0) {

                // Since the list was replaced with a non-null one above, this branch runs exactly
                // when the field has no entries; it opens the editor for a new entry with index -1
                // in both GlobalState and the "itemIndex" extra.
                GlobalState.getInstance().setCurrentSubformIndex(-1);

                Bundle extras = new Bundle();
                extras.putString("fieldKey", mField.getFieldKey());
                extras.putInt("itemIndex", -1);

                Intent intent = new Intent(SubFormMultiListActivity.this, SubFormActivity.class);
                intent.putExtras(extras);

                // Same request code as subFormItemSelected; onActivityResult does not check it.
                startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
            }
        } else {
            Utilities.logError(TAG, "mField NULL in onCreate.");
        }
    }


    // Setup bottom navigation and add button
    private void setupNavMenu() {
        // The navigation listener handles no item ids and returns true, so every selection is
        // accepted with no action.
        BottomNavigationView navigation = findViewById(R.id.activity_sub_form_multi_list_bottom_navigation);

        // A null tint list makes the icons draw in their own colors.
        navigation.setItemIconTintList(null);
        navigation.setOnNavigationItemSelectedListener(

                item -> {
                    switch (item.getItemId()) {
                    }
                    return true;
                });

        FloatingActionButton fab = findViewById(R.id.fab_sub_form_multi_list_add_instance);
        fab.setOnClickListener(view -> {

            // New Item
            subFormItemSelected(-1);

            // The toast appears as the editor is launched, before anything is saved.
            Boast.makeText(SubFormMultiListActivity.this, "New Item Created", Toast.LENGTH_SHORT).show();
        });
    }


    protected void onSaveInstanceState(Bundle savedInstanceState) {
        GlobalState gs = GlobalState.getInstance();
        if (gs.currentForm != null) {
            // Keeps the submission id of the current form in the state bundle, which is handed
            // back to onCreate when the activity is recreated.
            savedInstanceState.putString("currentFormInstanceId", (gs.currentForm).getSubmissionId());
        }

        super.onSaveInstanceState(savedInstanceState);
    }


    protected void onDestroy() {
        Utilities.hideKeyBoard(SubFormMultiListActivity.this);

        super.onDestroy();
    }


    /**
     * Runs for any request and result code after the editor returns; it checks state again because
     * the global form may have been cleared meanwhile.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (GlobalState.getInstance().currentForm == null || mField == null) {
            this.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            this.finish();

            return;
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    private void subFormItemSelected(int index) {
        // The global index is set before the null check, so it changes even if the activity then
        // finishes; -1 means a new entry, any other value is a position in the page list.
        GlobalState.getInstance().setCurrentSubformIndex(index);

        if (mField == null) {
            this.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            this.finish();

            return;
        }

        Bundle extras = new Bundle();
        extras.putString("fieldKey", mField.getFieldKey());
        extras.putInt("itemIndex", index);

        Intent intent = new Intent(SubFormMultiListActivity.this, SubFormActivity.class);
        intent.putExtras(extras);

        startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
    }


    /**
     * Static, holding only a weak reference to the activity, so a running save does not keep the
     * activity alive; context.get() may give null, which is passed straight to LibraryUtils. It
     * reads currentForm when it runs, not when it is created.
     */
    private static class saveFormInstanceTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;
        private final String fieldKey;

        saveFormInstanceTask(Context context, String fieldKey) {
            this.context = new WeakReference<>(context);
            this.fieldKey = fieldKey;
        }

        @Override
        protected void onPreExecute() {
            Utilities.logInfo(TAG, "SaveFormInstanceTask");
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            new LibraryUtils(context.get()).saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                    FormStatus.IN_PROGRESS);

            // Always returns true, so onPostExecute logs a save on every run.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Utilities.logInfo(TAG, "Form Instance Saved");
            }
        }
    }


    private String subformToJSonString(SubForm subform) {
        // Gson throws on NaN or infinite numbers by default; this option writes them out so
        // subforms holding such values can still be copied.
        Gson gson = new GsonBuilder()
                .serializeSpecialFloatingPointValues()
                .create();

        return gson.toJson(subform);
    }


    /**
     * The Up arrow closes this list and returns to the previous screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
