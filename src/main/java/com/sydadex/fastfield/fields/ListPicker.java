/*
 * Shows one form field as a label, a value line and a button, and lets the user choose one or
 * several entries from a list of DataSource items. The button's click handler chooses where the
 * choices come from: a remote screen, the field's own values, a stored global list or a lookup
 * list. It rebuilds and filters that list as needed, then starts a picker activity whose result
 * goes to the host activity. When a stored list is empty while online, one of two nested
 * AsyncTasks fetches it through GatekeeperApiClient and writes it with DBAdapter; their
 * onPostExecute then rebuilds the list and opens the picker. The shared state is the Field's data
 * source and value, mirrored in mDataSource and mValues, and the host must be an Activity that
 * implements FieldListener.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.ListPickerFilterActivity;
import com.sydadex.fastfield.ListPickerRemoteActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The two render overloads, clearValue and setEnabled are overrides of the three listener
 * interfaces, so the form can refresh, filter and enable this field from outside.
 */
public class ListPicker extends LinearLayout implements FieldRefreshFilterListener, FieldRuleListener, FieldRefreshListener {
    private Context mContext;
    private TextView mListValue;
    private TextView mName;
    private ImageButton mListPicker;
    private Field mField;
    /**
     * Value taken from a parent field to narrow the list. It is passed to both picker activities,
     * and when not null it marks the cached data of global and lookup lists as stale.
     */
    private String mFilterValue;
    private FieldListener mListener;
    /**
     * Only forwarded in the intent extras, so the picker activity can find this field's parent.
     */
    private String mParentFieldKey;
    /**
     * Choices currently offered, which may be a filtered and de-duplicated copy of the field's
     * full data source; the dialog pickers index into it by position.
     */
    private ArrayList<DataSource> mDataSource;
    /**
     * Current selection, read from the field's value in render and written back through setValue,
     * so the field and this view work on the same selection.
     */
    private ArrayList<DataSource> mValues;

    /**
     * Fields are assigned before initialize because it reads mField to pick the icon, and
     * initialize must run before render because render writes into the views it inflates.
     */
    public ListPicker(Context context, Field field, String filterValue, String parentFieldKey)
    {
        super(context);

        mContext = context;
        mField = field;
        mFilterValue = filterValue;
        mParentFieldKey = parentFieldKey;

        initialize();
        render(mField, mFilterValue);
    }

