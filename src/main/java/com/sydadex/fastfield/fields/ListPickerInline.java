/*
 * Shows a field's choices as an inline grid of check boxes when multi-select is allowed, or radio
 * buttons otherwise, and keeps the field's value as the list of chosen DataSource items. The
 * constructor runs initialize, which inflates the layout, requires the hosting Activity to
 * implement FieldListener and resolves the choices through loadDataSources and setupDataSource.
 * When there is something to show, it also builds the grid, adapter, click handler and layout
 * listener; the constructor then calls render(field, filter). render re-reads the value,
 * re-resolves and filters the choices, drops selections missing from the filtered list, rebuilds
 * the adapter and applies label and colours. Taps update mValues, pushValues writes them to the
 * field and reports them, and after layout fixGridView sets cell labels and evens out row heights.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.adapters.ListPickerInlineAdapter;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.ExtendedGridView;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class ListPickerInline extends LinearLayout
        implements FieldRefreshFilterListener, FieldRuleListener, FieldRefreshListener {

    /**
     * The field being shown; render replaces it only when given a non-null field, and
     * setupDataSource, fixValues and pushValues write its data source or value back.
     */
    private Field mField;
    /**
     * Choices currently shown, in grid order; positions in the click handler and fixGridView index
     * into it, and it may hold the result of LibraryUtils.filterList rather than the field's own
     * list.
     */
    private ArrayList<DataSource> mDataSource;
    /**
     * Stays 0 when no grid is built; otherwise it is the field's tablet or phone column count,
     * chosen by two-pane mode.
     */
    private int mNumberOfColumns = 0;
    private TextView mName;
    private ExtendedGridView mGridView;
    private ListPickerInlineAdapter mAdapter;
    /**
     * Selected items; when the field already has a value this is that same list object, so clicks
     * change the field's value in place before pushValues runs, while fixValues may swap in a new
     * list.
     */
    private ArrayList<DataSource> mValues;
    /**
     * Row count from calcRows, used when evening out cell heights.
     */
    private int mRows = 0;
    private FieldListener mListener;
    /**
     * Set once fixGridView has labelled at least one laid-out cell; the next layout pass then
     * unregisters the layout listener.
     */
    private boolean fixed = false;
    private String mFilterValue;
    /**
     * Cleared by the constructor's call to render(field, filter).
     */
    private boolean init = true;

    private Context mContext;

    public ListPickerInline(Context context, Field field, String filterValue) {
        super(context);
        mContext = context;
        mField = field;
        mFilterValue = filterValue;
        initialize();
        render(mField, mFilterValue);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_list_picker_inline, this);
        mName = findViewById(R.id.txt_list_picker_inline_name);

        // The context must be an Activity that also implements FieldListener, since pushValues
        // reports every change through it; a non-Activity context already fails at this cast,
        // before the try.
        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FieldListener");
        }

        if (mField.getValue() != null) {
            // Unchecked cast: a non-null field value must be an ArrayList of DataSource.
            mValues = (ArrayList<DataSource>) mField.getValue();
        } else {
            mValues = new ArrayList<>();
        }

        // Must run before the check below, because it is what sets mDataSource.
        loadDataSources();

        // The grid, adapter and listeners are set up when a non-empty source exists or a filter
        // key may fill it later. Otherwise mGridView stays null.
        if (mDataSource != null && (mDataSource.size() > 0 || !Utilities.stringIsBlank(mField.getFieldFilterKey()))) {
            mGridView = findViewById(R.id.gridListPicker);

            if (GlobalState.getInstance().isTwoPane()) {
                mNumberOfColumns = mField.getColumnsForTablets();
            } else {
                mNumberOfColumns = mField.getColumnsForPhones();
            }

            // The column count must be non-zero here, since calcRows divides by it.
            mGridView.setNumColumns(mNumberOfColumns);
            mRows = calcRows(mDataSource, mNumberOfColumns);

            mAdapter = new ListPickerInlineAdapter(mContext,
                    mDataSource, mValues,
                    mField.getBgColor(),
                    mField.getFontColor(), mField.getAllowMultiSelect());

            mGridView.setAdapter(mAdapter);

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    // Tapping toggles the box and keeps mValues in step: a newly checked item is
                    // added only if not already present, and an unchecked one is removed at the
                    // index indexForListValue finds.
                    if (mField.getAllowMultiSelect()) {
                        CheckBox ckBox = v.findViewById(R.id.checkboxListpicker);
                        boolean isChecked = ckBox.isChecked();
                        ckBox.setChecked(!isChecked);
                        if (ckBox.isChecked()) {
                            if (!ListPickerInlineAdapter.inList(mValues,
                                    mDataSource.get(position))) {
                                mValues.add(mDataSource.get(position));
                            }
                        } else if (ListPickerInlineAdapter.inList(mValues,
                                mDataSource.get(position))) {
                            mValues.remove(indexForListValue(mValues,
                                    mDataSource.get(position)));
                        }
                    } else {
                        // single-select
                        RadioButton radioButton = v.findViewById(R.id.radioListpicker);
                        // The tapped state is read before every attached radio is cleared, so
                        // tapping the selected item deselects it and empties mValues, while
                        // tapping another item leaves only that one selected.
                        boolean isChecked = radioButton.isChecked();
                        for (int i = 0; i < mGridView.getChildCount(); i++) {
                            View child = mGridView.getChildAt(i);
                            RadioButton btn = child.findViewById(R.id.radioListpicker);
                            btn.setChecked(false);
                        }
                        if (!isChecked) {
                            radioButton.setChecked(true);
                            mValues.clear();
                            mValues.add(mDataSource.get(position));
                        } else {
                            mValues.clear();
                        }
                    }
                    // Runs after either branch, so every tap writes the field value and notifies
                    // the listener.
                    pushValues();
                }
            });

            ViewTreeObserver observer = mGridView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener fires on every layout pass; once an earlier pass has set fixed,
                    // this pass unregisters it but still calls fixGridView one last time.
                    if (fixed) {
                        ViewTreeObserver observerComplete = mGridView.getViewTreeObserver();
                        observerComplete.removeOnGlobalLayoutListener(this);
                    }
                    if (mDataSource != null && mDataSource.size() > 0) {
                        fixGridView();
                    }
                }
            });
        }
    }

    private void fixGridView() {
        // Loops up to the adapter count but reads attached children with getChildAt, which gives
        // null past the last attached child, and those are skipped; each found cell's first child
        // gets the name of the DataSource at that index.
        for (int i = 0; i < mGridView.getCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) mGridView.getChildAt(i);

            if (linearLayout != null) {
                if (linearLayout.getChildAt(0) != null) {
                    View viewChild = linearLayout.getChildAt(0);
                    // The cast depends on the mode: multi-select cells hold a CheckBox first,
                    // single-select cells a RadioButton.
                    if (mField.getAllowMultiSelect()) {
                        CheckBox checkBox = (CheckBox) viewChild;
                        checkBox.setText(mDataSource.get(i).getName());
                        fixed = true;
                    } else {
                        RadioButton rb = (RadioButton) viewChild;
                        rb.setText(mDataSource.get(i).getName());
                        fixed = true;
                    }
                }
            }
        }

        if (mGridView.getChildCount() > 0) {
            determineCellHeight(mGridView, mNumberOfColumns, mRows);
        }
    }

    /**
     * Keeps the given source unless it is null or empty, then fills it by field type: global
     * pickers load by list id and lookup pickers through getLookupListDataSources, both storing
     * the result on the field, while plain list pickers fall back to the field's own source.
     */
    private void setupDataSource(ArrayList<DataSource> source) {
        mDataSource = source;
        if (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) &&
                (mDataSource == null || mDataSource.size() == 0)) {
            LibraryUtils utils = new LibraryUtils(
                    GlobalState.getInstance().applicationContext);
            mDataSource = utils.getDataSources(mField.getListId());
            mField.setDataSource(mDataSource);
        } else {
            if (mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER) &&
                    (mDataSource == null || mDataSource.size() == 0)) {
                LibraryUtils utils = new LibraryUtils(GlobalState.getInstance().applicationContext);
                mDataSource = utils.getLookupListDataSources(mField);
                mField.setDataSource(mDataSource);
            } else {
                if (mField.getFieldType().equals(FieldType.LIST_PICKER) &&
                        (mDataSource == null || mDataSource.size() == 0)) {
                    mDataSource = mField.getDataSource();
                }
            }
        }

        // The filtered result is assigned only to mDataSource and is never passed to
        // mField.setDataSource.
        if (mDataSource != null && mDataSource.size() > 0 && !Utilities.stringIsBlank(mField.getFieldFilterKey())) {
            mDataSource = LibraryUtils.filterList(mDataSource, mFilterValue);
        }
    }

    /**
     * Global and lookup fields re-resolve their source when the field has none or a filter value
     * is set. Other fields use the field's source as is. A field that is still without a source
     * afterwards gets one loaded by list id, which then becomes mDataSource too.
     */
    private void loadDataSources() {
        if ((mField.getDataSource() == null ||
                mField.getDataSource().size() == 0 || !Utilities.stringIsBlank(mFilterValue))
                && (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
                mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))
        ) {
            setupDataSource(mField.getDataSource());

            // check values
            fixValues();
        } else {
            // loadDataSources runs only from initialize, while mDataSource is still null, so this
            // branch takes the field's source unfiltered.
            if (mDataSource == null) {
                mDataSource = mField.getDataSource();
            }
        }

        if (mField.getDataSource() == null ||
                mField.getDataSource().size() == 0) {
            LibraryUtils utils = new LibraryUtils(GlobalState.getInstance().applicationContext);
            mField.setDataSource(utils.getDataSources(mField.getListId()));
            setupDataSource(mField.getDataSource());
        }
    }

    /**
     * Runs only with a non-blank filter value and non-empty values and choices; keeps each
     * selected item equal to some choice, in its original order, and stores the result as the
     * field value. Example: values [A, C] with filtered choices [A, B] become [A].
     */
    private void fixValues() {
        if (!Utilities.stringIsBlank(mFilterValue) && mValues != null && mValues.size() > 0 && mDataSource != null && mDataSource.size() > 0) {
            ArrayList<DataSource> cleanValues = new ArrayList<>();
            for (DataSource value : mValues) {
                for (DataSource ds : mDataSource) {
                    if (value.equals(ds)) {
                        cleanValues.add(value);
                        break;
                    }
                }
            }

            mValues = cleanValues;
            mField.setValue(mValues);
        }
    }

    @Override
    public void render(Field field, String filter) {
        if (field != null) {
            mField = field;
        }

        mFilterValue = filter;

        if (mField != null) {
            if (mField.getValue() != null) {
                mValues = (ArrayList<DataSource>) mField.getValue();
            } else {
                mValues = new ArrayList<>();
            }

            // Choices are re-resolved when the field has a value, is a plain list picker or has a
            // filter key; otherwise mDataSource stays as loaded earlier.
            if (mField.getValue() != null || mField.getFieldType().equals(FieldType.LIST_PICKER) || !Utilities.stringIsBlank(mField.getFieldFilterKey())) {
                setupDataSource(mField.getDataSource());

                // check values
                fixValues();
            }

            // The first call comes from the constructor, right after initialize built the adapter;
            // the source and values were just replaced above, so this call, like later ones,
            // rebuilds the adapter for them, wherever a grid was built.
            init = false;
            if (mGridView != null) {
                // Recomputed because filtering can change how many choices there are: 7 choices
                // over 3 columns give 3 rows, 4 choices give 2.
                mRows = calcRows(mDataSource, mNumberOfColumns);
                mAdapter = new ListPickerInlineAdapter(mContext,
                        mDataSource, mValues,
                        mField.getBgColor(),
                        mField.getFontColor(), mField.getAllowMultiSelect());

                mGridView.invalidateViews();
                mAdapter.setResetText(false);
                mGridView.setAdapter(mAdapter);
            }

            String fieldName = mField.getFieldName();
            // An empty field name leaves the label text as inflated.
            if (fieldName.length() > 0) {
                if (mField.getRequired()) {
                    mName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldName));
                } else {
                    mName.setText(fieldName);
                }
            }

            // background color
            if (!Utilities.stringIsBlank(mField.getBgColor())) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
                // a non-blank bgColor must be a valid colour string.
                this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
            } else {
                this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }

            // font color
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }

            // Cells are recoloured only when something is selected; with no selection they keep
            // the colours from the adapter.
            if (mValues.size() > 0) {
                fixGridViewColors();
            }

            // The label is only ever hidden here, never made visible again.
            if (mField.getLabelHidden()) {
                mName.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void render(Field field) {
        if (field != null) {
            mField = field;
        }

        if (mField != null) {
            if (mField.getValue() != null) {
                mValues = (ArrayList<DataSource>) mField.getValue();
            } else {
                mValues = new ArrayList<>();
            }

            if (mValues.size() != 0 || mField.getFieldType().equals(FieldType.LIST_PICKER)) {
                setupDataSource(mField.getDataSource());

                // check values
                fixValues();
            }

            // The constructor's render(field, filter) already cleared init, so after construction
            // this branch is skipped and the adapter is rebuilt whenever a grid exists.
            if (init) {
                init = false;
            } else if (mGridView != null) {
                mAdapter = new ListPickerInlineAdapter(mContext,
                        mDataSource, mValues,
                        mField.getBgColor(),
                        mField.getFontColor(), mField.getAllowMultiSelect());

                mGridView.invalidateViews();
                mAdapter.setResetText(false);
                mGridView.setAdapter(mAdapter);
            }

            // background color
            if (!Utilities.stringIsBlank(mField.getBgColor())) {
                this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
            } else {
                this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }

            // font color
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }

            fixGridViewColors();
        }

        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }
    }

    /**
     * An empty selection reaches the listener as null rather than an empty list, while the field
     * itself keeps the empty list.
     */
    private void pushValues() {
        mField.setValue(mValues);
        if (mValues.size() > 0) {
            mListener.onValueChanged(mField.getFieldKey(), mValues);
        } else {
            mListener.onValueChanged(mField.getFieldKey(), null);
        }
    }

    /**
     * Linear search by equals, returning the position of the first match, or -1 when the list is
     * empty or has no match.
     */
    private static int indexForListValue(ArrayList<DataSource> values, DataSource source) {
        int index = 0;
        if (values.size() > 0) {
            for (DataSource value : values) {
                if (value.equals(source)) {
                    return index;
                } else {
                    index++;
                }
            }
        }

        return -1;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void clearValue() {
    }

    @Override
    public void setEnabled(Boolean enable) {
        // Without a built grid there is nothing to enable, and the label is never touched.
        if (mGridView != null) {
            mGridView.setEnabled(enable);
        }
    }

    /**
     * Ceiling division: 7 choices over 3 columns give 7 / 3 = 2 with remainder 1, so 3 rows; zero
     * columns would throw ArithmeticException.
     */
    private static int calcRows(ArrayList<DataSource> dataSource, int columns) {
        int rows = dataSource.size() / columns;
        if (dataSource.size() % columns != 0) rows++;
        return rows;
    }

    private static int determineCellHeight(ExtendedGridView gridView, int columns, int rows) {
        // Sets cell height to match highest in its row; returns the sum of the row heights
        int height = 0;
        int currentRow = 0;

        if (gridView != null && gridView.getCount() > 0) {
            int maxInRows[] = new int[rows];
            for (int cell = 0; cell < gridView.getCount(); cell++) {
                // The row advances each time the cell index reaches a multiple of the column
                // count: with 2 columns, cells 0 and 1 are row 0 and cells 2 and 3 are row 1.
                if (cell != 0 && (cell % columns) == 0) {
                    currentRow++;
                    maxInRows[currentRow] = 0;
                }
                LinearLayout linearLayout = (LinearLayout) gridView.getChildAt(cell);
                if (linearLayout != null) {
                    View viewChild = linearLayout.getChildAt(0);
                    if (maxInRows[currentRow] < viewChild.getHeight()) {
                        maxInRows[currentRow] = viewChild.getHeight();
                    }
                }
            }

            for (int cell = 0; cell < gridView.getCount(); cell++) {
                LinearLayout linearLayout = (LinearLayout) gridView.getChildAt(cell);
                if (linearLayout != null) {
                    View itemView = linearLayout.getChildAt(0);
                    // Example: 2 columns with first-child heights 40, 60 and 30 give row maxima 60
                    // and 30, so cells 0 and 1 get 60, cell 2 gets 30, and 90 is returned, though
                    // fixGridView ignores the result.
                    itemView.getLayoutParams().height = maxInRows[cell / columns];
                }
            }

            for (int row = 0; row < rows; row++) {
                height += maxInRows[row];
            }
        }

        return height;
    }

    /**
     * Applies the field's background and font colours, or the defaults, to each laid-out cell of
     * the grid, if one was built.
     */
    private void fixGridViewColors() {
        for (int i = 0; mGridView != null && i < mGridView.getCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) mGridView.getChildAt(i);

            if (linearLayout != null) {
                if (linearLayout.getChildAt(0) != null) {
                    View viewChild = linearLayout.getChildAt(0);
                    // The cast relies on each cell's first child matching the multi-select
                    // setting.
                    if (mField.getAllowMultiSelect()) {
                        CheckBox checkBox = (CheckBox) viewChild;

                        if (!Utilities.stringIsBlank(mField.getBgColor())) {
                            checkBox.setBackgroundColor(Color.parseColor(mField.getBgColor()));
                        } else {
                            checkBox.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
                        }
                        if (!Utilities.stringIsBlank(mField.getFontColor())) {
                            checkBox.setTextColor(Color.parseColor(mField.getFontColor()));
                        } else {
                            checkBox.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                        }
                    } else {
                        RadioButton rb = (RadioButton) viewChild;
                        if (!Utilities.stringIsBlank(mField.getBgColor())) {
                            rb.setBackgroundColor(Color.parseColor(mField.getBgColor()));
                        } else {
                            rb.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
                        }
                        if (!Utilities.stringIsBlank(mField.getFontColor())) {
                            rb.setTextColor(Color.parseColor(mField.getFontColor()));
                        } else {
                            rb.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                        }
                    }
                }
            }
        }
    }

    public void setFocus() {
    }
}
