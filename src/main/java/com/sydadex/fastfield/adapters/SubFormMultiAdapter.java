/*
 * Builds one row per item of a subform field, using the caller's layout, which must contain
 * txtSubFormMultiName and txtSubFormMultiDisplayMask. The title is the field's name (or "Item"
 * when that is blank) followed by the 1-based position. The second line is the item's rendered
 * display mask, hidden when it is empty or when the item slot is null. The data list is the same
 * one handed to ArrayAdapter, so add or remove calls through the adapter show up here.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Rows of SubFormMultiListActivity: one per item (page) of a subform field, titled with its
 * number and showing the subform's display mask filled from the item's values.
 */
public class SubFormMultiAdapter extends ArrayAdapter<SubForm> {

    private final Context mContext;
    private final int mLayoutResourceId;
    private final ArrayList<SubForm> mData;
    private final Field mField;

    public SubFormMultiAdapter(Context context, int resource, ArrayList<SubForm> data, Field field) {
        super(context, resource, data);
        this.mContext = context;
        this.mLayoutResourceId = resource;
        this.mData = data;
        this.mField = field;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);
            holder = new RowHolder();
            holder.name = row.findViewById(R.id.txtSubFormMultiName);
            holder.displayMask = row.findViewById(R.id.txtSubFormMultiDisplayMask);
            row.setTag(holder);
        } else {
            holder = (RowHolder) row.getTag();
        }

        // For example the second item of field "Rooms" shows "Rooms 2".
        String name = !Utilities.stringIsBlank(mField.getFieldName()) ? mField.getFieldName() : "Item";
        // Positions are 0-based, so position + 1 numbers the rows from 1; with a blank field name
        // the first row reads "Item 1".
        holder.name.setText(String.format("%s %d", name, position + 1));

        SubForm page = mData.get(position);
        // A null entry renders as no mask, so its second line is hidden just like an empty mask.
        String displayMask = page != null ? page.renderFormDisplayMask() : "";
        if (!Utilities.stringIsBlank(displayMask)) {
            holder.displayMask.setVisibility(View.VISIBLE);
            holder.displayMask.setText(displayMask);
        } else {
            holder.displayMask.setVisibility(View.GONE);
        }
        return row;
    }

    private static class RowHolder {
        TextView name;
        TextView displayMask;
    }
}
