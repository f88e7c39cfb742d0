/*
 * Shows each FormSimple entry as a list row with an optional thumbnail, the name with its version,
 * and the formatted last-update date. getView inflates the row layout only when no recycled view
 * is passed in, and keeps the three child views in a RowHolder stored as the view's tag. Later
 * calls read the holder back instead of searching the view tree again, then overwrite its contents
 * with the entry at that position.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class LibraryFormAdapter extends ArrayAdapter<FormSimple> {

    private final Context mContext;
    private final int mLayoutResourceId;
    private final ArrayList<FormSimple> mData;

    public LibraryFormAdapter(Context context, int resource, ArrayList<FormSimple> data) {
        super(context, resource, data);
        this.mContext = context;
        this.mLayoutResourceId = resource;
        this.mData = data;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        View row = convertView;
        RowHolder holder = null;

        if(row == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new RowHolder();
            holder.formIcon = row.findViewById(R.id.imgFormLibraryIcon);
            holder.formName = row.findViewById(R.id.txtFormLibraryFormName);
            holder.formLastUpdated = row.findViewById(R.id.txtFormLibraryLastUpdated);

            row.setTag(holder);
        } else {
            // The holder was attached by the inflate branch above, so every view this adapter
            // recycles carries one.
            holder = (RowHolder)row.getTag();
        }

        FormSimple formData = mData.get(position);
        // A null entry returns the row untouched, so a recycled view keeps the text of the item it
        // showed last.
        if(formData != null) {

            // The icon is hidden both for a blank thumbnail name and when loading returns null.
            // Each branch sets visibility explicitly because a recycled row may still be VISIBLE
            // from an earlier item.
            if (!Utilities.stringIsBlank(formData.getFormThumbnail())) {
                Bitmap image = LibraryUtils.getFormThumbnailImage(formData.getFormThumbnail());
                if (image != null) {
                    holder.formIcon.setVisibility(View.VISIBLE);
                    holder.formIcon.setImageBitmap(image);
                } else {
                    holder.formIcon.setVisibility(View.GONE);
                }
            } else {
                holder.formIcon.setVisibility(View.GONE);
            }

            // A name "Inspection" at version 3 reads "Inspection (v:3)".
            holder.formName.setText(String.format( "%s (v:%s)", formData.getFormName(), formData.getVersion()));
            holder.formLastUpdated.setText(
                    String.format("Updated On: %s", Utilities.getAccountDateFormatFromDbDateString(formData.getUpdatedAt(), true)));
        }
        return row;
    }

    private static class RowHolder {
        ImageView formIcon;
        TextView formName;
        TextView formLastUpdated;
    }

}
