package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sydadex.fastfield.data.RuleDebugItem;

import java.util.ArrayList;

/**
 * Rows of the rule debug dialog. Rule and variable names and condition blocks are bold headings;
 * conditions and actions are green when they matched and red when not; function steps are plain.
 * The row layout must be a TextView (e.g. android.R.layout.select_dialog_item).
 */
public class RuleDebugItemAdapter extends ArrayAdapter<RuleDebugItem> {

    public RuleDebugItemAdapter(Context context, int resource, ArrayList<RuleDebugItem> items) {
        super(context, resource, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        RuleDebugItem item = getItem(position);
        row.setText(item.getText());

        String type = item.getType() != null ? item.getType() : "";
        switch (type) {
            case "FormRule":
            case "Variable":
            case "Block":
                row.setTypeface(null, Typeface.BOLD);
                row.setTextColor(Color.BLACK);
                break;
            case "Condition":
            case "Action":
                row.setTypeface(null, Typeface.NORMAL);
                row.setTextColor(item.isSuccess() ? Color.rgb(0, 128, 0) : Color.RED);
                break;
            default:
                row.setTypeface(null, Typeface.NORMAL);
                row.setTextColor(Color.DKGRAY);
                break;
        }
        return row;
    }
}
