/*
 * Shows FormDispatch entries as list rows and also turns the same backing list into map markers.
 * getView reuses recycled rows through a RowHolder kept in the view tag, then shows or hides each
 * optional detail row depending on whether its value is blank. The compact flag, set through
 * setCompactView, also hides the update date, address, priority, project and description. The
 * icon, name, display mask and due date still appear in compact mode. getMapDetailList reads the
 * same list as getView, so markers and rows always describe the same dispatches.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MapDetailContainer;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class LibraryFormDispatchAdapter extends ArrayAdapter<FormDispatch> implements CollapsableAdapter, MapDetailContainer {

    private final Context mContext;
    private final int mLayoutResourceId;
    private final ArrayList<FormDispatch> mData;
    /**
     * Read each time a row is bound; rows already on screen keep their old layout until getView
     * runs for them again, for example after notifyDataSetChanged.
     */
    private boolean isCompactView;

    public LibraryFormDispatchAdapter(Context context, int resource, ArrayList<FormDispatch> data) {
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

        // A new view is inflated only when none is recycled; its child views are looked up once
        // here and cached in the holder.
        if(row == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new RowHolder();

            holder.formIcon = row.findViewById(R.id.imgLifecycleFormIcon);
            holder.formName = row.findViewById(R.id.txtLifecycleFormName);
            holder.updatedOn = row.findViewById(R.id.txtLifecycleFormUpdated);
            holder.displayMask = row.findViewById(R.id.txtLifecycleFormDisplayMask);
            holder.address = row.findViewById(R.id.txtLifecycleFormAddress);
            holder.dueDate = row.findViewById(R.id.txtLifecycleFormDueDate);
            holder.priority = row.findViewById(R.id.txtLifecycleFormPriority);
            holder.imgPriority = row.findViewById(R.id.imgLifecycleFormPriority);
            holder.project = row.findViewById(R.id.txtLifecycleFormProject);
            holder.dispatchMessage = row.findViewById(R.id.txtLifecycleFormDescription);

            holder.layoutDispatchFormHeader = row.findViewById(R.id.layoutLifecycleFormHeader);
            holder.layoutAddressRow = row.findViewById(R.id.layoutLifecycleAddress);
            holder.layoutDueDateRow = row.findViewById(R.id.layoutLifecycleDueDate);
            holder.layoutPriorityRow = row.findViewById(R.id.layoutLifecyclePriority);
            holder.layoutProjectRow = row.findViewById(R.id.layoutLifecycleProject);
            holder.layoutDescriptionRow = row.findViewById(R.id.layoutLifecycleDescription);

            row.setTag(holder);
        } else {
            // Recycled views always come from the branch above, so the tag is always a RowHolder.
            holder = (RowHolder)row.getTag();
        }

        FormDispatch formDispatch = mData.get(position);
        // A null entry leaves the recycled row showing whatever it last held.
        if(formDispatch != null) {

            // Every branch sets the icon's visibility, because a recycled row may carry VISIBLE or
            // GONE from another dispatch.
            if (!Utilities.stringIsBlank(formDispatch.getFormThumbnailFileName())) {
                Bitmap image = LibraryUtils.getFormThumbnailImage(formDispatch.getFormThumbnailFileName());
                if (image != null) {
                    holder.formIcon.setVisibility(View.VISIBLE);
                    holder.formIcon.setImageBitmap(image);
                } else {
                    holder.formIcon.setVisibility(View.GONE);
                }
            } else {
                holder.formIcon.setVisibility(View.GONE);
            }

            holder.formName.setText(String.format( "%s (v:%s)", formDispatch.getFormName(), formDispatch.getVersion()));

            // Hidden when the date is blank or compact mode is on.
            if (!Utilities.stringIsBlank(formDispatch.getUpdatedAt()) && !isCompactView) {
                holder.updatedOn.setVisibility(View.VISIBLE);
                holder.updatedOn.setText(String.format("Updated On: %s",
                        Utilities.getAccountDateFormatFromDbDateString(formDispatch.getUpdatedAt(), true)));
            } else {
                holder.updatedOn.setVisibility(View.GONE);
            }

            if (!Utilities.stringIsBlank(formDispatch.getDisplayMask())) {
                holder.displayMask.setVisibility(View.VISIBLE);
                holder.displayMask.setText(formDispatch.getDisplayMask());
            } else {
                holder.displayMask.setVisibility(View.GONE);
            }

            // The due-date row shows whenever a due date exists, even in compact mode. It reads
            // "<formatted date> : <count> days". For example, a count of "-2" gives "... : -2
            // days".
            if (!Utilities.stringIsBlank(formDispatch.getDueDate())) {
                String dueDayCount = Utilities.getDueDayCount(formDispatch.getDueDate());

                holder.layoutDueDateRow.setVisibility(View.VISIBLE);
                holder.dueDate.setText(String.format("%s : %s %s",
                        Utilities.getAccountDateFormatFromDbDateString(formDispatch.getDueDate(), false),
                        dueDayCount, "days"));

                // The sign is taken from the count string's first character, so "-2" turns red
                // while "0" or "5" stays black. Both colours are set because a recycled row may
                // still be red.
                if (dueDayCount.startsWith("-")) {
                    holder.dueDate.setTextColor(mContext.getResources().getColor(R.color.red));
                } else {
                    holder.dueDate.setTextColor(mContext.getResources().getColor(R.color.black));
                }

            } else {
                holder.layoutDueDateRow.setVisibility(View.GONE);
            }

            Location address = formDispatch.getLocation();
            if (address != null && !Utilities.stringIsBlank(address.getAddress()) && !isCompactView) {
                holder.layoutAddressRow.setVisibility(View.VISIBLE);
                holder.address.setText(address.getAddress());
            } else {
                holder.layoutAddressRow.setVisibility(View.GONE);
            }

            if (!Utilities.stringIsBlank(formDispatch.getPriority()) && !isCompactView) {
                holder.layoutPriorityRow.setVisibility(View.VISIBLE);
                holder.priority.setText(formDispatch.getPriority().priorityName());

                // mutate() gives this row its own drawable state, so the tint does not spread to
                // other rows that load the same icon resource. If the layout gives no drawable,
                // only the label is updated.
                Drawable priIcon = holder.imgPriority.getDrawable();
                if (priIcon != null) {
                    int color = LibraryUtils.getPriorityColor(mContext, formDispatch.getPriority());
                    DrawableCompat.setTint(priIcon.mutate(), color);
                }

            } else {
                holder.layoutPriorityRow.setVisibility(View.GONE);
            }

            if (!Utilities.stringIsBlank(formDispatch.getProject()) && !isCompactView) {
                holder.layoutProjectRow.setVisibility(View.VISIBLE);
                holder.project.setText(formDispatch.getProject());
            } else {
                holder.layoutProjectRow.setVisibility(View.GONE);
            }

            if (!Utilities.stringIsBlank(formDispatch.getDispatchMessage()) && !isCompactView) {
                holder.layoutDescriptionRow.setVisibility(View.VISIBLE);
                holder.dispatchMessage.setText(formDispatch.getDispatchMessage());
            } else {
                holder.layoutDescriptionRow.setVisibility(View.GONE);
            }

        }
        return row;
    }

    private static class RowHolder {
        ImageView formIcon;
        TextView formName;
        TextView updatedOn;
        TextView displayMask;
        ConstraintLayout layoutDispatchFormHeader;
        LinearLayout layoutAddressRow;
        TextView address;
        LinearLayout layoutDueDateRow;
        TextView dueDate;
        LinearLayout layoutPriorityRow;
        TextView priority;
        ImageView imgPriority;
        LinearLayout layoutProjectRow;
        TextView project;
        LinearLayout layoutDescriptionRow;
        TextView dispatchMessage;
    }

    /**
     * Part of CollapsableAdapter; reports the flag getView currently applies.
     */
    @Override
    public boolean isCompactView() {
        return isCompactView;
    }

    @Override
    public void setCompactView(boolean isCompactView) {
        this.isCompactView = isCompactView;
    }

    // MapDetailContainer implementation
    @Override
    public List<MapDetail> getMapDetailList() {

        // A null or empty list yields an empty list, never null.
        List<MapDetail> mapList = new ArrayList<>();
        if (mData != null && !mData.isEmpty()) {
            for (FormDispatch formDispatch : mData) {
                // An entry is skipped only when it has neither a location nor a title. So one with
                // a title but no location still yields a MapDetail whose location is null, and one
                // with a location but a blank title gets a blank snippet.
                if (formDispatch.getLocation() == null &&
                        Utilities.stringIsBlank(formDispatch.getDispatchTitle()))
                    continue;

                MapDetail mapDetail = new MapDetail();
                mapDetail.setLocation(formDispatch.getLocation());
                mapDetail.setSnippet(formDispatch.getDispatchTitle());
                mapList.add(mapDetail);
            }
        }
        return mapList;
    }
}
