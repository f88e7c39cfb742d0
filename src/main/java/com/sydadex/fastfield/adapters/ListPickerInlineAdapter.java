package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Cells of ListPickerInline's grid: a check box per item (multi-select) or a radio button
 * (single-select), checked when the item is among the selected values. Each cell is a
 * LinearLayout whose child 0 is that button.
 */
public class ListPickerInlineAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<DataSource> mItems;
    private final ArrayList<DataSource> mSelected;
    private final String mBgColor;
    private final String mFontColor;
    private final boolean mAllowMultiSelect;
    // true: cells start without text and ListPickerInline labels them after the first layout
    // (fixGridView, which also evens the row heights); false: each cell gets its item's name here
    private boolean mResetText = false;

    public ListPickerInlineAdapter(Context context, ArrayList<DataSource> items, ArrayList<DataSource> selected,
                                   String bgColor, String fontColor, boolean allowMultiSelect) {
        mInflater = LayoutInflater.from(context);
        mItems = items != null ? items : new ArrayList<>();
        mSelected = selected != null ? selected : new ArrayList<>();
        mBgColor = bgColor;
        mFontColor = fontColor;
        mAllowMultiSelect = allowMultiSelect;
    }

    /**
     * True when a value equal to the given one is in the list.
     */
    public static boolean inList(ArrayList<DataSource> list, DataSource value) {
        return list != null && ListPicker.inList(list, value);
    }

    public void setResetText(boolean resetText) {
        mResetText = resetText;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public DataSource getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = mInflater.inflate(mAllowMultiSelect ? R.layout.row_list_picker_inline_check
                    : R.layout.row_list_picker_inline_radio, parent, false);
        }

        CompoundButton button = (CompoundButton) ((ViewGroup) cell).getChildAt(0);
        DataSource item = mItems.get(position);
        button.setText(mResetText ? "" : item.getName());
        button.setChecked(inList(mSelected, item));

        if (!Utilities.stringIsBlank(mBgColor))
            button.setBackgroundColor(Color.parseColor(mBgColor));
        else
            button.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        if (!Utilities.stringIsBlank(mFontColor))
            button.setTextColor(Color.parseColor(mFontColor));
        else
            button.setTextColor(Color.parseColor(Utilities.defaultFontColor()));

        return cell;
    }
}
