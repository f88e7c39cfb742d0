/*
 * Builds the rows of the library navigation menu from LibraryMenuItem entries. getView inflates a
 * fresh view on every call and ignores convertView, so visibility and colour changes made for one
 * item never carry over to another. In two-pane mode the row whose id matches the selected
 * position in GlobalState is drawn white with tinted text, and every other row light gray with
 * black text. The icon and whether the count shows are chosen from the item id. Ids at or above
 * CUSTOM_MENU are looked up in GlobalState's custom menus.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;

import java.util.ArrayList;

public class LibraryMenuAdapter extends ArrayAdapter<LibraryMenuItem> {

    private final Context mContext;
    private final int mLayoutResourceId;
    private final ArrayList<LibraryMenuItem> mData;

    public LibraryMenuAdapter(Context context, int resource, ArrayList<LibraryMenuItem> data) {
        super(context, resource, data);
        this.mContext = context;
        this.mLayoutResourceId = resource;
        this.mData = data;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // create a new view of my layout and inflate it in the row
        convertView = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);

        RowHolder holder = new RowHolder();
        holder.sectionIcon = convertView.findViewById(R.id.sectionIcon);
        holder.sectionText = convertView.findViewById(R.id.sectionText);
        holder.sectionCount = convertView.findViewById(R.id.sectionCount);
        convertView.setTag(holder);

        LibraryMenuItem menuItem = mData.get(position);

        // Highlighting applies only in two-pane mode; in single-pane mode the layout's own
        // background and text colours stay.
        if (GlobalState.getInstance().isTwoPane()) {
            // The selection is matched against the item's id rather than its list position.
            if (menuItem.id == GlobalState.getInstance().getMenuSelectedPosition()) {
                convertView.setBackgroundColor(Color.WHITE);
                holder.sectionText.setTextColor(ContextCompat.getColor(getContext(), R.color.menu_tint));
                holder.sectionCount.setTextColor(ContextCompat.getColor(getContext(), R.color.menu_tint));
            } else {
                convertView.setBackgroundColor(Color.LTGRAY);
                holder.sectionText.setTextColor(Color.BLACK);
                holder.sectionCount.setTextColor(Color.BLACK);
            }
        }

        if (menuItem != null) {
            holder.sectionText.setText(menuItem.content);
            // The count is always written. Items that should not show it hide it below with
            // INVISIBLE, which keeps its space so the labels line up across rows.
            holder.sectionCount.setText(String.valueOf(menuItem.count));

            // The tint is applied before the switch, so it also colours the layout's default icon
            // for items the switch leaves alone.
            holder.sectionIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.menu_tint));

            // All Forms, Kiosk and Switch Accounts hide the count. Settings and Logout set no icon
            // here, so they keep whatever the layout defines.
            switch (menuItem.id) {
                case Constants.MENU_INBOX:
                    holder.sectionIcon.setImageResource(R.drawable.menu_dispatch);
                    break;
                case Constants.MENU_ALL_FORMS:
                    holder.sectionIcon.setImageResource(R.drawable.menu_library);
                    holder.sectionCount.setVisibility(View.INVISIBLE);
                    break;
                case Constants.MENU_LIBRARIES:
                    holder.sectionIcon.setImageResource(R.drawable.menu_library);
                    break;
                case Constants.MENU_IN_PROGRESS:
                    holder.sectionIcon.setImageResource(R.drawable.menu_inprogress);
                    break;
                case Constants.MENU_SYNC:
                    holder.sectionIcon.setImageResource(R.drawable.menu_sync);
                    break;
                case Constants.MENU_SUBMITTED:
                    holder.sectionIcon.setImageResource(R.drawable.menu_archived);
                    break;
                case Constants.MENU_KIOSK:
                    holder.sectionIcon.setImageResource(R.drawable.menu_kiosk);
                    holder.sectionCount.setVisibility(View.INVISIBLE);
                    break;
                case Constants.SWITCH_ACCOUNTS:
                    holder.sectionIcon.setImageResource(R.drawable.menu_supervisor_account);
                    holder.sectionCount.setVisibility(View.INVISIBLE);
                    break;
                default:
                    // check custom menu items
                    if (menuItem.id >= Constants.CUSTOM_MENU) {
                        CustomMenu cm = GlobalState.getInstance().getCustomMenu(menuItem.id);
                        if (cm != null) {
                            if (cm.getMenuType().equalsIgnoreCase("form")) {
                                holder.sectionIcon.setImageResource(R.drawable.menu_form);
                                holder.sectionCount.setVisibility(View.INVISIBLE);
                            } else if (cm.getMenuType().equalsIgnoreCase("url")) {
                                holder.sectionIcon.setImageResource(R.drawable.menu_url);
                                holder.sectionCount.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    break;
            }
        }
        return convertView;
    }

    private static class RowHolder {
        ImageView sectionIcon;
        TextView sectionText;
        TextView sectionCount;
    }
}