    /**
     * Only loads data when the incoming list is null or empty; otherwise it just keeps it. The
     * loading branch depends on the field type: global lists come from the library by list id,
     * lookup lists are built from the field, and plain lists reuse the field's own data source.
     * For example, a GLOBAL_LIST_PICKER with a non-blank filter key and filter value "A" gets the
     * stored list, which is then narrowed by filterList to the entries that match "A".
     */
    private void setupDataSource(ArrayList<DataSource> dataSource) {
        mDataSource = dataSource;
        if (mDataSource == null || mDataSource.size() == 0) {
            LibraryUtils libRef = new LibraryUtils(GlobalState.getInstance().applicationContext);
            if (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) {
                // The full unfiltered list is stored on the field before filtering, so later calls
                // can start from it again.
                mDataSource = libRef.getDataSources(mField.getListId());
                mField.setDataSource(mDataSource);
            } else if (mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                mDataSource = libRef.getLookupListDataSources(mField);
                mField.setDataSource(mDataSource);
            } else if (mField.getFieldType().equals(FieldType.LIST_PICKER)) {
                mDataSource = mField.getDataSource();
            }

            if (mDataSource != null && mDataSource.size() > 0) {
                // filter field to be a filtered subset of the global list
                if (!Utilities.stringIsBlank(mField.getFieldFilterKey())) {
                    mDataSource = LibraryUtils.filterList(mDataSource, mFilterValue);
                }
            } else if (!mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) && !mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("No Data for List");
                builder.setMessage("This List has no data associated with it. The most likely reason for this is that the list does not have values assigned. Please review the form definition to identify the problem.");
                // add a button
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing for now
                    }
                });
                // create and show the alert dialog
                builder.show();
            }

            // Remove duplicate entries from the loaded list
            if (mDataSource != null && mDataSource.size() > 1) {
                // Skipped for a single entry because it cannot contain duplicates; the
                // de-duplicated list is saved to the field so later getDataSource reads see it.
                mDataSource = Utilities.removeDataSourceDuplicates(mDataSource);
                mField.setDataSource(mDataSource);
            }
        }
    }

    /**
     * Called after a background load finishes, and does nothing if the field still has no data. A
     * View cannot receive activity results, so the choice returns to the host activity's
     * onActivityResult under FIELD_LISTPICKERFILTER_REQUEST_CODE.
     */
    private void displayList() {
        if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
            Bundle values = new Bundle();
            values.putString("fieldKey", mField.getFieldKey());
            values.putString("parentFieldKey", mParentFieldKey);
            values.putString("filterValue", mFilterValue);
            Intent intent = new Intent(mContext, ListPickerFilterActivity.class);
            intent.putExtras(values);
            ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE.intValue());
        }
    }

    /**
     * Inflates the layout into this view, binds its views and installs the button's click handler.
     * The context must be an Activity that implements FieldListener, because values are pushed to
     * that listener; any other context fails here with a ClassCastException naming the activity.
     */
    private void initialize()
    {
        LayoutInflater inflater = (LayoutInflater)(mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.field_list_picker, this);

        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FieldListener");
        }

        mName = findViewById(R.id.txt_list_picker_name);
        mListValue = findViewById(R.id.listValue);
        // Every picker inflates the same layout, so the value view gets a new unique id so that
        // several pickers on one form do not share an id.
        mListValue.setId(ViewCompat.generateViewId());
        mListValue.setFocusable(true);
        mListPicker = findViewById(R.id.listPicker);
        mListPicker.setFocusable(true);
        // The icon shows whether the field takes one choice or several.
        if (mField.getAllowMultiSelect()) {
            mListPicker.setImageResource(R.drawable.form_listmulti);
        }
        else {
            mListPicker.setImageResource(R.drawable.form_list);
        }
        mListPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

        mListPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only global and lookup lists are cleared; a plain list's data belongs to the
                // field definition and cannot be rebuilt, so it is kept.
                if (mFilterValue != null && !mField.getFieldType().equals(FieldType.LIST_PICKER)) {
                    // Any field value changes requires that we rebuild the filter list
                    mField.setDataSource(null);
                }
                // Remote lists are fetched by ListPickerRemoteActivity, which needs a network;
                // offline, only an alert is shown and nothing is opened.
                if (mField.isRemoteData()) {
                    if (Utilities.isNetworkAvailable()) {
                        Bundle values = new Bundle();
                        values.putString("fieldKey", mField.getFieldKey());
                        values.putString("parentFieldKey", mParentFieldKey);
                        values.putString("filterValue", mFilterValue);
                        Intent intent = new Intent(mContext, ListPickerRemoteActivity.class);
                        intent.putExtras(values);
                        ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE.intValue());
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Not Online");
                        builder.setMessage("To populate this list you cannot be in Offline Mode and must have network connectivity.");
                        // add a button
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing for now
                            }
                        });
                        // create and show the alert dialog
                        builder.show();
                    }
                } else {
                    // Global and lookup lists are rebuilt when they have no data or a filter value
                    // is set. For example, a lookup list with filter value "B" was cleared above,
                    // so setupDataSource reloads it and filters it by "B", and fixValues then
                    // drops earlier choices that are no longer in the narrowed list.
                    if ((mField.getDataSource() == null || mField.getDataSource().size() == 0 || !Utilities.stringIsBlank(mFilterValue)) &&
                            (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                        setupDataSource(mField.getDataSource());
                        fixValues();
                    } else {
                        // Plain lists, and global or lookup lists that already have data and no
                        // filter, reuse the field's data source as it stands.
                        if (mDataSource == null) {
                            mDataSource = mField.getDataSource();
                        }
                    }
                    // Fallback for any field that still has no data but has a list id: the stored
                    // list is read by id straight into the field.
                    if ((mField.getDataSource() == null || mField.getDataSource().size() == 0) && !Utilities.stringIsBlank(mField.getListId())) {
                        LibraryUtils libRef = new LibraryUtils(GlobalState.getInstance().applicationContext);
                        mField.setDataSource(libRef.getDataSources(mField.getListId()));
                    }
                    // The same request code is used as for remote lists, so the host activity
                    // handles both results in one place.
                    if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
                        Bundle values = new Bundle();
                        values.putString("fieldKey", mField.getFieldKey());
                        values.putString("parentFieldKey", mParentFieldKey);
                        values.putString("filterValue", mFilterValue);
                        Intent intent = new Intent(mContext, ListPickerFilterActivity.class);
                        intent.putExtras(values);
                        ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE.intValue());
                    }
                    else {
                        // Reloading is offered only when online, and only for global and lookup
                        // lists; a plain list cannot be fetched, and offline no fetch is possible,
                        // so those cases just show a message.
                        if (Utilities.isNetworkAvailable()) {
                            if (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("No Data for Global List");
                                builder.setMessage("This Global List, " + mField.getFieldName() + ", has no data associated with it. Do you want to attempt to reload the list data now?");
                                builder.setPositiveButton("LOAD", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            dialog.dismiss();
                                            // The list is read back from the database once the
                                            // background load has finished, in onPostExecute, so
                                            // this thread does not wait for it.
                                            LoadGlobalListByIdTask loadTask = new LoadGlobalListByIdTask(mContext) {
                                                @Override
                                                protected void onPostExecute(String error) {
                                                    super.onPostExecute(error);
                                                    // The field's data source is still empty here, so
                                                    // setupDataSource takes its loading branch. If the
                                                    // load failed, super shows the error and displayList
                                                    // finds no data and opens nothing.
                                                    setupDataSource(mField.getDataSource());
                                                    fixValues();
                                                    displayList();
                                                }
                                            };
                                            // Global lists are fetched by getListId, while the
                                            // lookup branch below uses getLookupListId.
                                            loadTask.execute(mField.getListId());
                                        }
                                        catch (Exception ex) {
                                            Utilities.logException(ex);
                                        }

                                    }
                                });

                                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // create and show the alert dialog
                                builder.show();
                            }
                            else if (mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("No Data for Lookup List");
                                builder.setMessage("This Lookup List, " + mField.getFieldName() + ", has no data associated with it. Do you want to attempt to reload the list data now?");
                                builder.setPositiveButton("LOAD", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            dialog.dismiss();
                                            LoadLookupByIdTask loadLTask = new LoadLookupByIdTask(mContext) {
                                                @Override
                                                protected void onPostExecute(String error) {
                                                    super.onPostExecute(error);
                                                    // Same steps as the global-list reload: rebuild from
                                                    // the newly stored data, trim the selection, then
                                                    // open the picker only if data was found.
                                                    setupDataSource(mField.getDataSource());
                                                    fixValues();
                                                    displayList();
                                                }
                                            };
                                            loadLTask.execute(mField.getLookupListId());
                                        }
                                        catch (Exception ex) {
                                            Utilities.logException(ex);
                                        }

                                    }
                                });

                                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // create and show the alert dialog
                                builder.show();
                            }
                            else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("No Data for List");
                                builder.setMessage("This List " + mField.getFieldName() + " has no data associated with it. This could be because of value filters or that the list does not have Global List data or values assigned. Please review the form definition to identify the problem.");
                                // add a button
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing for now
                                    }
                                });
                                // create and show the alert dialog
                                builder.show();
                            }
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("No Data for List");
                            builder.setMessage("This List " + mField.getFieldName() + " has no data associated with it. This could be because of value filters or that the list does not have Global List data or values assigned. Please review the form definition to identify the problem.");
                            // add a button
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing for now
                                }
                            });
                            // create and show the alert dialog
                            builder.show();
                        }
                    }
                }
            }
        });

    }

    /**
     * Runs only when a filter value is set, a selection exists and the rebuilt list is not empty;
     * otherwise the selection is kept unchanged. It keeps each selected item that equals an entry
     * in the current choices, in selection order. For example, selection [X, Y] against choices
     * [Y, Z] becomes [Y], which is also written to the field.
     */
    private void fixValues() {
        if (!Utilities.stringIsBlank(mFilterValue) && mValues != null && mValues.size() > 0) {
           if (mDataSource != null && mDataSource.size() > 0) {
               ArrayList<DataSource> fixedList = new ArrayList<DataSource>();
               for (DataSource value : mValues) {
                   for (DataSource filterValue : mDataSource) {
                       if (value.equals(filterValue)) {
                           fixedList.add(value);
                           break;
                       }
                   }
               }
               mValues = fixedList;
               mField.setValue(mValues);
            }
        }
    }

    /**
     * A null field keeps the current one, but the filter value is always replaced, even by null.
     * The field's value is cast to a list of DataSource to become the selection, and a null value
     * starts an empty one.
     */
    @Override
    public void render(Field field, String filterValue)
    {
        if (field != null) {
            mField = field;
        }
        mFilterValue = filterValue;

        if (mField != null)
        {
            if(mField.getValue() != null)
            {
                mValues = (ArrayList<DataSource>)mField.getValue();
            }
            else
            {
                mValues = new ArrayList<DataSource>();
            }

            String fieldName = mField.getFieldName();
            // An empty name leaves the label text as it was; required fields get the prefixed
            // label text.
            if (fieldName.length() > 0)
            {
                if (mField.getRequired()) {
                    mName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldName));
                }
                else {
                    mName.setText(fieldName);
                }
            }

            if (!Utilities.stringIsBlank(mField.getBgColor())) {
                this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
            }
            else {
                this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }

            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
                mListValue.setTextColor(Color.parseColor(mField.getFontColor()));
            }
            else {
                // With no font color only the label gets the default color here; the value text
                // color is chosen in setDisplayValue, since it depends on whether anything is
                // selected.
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        }

        setDisplayValue();

    }

    /**
     * Works like the other overload but keeps the current filter value and does not reset the
     * label text. A value that is not an ArrayList is treated as no selection.
     */
    @Override
    public void render(Field field)
    {
        if (field != null) {
            mField = field;
        }

        if (mField != null)
        {
            if(mField.getValue() != null && mField.getValue() instanceof ArrayList)
            {
                mValues = (ArrayList<DataSource>)mField.getValue();
            }
            else
            {
                mValues = new ArrayList<DataSource>();
            }


            if (!Utilities.stringIsBlank(mField.getBgColor())) {
                this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
            }
            else {
                this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }

            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
                mListValue.setTextColor(Color.parseColor(mField.getFontColor()));
            }
            else {
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }

            // The display is refreshed only when a field is present, since setDisplayValue reads
            // from mField.
            setDisplayValue();
        }
    }

    @Override // FieldRuleListener
    public void clearValue() {
    }

    /**
     * Disables only the picker button and the label; the value text is left as it is.
     */
    @Override // FieldRuleListener
    public void setEnabled(Boolean enabled) {
        mListPicker.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    /**
     * Single select shows the first selected entry's name; multi select shows the number selected,
     * so three choices display as "3". With nothing selected the placeholder text is shown. Black,
     * orange or gray is applied only when the field has no font color of its own.
     */
    private void setDisplayValue() {
        if (!mField.getAllowMultiSelect()) {
            // Single Select
            if (mValues != null && mValues.size() > 0) {
                DataSource selected = mValues.get(0);
                mListValue.setText(selected.getName());
                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mListValue.setTextColor(Color.BLACK);
                }
            } else {
                mListValue.setText(mField.getPlaceholderText());
                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mListValue.setTextColor(Color.GRAY);
                }
            }
        } else {
            // Multi Select
            if (mValues.size() > 0) {
                mListValue.setText(String.valueOf(mValues.size()));
                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mListValue.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
                }
            }
            else
            {
                mListValue.setText(mField.getPlaceholderText());
                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mListValue.setTextColor(Color.GRAY);
                }
            }
        }

        // The label is only ever hidden here; nothing in this method makes it visible again.
        if (mField.getLabelHidden()) {
            mName.setVisibility(GONE);
        }
    }

    /**
     * Returns the position of the first element equal to value, or -1 if it is absent or the list
     * is empty. For example, [A, B, C] with B gives 1. The single-choice dialog uses -1 to show no
     * item checked.
     */
    private Integer indexForListValue(ArrayList<DataSource> list, DataSource value)
    {
        if(list.size() > 0)
        {
            Integer index = 0;
            for (DataSource element : list)
            {
                if(element.equals(value))
                {
                    return index;
                }
                index++;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Compares with equals, so a matching entry counts even when it is a different object; an
     * empty list gives false.
     */
    public static boolean inList(ArrayList<DataSource> list, DataSource value)
    {
        if(list.size() > 0)
        {
            for (DataSource element : list)
            {
                if(element.equals(value))
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The field is updated before the listener is told. An empty selection is reported as null
     * rather than an empty list.
     */
    private void pushValues()
    {
        mField.setValue(mValues);
        if (mValues.size() > 0) {
            mListener.onValueChanged(mField.getFieldKey(), getValuesFromList(mValues));
        }
        else
        {
            mListener.onValueChanged(mField.getFieldKey(), null);
        }
    }

    /**
     * Returns the value strings in selection order; this is the form the listener receives.
     */
    public static ArrayList<String> getValuesFromList(ArrayList<DataSource> list)
    {
        ArrayList<String> values = new ArrayList<String>();

        for(DataSource value : list)
        {
            values.add(value.getValue());
        }
        return values;
    }

    /**
     * Null names become empty strings so every entry still gets its own row in the dialog and
     * positions stay aligned with mDataSource.
     */
    private static ArrayList<String> getNamesFromList(ArrayList<DataSource> list)
    {
        ArrayList<String> values = new ArrayList<String>();

        for(DataSource value : list)
        {
            values.add(value.getName() != null ? value.getName() : "");
        }
        return values;
    }

    /**
     * Rows are built from mDataSource in order, so a tapped index maps straight back to the same
     * DataSource entry. Rows use 14sp text and wrap onto several lines for long names.
     */
    private void showPickerSingle()
    {
        if (mDataSource != null) {
            ArrayList<String> items = getNamesFromList(mDataSource);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_singlechoice, items)
            {
                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {
                    final View view = super.getView(position, convertView, parent);
                    final TextView textView = view.findViewById(android.R.id.text1);
                    textView.setTextSize(14.0f);
                    textView.setSingleLine(false);
                    return view;
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mField.getFieldName());

            // The entry matching the first current selection is pre-checked, or none if nothing is
            // selected or it is not among the choices.
            builder.setSingleChoiceItems(adapter, mValues != null && mValues.size() > 0 ? indexForListValue(mDataSource, mValues.get(0)) : -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    // A tap replaces the whole selection with one entry, pushes it and closes the
                    // dialog.
                    mValues.clear();
                    DataSource selected = mDataSource.get(index);
                    mValues.add(selected);
                    setDisplayValue();
                    pushValues();
                    dialog.dismiss();
                }
            })
                    .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing for now
                        }
                    })
                    .setNegativeButton("Clear Selection", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Empties the selection and reports null to the listener.
                            mValues.clear();
                            setDisplayValue();
                            pushValues();
                        }
                    });

            AlertDialog dialog = builder.create();
            // Keeps focus on the rows rather than their child views, so row taps reach the list's
            // click handling.
            dialog.getListView().setItemsCanFocus(false);
            dialog.show();
        }
    }

    /**
     * Each tap changes the selection and is pushed at once; there is no separate apply step, and
     * DONE only closes the dialog.
     */
    private void showPickerMultiple()
    {
        ArrayList<String> items = getNamesFromList(mDataSource);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_multichoice, items)
        {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final CheckedTextView textView = ((CheckedTextView) super.getView(position, convertView, parent));
                textView.setTextSize(14.0f);
                textView.setSingleLine(false);
                // Check marks are recomputed from mValues each time a row is drawn, so reused row
                // views show the right state while scrolling.
                if(inList(mValues, mDataSource.get(position)))
                {
                    textView.setChecked(true);
                }
                else
                {
                    textView.setChecked(false);
                }
                return textView;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mField.getFieldName());

        // With no item listener the dialog shows the rows without any click handling of its own;
        // the list's own listener is set after create so a tap toggles the row without closing the
        // dialog.
        builder.setAdapter(adapter, null);

        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing for now
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getListView().setItemsCanFocus(false);
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                final CheckedTextView textView = ((CheckedTextView) v);
                if(textView.isChecked())
                {
                    DataSource selected = mDataSource.get(position);
                    // ArrayList.remove uses equals, so the first equal entry is removed even if it
                    // is a different object from the one shown.
                    mValues.remove(selected);
                    textView.setChecked(false);
                    setDisplayValue();
                    pushValues();
                }
                else
                {
                    DataSource selected = mDataSource.get(position);
                    mValues.add(selected);
                    textView.setChecked(true);
                    setDisplayValue();
                    pushValues();
                }
            }
        });

        dialog.show();
    }

    // Holds the context weakly so a running task does not keep the activity alive
    private static class LoadGlobalListByIdTask extends AsyncTask<String, String, String> {

        private final WeakReference<Context> context;
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        private ProgressDialog pDialog;

        LoadGlobalListByIdTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Link our Progress Dialogue
            pDialog = new ProgressDialog(context.get());
            pDialog.setMessage("Loading Global List...");
            pDialog.show();
        }

        /**
         * Fetches the list definition from the API, using the anonymous call when the app was
         * started through an anonymous dispatch. It then replaces the stored rows with those
         * loaded from the definition's file path. It returns null on success and an error message
         * otherwise.
         */
        @Override
        protected String doInBackground(String... stringArray) {

            String listID = stringArray[0], status = null;
            GlobalListData retrievedList;
            ArrayList<DataSource> values;
            DBAdapter db;

            try {
                if(GlobalState.getInstance().isAnonDispatchLaunch()) {
                    retrievedList = GatekeeperApiClient.getInstance().retrieveAnonymousGlobalListById( listID );
                } else {
                    retrievedList = GatekeeperApiClient.getInstance().retrieveGlobalListById( listID );
                }
                if(retrievedList != null) {
                    try {
                        db = new DBAdapter(context.get());
                        // The tables must exist before rows can be deleted or added; if they
                        // cannot be created, nothing is changed and only the error is returned.
                        if (db.createGlobalListTables()) {
                            // The old lookup record and values are removed before loading, so old
                            // rows do not mix with new ones. The lookup record is added back even
                            // when the list file is missing, which is reported as an error.
                            db.deleteGlobalListLookupRecord(listID);
                            db.deleteGlobalListValues(listID);
                            values = new LibraryUtils(context.get()).loadFile(retrievedList.getPath());
                            if (values != null) {
                                db.addGlobalListValues(listID, values);
                            } else {
                                status = "Global List file missing!  " + retrievedList.getListName() + "...";
                            }
                            db.addGlobalListLookupRecord(retrievedList);
                        }
                        else {
                            status = "Failed to find or create Global List Tables";
                        }
                    } catch (Exception e) {
                        // Database and file errors get a descriptive prefix and are logged, while
                        // errors from the API call are returned with only their own message.
                        status = "Failed to load Global List Tables : " + e.getMessage();
                        Utilities.logException(e);
                        Utilities.logError("StartActivity", "Error in loadGlobalLists " + e.getMessage());
                    }
                } else {
                    status = "Global list was not found. Please verify that it has not been deleted.";
                }
            } catch (GatekeeperException gke) {
                status = gke.getMessage();
            } catch(Exception e) {
                status = e.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String error) {
            // Dismissing first means the progress dialog is gone before any error dialog or, in
            // the click handler's subclass, before the picker opens.
            pDialog.dismiss();

            if(!Utilities.stringIsBlank(error)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
                builder.setTitle("Error Loading Global List");
                builder.setMessage("There was an error attempting to load the global list. " + error);
                // add a button
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing for now
                    }
                });
                // create and show the alert dialog
                builder.show();
            }
        }
    }

    /**
     * Same pattern for lookup lists: fetch the definition by id, drop the stored definition and
     * data table, then rebuild the table from the definition. There is no anonymous-launch branch
     * here.
     */
    private static class LoadLookupByIdTask extends AsyncTask<String, String, String> {

        private final WeakReference<Context> context;
        ProgressDialog pDialog;

        LoadLookupByIdTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context.get());
            pDialog.setMessage("Loading Lookup List...");
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... stringArray) {
            String status = null;
            String listID = stringArray[0];
            LookupData retrievedList;
            DBAdapter db;

            try {
                retrievedList = GatekeeperApiClient.getInstance().retrieveLookupListDefinitionById( listID );
                if(retrievedList == null) {
                    status = "Lookup list was not found. Please verify that it has not been deleted.";
                } else {
                    try {
                        db = new DBAdapter(context.get());
                        // The table must exist before the stale definition and data can be
                        // removed.
                        if (db.createLookupListTable()) {
                            db.deleteLookupListDefinition(listID);
                            db.deleteLookupListDataTable(listID);
                            try {
                                // Has its own catch, so a failed reload gives a clearer message
                                // and logs the list id and name, while a failure earlier in the
                                // database work is caught by the outer handler.
                                db.createAndLoadLookupDataTable(retrievedList);
                            } catch(Exception e) {
                                status = "Error in loading the Lookup List. Please verify that it has not been deleted on the server.";
                                Utilities.logException(e);
                                Utilities.logError("LoadLookupGlobalLists", "LoadLookupByIdTask - Error in loadLookupData. listId = " + retrievedList.getListId() + ", listName = " + retrievedList.getName() + ". Exception : " +  e.getMessage() );
                            }
                        }
                        else {
                            status = "Failed to find or create Lookup List Table";
                        }
                    } catch(Exception e) {
                        status = "Failed to load Lookup List Table : " + e.getMessage();
                        Utilities.logError("LoadLookupGlobalLists", "Error in loadLookupData task : " +  e.getMessage());
                    }

                }
            } catch (GatekeeperException gke) {
                status = gke.getMessage();
            } catch(Exception e) {
                status = e.getMessage();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String error) {
            // A blank or null result means success and shows nothing; otherwise the message is
            // added to the error dialog.
            pDialog.dismiss();

            if(!Utilities.stringIsBlank(error)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
                builder.setTitle("Error Loading Lookup List");
                builder.setMessage("There was an error attempting to load the lookup list. " + error );
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing for now
                            }
                        });
                // create and show the alert dialog
                builder.show();
            }
        }
    }
}
