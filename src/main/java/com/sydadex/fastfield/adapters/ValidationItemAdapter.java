package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sydadex.fastfield.data.ValidationItem;

import java.util.ArrayList;

/**
 * Rows of the validation error dialog: page and section rows are bold headings, field rows
 * (the error text) are indented and red. The row layout must be a TextView (e.g.
 * android.R.layout.select_dialog_item).
 */
public class ValidationItemAdapter extends ArrayAdapter<ValidationItem> {

    public ValidationItemAdapter(Context context, int resource, ArrayList<ValidationItem> items) {
        super(context, resource, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        ValidationItem item = getItem(position);
        row.setText(item.getText());

        if ("page".equals(item.getType())) {
            row.setTypeface(null, Typeface.BOLD);
            row.setTextColor(Color.BLACK);
            row.setBackgroundColor(Color.LTGRAY);
        } else if ("section".equals(item.getType())) {
            row.setTypeface(null, Typeface.BOLD);
            row.setTextColor(Color.DKGRAY);
            row.setBackgroundColor(Color.TRANSPARENT);
        } else {
            row.setTypeface(null, Typeface.NORMAL);
            row.setTextColor(Color.RED);
            row.setBackgroundColor(Color.TRANSPARENT);
        }
        // field rows sit under their heading
        int indent = (int) (("field".equals(item.getType()) ? 40 : 20) * getContext().getResources().getDisplayMetrics().density);
        row.setPaddingRelative(indent, row.getPaddingTop(), row.getPaddingEnd(), row.getPaddingBottom());
        return row;
    }
}
