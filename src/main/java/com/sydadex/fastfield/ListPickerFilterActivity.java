/*
 * Shows one form field's list data source as a searchable single-choice or multi-choice list,
 * records the picked items on the field, and returns them to the caller through the result intent.
 * onCreate uses the intent extras to find the field on the form held in GlobalState. It narrows
 * the field's data source with the passed filter value and binds a ListPickerAdapter to it. Each
 * keystroke in the search box re-runs the adapter's filter, and row clicks edit mValues.
 * saveSelectedValues copies mValues onto the field and the intent, and is called on a
 * single-choice click, on clear, on pause and before finishing. Three lists are shared: mValues
 * (the selection), mDataSource (the narrowed full list) and the adapter's listObjs (the rows now
 * shown).
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ListPickerFilterActivity extends AppCompatActivity {

    /**
     * Tag passed to every Utilities logging call in this activity.
     */
    private static final String TAG = "ListPickerFilterActivit";
    private Field mField;
    private ListView listView;
    /**
     * Working selection, edited by row clicks and the clear action and written to the field by
     * saveSelectedValues.
     */
    private ArrayList<DataSource> mValues;
    /**
     * Set by any selection change; onPause and cleanupAndFinish save only when it is true.
     */
    private Boolean mValuesChanged = false;
    /**
     * The field's data source after optional narrowing by mFilterValue. Every search starts again
     * from this list, so searches never narrow each other.
     */
    private ArrayList<DataSource> mDataSource;
    private ArrayAdapter<?> mAdapter;
    private String mFieldKey;
    /**
     * Comes from the intent extras; it narrows the list only when the field has a field filter
     * key.
     */
    private String mFilterValue;
    //----------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_picker_filter);

        // With no current form, the helper handles the missing state and may finish the activity,
        // so we return rather than read from a null form.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (this.isFinishing()) {
                return;
            }
        }

        String parentFieldKey = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            parentFieldKey = extras.getString("parentFieldKey");
            mFilterValue = extras.getString("filterValue");
        }

        if (mFieldKey != null) {
            // A parent key means the field lives inside a subform and must be found through that
            // parent.
            if (parentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
            }
            else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }

        // If no field was found, nothing is bound and the screen shows only the empty layout.
        if (mField != null) {
            ActionBar actionBar = this.getSupportActionBar();

            if (actionBar != null) {
                //Show back button in action bar.
                actionBar.setDisplayHomeAsUpEnabled(true);

                //Set title.
                actionBar.setTitle(mField.getFieldName());
            }

            listView = findViewById(R.id.list_view);

            EditText myFilter = findViewById(R.id.inputSearch);
            myFilter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // mAdapter stays null when the data source was empty or setup threw, so typing
                    // does nothing then.
                    if (mAdapter != null) {
                        mAdapter.getFilter().filter(s);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            //Retrieve the field's existing values.
            if (mField.getValue() != null) {
                // Assumes the field keeps its selection as an ArrayList of DataSource items.
                mValues = (ArrayList<DataSource>)mField.getValue();
            }
            else {
                mValues = new ArrayList<>();
            }

            try {
                //Load the datasource
                setupDataSource(mField.getDataSource());

                // Tests the field's own data source rather than mDataSource, so a filter value
                // that matches nothing still builds an adapter, over an empty list.
                if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
                    if (!mField.getAllowMultiSelect()) {
                        mAdapter = new ListPickerAdapter(this, android.R.layout.select_dialog_singlechoice, mDataSource);
                        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Position indexes the adapter's current filtered rows, not
                                // mDataSource, so the item must be read through the adapter.
                                ListPickerAdapter adapter = (ListPickerAdapter) listView.getAdapter();
                                ArrayList<DataSource> listObjs = adapter.getListObjs();
                                // Unchecks every visible row first, so only the clicked row is
                                // left checked.
                                for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                                    listView.setItemChecked(i, false);
                                }

                                listView.setItemChecked(position, true);

                                // Single choice replaces the whole selection with the clicked
                                // item.
                                mValues.clear();
                                if (listObjs != null) {
                                    mValues.add(listObjs.get(position));
                                }

                                mValuesChanged = true;
                                saveSelectedValues();
                                // A single-choice pick saves and closes at once, returning the
                                // launching intent with the selection extra attached.
                                setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, getIntent());
                                finish();
                            }
                        });
                        listView.setAdapter(mAdapter);
                    } else {
                        mAdapter = new ListPickerAdapter(this, android.R.layout.select_dialog_multichoice, mDataSource);
                        // Keeps row children from taking focus, so taps reach the item click
                        // listener.
                        listView.setItemsCanFocus(false);
                        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                //Get clicked control.
                                CheckedTextView selectedItem = (CheckedTextView) view;

                                //Get the item data represented by this position.
                                ListPickerAdapter adapter = (ListPickerAdapter) listView.getAdapter();
                                ArrayList<DataSource> listObjs = adapter.getListObjs();
                                DataSource obj = listObjs.get(position);

                                if (selectedItem != null) {
                                    // Toggles membership using equals. With mValues [A, B],
                                    // clicking B finds index 1 and leaves [A]; clicking C finds -1
                                    // and gives [A, C].
                                    int index = findIndex(mValues, obj);
                                    if (index < 0) {
                                        mValues.add(obj);
                                        selectedItem.setChecked(true);
                                    } else {
                                        mValues.remove(index);
                                        selectedItem.setChecked(false);
                                    }

                                    mValuesChanged = true;
                                }
                            }
                        });
                        listView.setAdapter(mAdapter);
                    }
                }
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, "onCreate() " + ex.getMessage());
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------

    //Custom list picker adapter.
    public class ListPickerAdapter extends ArrayAdapter<DataSource> implements android.widget.Filterable {

        /**
         * Rows currently displayed. It starts as the list passed in and is replaced by each filter
         * result. getCount, getItem and getView all read it, not ArrayAdapter's own list.
         */
        private ArrayList<DataSource> listObjs;

        public ArrayList<DataSource> getListObjs() {
            return listObjs;
        }
        public void setListObjs(ArrayList<DataSource> listObjs) {
            this.listObjs = listObjs;
        }

        public ListPickerAdapter(Context context, int textViewResourceId, List<DataSource> listObjs) {
            super(context, textViewResourceId, listObjs);
            this.listObjs = (ArrayList<DataSource>)listObjs;
        }

        /**
         * Overridden so the row count follows the filtered list.
         */
        public int getCount() {
            //Return the size of the list.
            if(listObjs != null) {
                return listObjs.size();
            }
            else {
                return 0;
            }
        }

        public DataSource getItem(int position) {
            return listObjs.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            //Get a View that displays the data at the specified position in the data set.
            View v = super.getView(position, convertView, parent);

            // Guards against a position beyond a list that has just shrunk after filtering.
            if (listObjs != null && listObjs.size() > 0 && position < listObjs.size()) {
                TextView tv = v.findViewById(android.R.id.text1);
                tv.setTextSize(14);
                tv.setSingleLine(false);

                DataSource obj = listObjs.get(position);
                tv.setText(obj.getName());

                // Fills null number and filter values with defaults on the shared DataSource
                // objects, changing them in place as each row is drawn.
                if (obj.getNumberValue() == null) {
                    obj.setNumberValue(0.0);
                }
                if (obj.getFilterValue() == null) {
                    obj.setFilterValue("");
                }

                // Check state is set again from mValues each time a row is bound, so recycled rows
                // and rows that moved after filtering show the real selection.
                if (ListPicker.inList(mValues, obj)) {
                    listView.setItemChecked(position, true);
                }
                else {
                    listView.setItemChecked(position, false);
                }
            }

            return v;
        }

        @Override
        public Filter getFilter() {
            return myFilter;
        }

        /**
         * Android's Filter calls performFiltering on a worker thread and publishResults on the UI
         * thread.
         */
        Filter myFilter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                ArrayList<DataSource> tempList=new ArrayList<DataSource>();

                // Case-insensitive substring match: "ap" keeps "Apple" and "Grape" but not "Pear".
                // Items that throw while being matched are skipped.
                if(constraint != null && constraint.length() > 0) {
                    if (mDataSource != null) {
                        for(DataSource item : mDataSource ) {
                            try {
                                if(item != null) {
                                    if (item.getName() != null) {
                                        if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                            tempList.add(item);
                                        }
                                    }
                                }
                            }
                            catch(Exception ignore) {}
                        }
                    }

                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                }
                else {
                    // An empty search restores the full narrowed list.
                    filterResults.values = mDataSource;
                    filterResults.count = mDataSource.size();
                }

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Swaps in the new rows. A zero count invalidates the list instead of just
                // refreshing it.
                listObjs = (ArrayList<DataSource>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    //----------------------------------------------------------------------------------------------------------------

    @Override
    protected void onSaveInstanceState (Bundle outState) {

        GlobalState globalState = GlobalState.getInstance();
        if(globalState.currentForm != null) {
            // Saves the current form's submission id in the state bundle; onCreate hands that
            // bundle to LibraryUtils.handleActivityNullFormState when the form is gone.
            outState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }

        super.onSaveInstanceState( outState );
    }

    //----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {

        Utilities.logInfo(TAG, "onPause");
        super.onPause();
        // Saves on pause only after a change, so an untouched picker leaves the field as it was.
        if (mValuesChanged) {
            saveSelectedValues();
        }
    }

    //Set the new values for the field.
    private void saveSelectedValues() {

        // Both branches set the field to mValues. Only a non-empty selection also puts the value
        // strings on the intent, so clearing adds no extra.
        if (mValues.size() > 0) {
            ArrayList<String> fieldValueStringArray = ListPicker.getValuesFromList(mValues);
            getIntent().putStringArrayListExtra("fieldValueStringArray", fieldValueStringArray);
            mField.setValue(mValues);
        }
        else {
            mField.setValue(mValues);
        }
    }

    //----------------------------------------------------------------------------------------------------------------

    private void setupDataSource(ArrayList<DataSource> listDataSource) {

        try {
            // Narrowing with LibraryUtils.filterList runs only when the field defines a filter
            // key.
            if (listDataSource != null && listDataSource.size() > 0) {
                mDataSource = listDataSource;
                if (listDataSource.size() > 0) {
                    if (!Utilities.stringIsBlank(mField.getFieldFilterKey())) {
                        mDataSource = LibraryUtils.filterList(mDataSource, mFilterValue);
                    }
                }
            }
            else {
                // An empty or missing data source shows a warning. OK just closes the dialog and
                // the activity stays open with no adapter.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("No Data for List");
                dialog.setMessage("This List has no data associated with it. The most likely reason for this is that the list does "+
                        "not have Global List data or values assigned. Please review the form definition to identify the problem.");
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                dialog.show();
            }
        }
        catch(Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "setupDataSource() : Exception loading list datasource " + ex.getMessage());
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (mField != null) {
            if (mField.getDataSource() != null) {
                // Only for global and lookup list pickers, the field's data source is dropped when
                // the system reports low memory.
                if ((mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) || (mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                    LibraryUtils libraryUtils = new LibraryUtils(this);
                    // If at/below threshold, empty datasource to help reduce memory usage.
                    if (libraryUtils.getAvailableMemory().lowMemory) {
                        mField.setDataSource(null);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------

    public int findIndex(ArrayList<DataSource> collection, DataSource dataSource) {
        boolean found = false;
        int i = 0;
        for (DataSource ds : collection) {
            if (ds.equals(dataSource)) {
                found = true;
                break;
            }
            i++;
        }
        return found ? i : -1;
    }

    //----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //Respond to the action bar's Up/Home button.
        if (id == android.R.id.home) {
            cleanupAndFinish();
            return true;
        }

        //Respond to the actions bar's clear button.
        else if (id == R.id.action_clear) {
            // Clear empties the selection, saves that empty list to the field, and closes with the
            // result.
            if (mValues != null) {
                mValues.clear();
            }
            else {
                Utilities.logInfo(TAG, "mValues unexpectedly null in onOptionsItemSelected. Ignoring Clear call.");
                return super.onOptionsItemSelected(item);
            }
            mValuesChanged = true;
            saveSelectedValues();
            cleanupAndFinish();
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Overridden so that back also saves and sets the result before finishing.
        cleanupAndFinish();
    }

    //----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflates the menu that holds the clear action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.listpicker_filter_view, menu);
        return true;
    }

    //----------------------------------------------------------------------------------------------------------------
    private void cleanupAndFinish() {
        // The selection goes on the result intent before finish sends it; onPause is too late
        if (mValuesChanged) saveSelectedValues();
        // The result is the launching intent itself, which carries the value-string extra that
        // saveSelectedValues added.
        setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, getIntent());
        finish();
    }

    //----------------------------------------------------------------------------------------------------------------

}
