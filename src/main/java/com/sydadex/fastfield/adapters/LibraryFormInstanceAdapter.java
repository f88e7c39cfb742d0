/*
 * Shows FormSimple entries as list rows with optional detail rows, and also provides their
 * locations as map markers. getView caches child views in a RowHolder stored as the recycled
 * view's tag, then rebinds each field for the entry at that position. A detail row is hidden when
 * its value is blank. Compact mode, set through setCompactView, additionally hides the update
 * line, address, priority and project. The icon, name, display mask and due date show regardless
 * of compact mode. getMapDetailList keeps only entries that carry a location.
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
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MapDetailContainer;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class LibraryFormInstanceAdapter extends ArrayAdapter<FormSimple> implements CollapsableAdapter, MapDetailContainer {

    private final ArrayList<FormSimple> mData;
    private final Context mContext;
    private final int mLayoutResourceId;
    private final int mMenuCurrentSelection;
    private boolean isCompactView;

    public LibraryFormInstanceAdapter(Context context, int resource, ArrayList<FormSimple> data, int menuSelected) {
        super(context, resource, data);
        this.mContext = context;
        this.mLayoutResourceId = resource;
        this.mData = data;
        this.mMenuCurrentSelection = menuSelected;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        View row = convertView;
        RowHolder holder = null;

        // Inflation and the child-view lookups happen only for a new view; recycled views reuse
        // the holder from their tag.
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

            holder.layoutFormListHeader = row.findViewById(R.id.layoutLifecycleFormHeader);
            holder.layoutAddressRow = row.findViewById(R.id.layoutLifecycleAddress);
            holder.layoutDueDateRow = row.findViewById(R.id.layoutLifecycleDueDate);
            holder.layoutPriorityRow = row.findViewById(R.id.layoutLifecyclePriority);
            holder.layoutProjectRow = row.findViewById(R.id.layoutLifecycleProject);

            row.setTag(holder);
        } else {
            holder = (RowHolder)row.getTag();
        }

        FormSimple formSimple = mData.get(position);
        // A null entry returns the recycled row with its previous contents.
        if(formSimple != null) {

            // Visibility is set in every branch so a recycled row never keeps an icon from another
            // form.
            if (!Utilities.stringIsBlank(formSimple.getFormThumbnail())) {
                Bitmap image = LibraryUtils.getFormThumbnailImage(formSimple.getFormThumbnail());
                if (image != null) {
                    holder.formIcon.setVisibility(View.VISIBLE);
                    holder.formIcon.setImageBitmap(image);
                } else {
                    holder.formIcon.setVisibility(View.GONE);
                }
            } else {
                holder.formIcon.setVisibility(View.GONE);
            }

            holder.formName.setText(String.format( "%s (v:%s)", formSimple.getFormName(), formSimple.getVersion()));

            // The preview suffix begins with a space and the format already has one. So a preview
            // reads "Updated On: <date>  - PREVIEW" with two spaces, and a non-preview line ends
            // in a single trailing space.
            if (!Utilities.stringIsBlank(formSimple.getUpdatedAt()) && !isCompactView) {
                holder.updatedOn.setVisibility(View.VISIBLE);
                holder.updatedOn.setText(String.format("Updated On: %s %s",
                        Utilities.getAccountDateFormatFromDbDateString(formSimple.getUpdatedAt(), true),
                        formSimple.isPreview()? " - PREVIEW" : ""));
            } else {
                holder.updatedOn.setVisibility(View.GONE);
            }

            if (!Utilities.stringIsBlank(formSimple.getDisplayMask())) {
                holder.displayMask.setVisibility(View.VISIBLE);
                holder.displayMask.setText(formSimple.getDisplayMask());
            } else {
                holder.displayMask.setVisibility(View.GONE);
            }

            Location address = formSimple.getLocation();
            if (address != null && !Utilities.stringIsBlank(address.getAddress()) && !isCompactView) {
                holder.layoutAddressRow.setVisibility(View.VISIBLE);
                holder.address.setText(address.getAddress());
            } else {
                holder.layoutAddressRow.setVisibility(View.GONE);
            }

            if (!Utilities.stringIsBlank(formSimple.getPriority()) && !isCompactView) {
                holder.layoutPriorityRow.setVisibility(View.VISIBLE);
                holder.priority.setText(formSimple.getPriority().priorityName());

                // mutate() keeps the tint on this row's drawable instead of the state shared by
                // every row using that icon; a missing drawable leaves only the label updated.
                Drawable priIcon = holder.imgPriority.getDrawable();
                if (priIcon != null) {
                    int color = LibraryUtils.getPriorityColor(mContext, formSimple.getPriority());
                    DrawableCompat.setTint(priIcon.mutate(), color);
                }

            } else {
                holder.layoutPriorityRow.setVisibility(View.GONE);
            }

            if (!Utilities.stringIsBlank(formSimple.getProject()) && !isCompactView) {
                holder.layoutProjectRow.setVisibility(View.VISIBLE);
                holder.project.setText(formSimple.getProject());
            } else {
                holder.layoutProjectRow.setVisibility(View.GONE);
            }

            // Unlike the other optional rows, the due date ignores compact mode. The text reads
            // "<date> : <count> days".
            if (Utilities.stringIsBlank(formSimple.getDueDate())) {
                holder.layoutDueDateRow.setVisibility(View.GONE);
            } else {
                String dueDayCount = Utilities.getDueDayCount(formSimple.getDueDate());

                holder.layoutDueDateRow.setVisibility(View.VISIBLE);
                holder.dueDate.setText(String.format("%s : %s %s", Utilities.getAccountDateFormatFromDbDateString(formSimple.getDueDate(), false),
                        dueDayCount, "days"));

                // A count string starting with "-", such as "-4", is shown in red. Anything else
                // is shown in black, and the black is set explicitly to clear red left on a
                // recycled row.
                if (dueDayCount.startsWith("-")) {
                    holder.dueDate.setTextColor(mContext.getResources().getColor(R.color.red));
                } else {
                    holder.dueDate.setTextColor(mContext.getResources().getColor(R.color.black));
                }

            }
        }
        return row;
    }

    private static class RowHolder {
        ImageView formIcon;
        TextView formName;
        TextView updatedOn;
        TextView displayMask;
        ConstraintLayout layoutFormListHeader;
        LinearLayout layoutAddressRow;
        TextView address;
        LinearLayout layoutDueDateRow;
        TextView dueDate;
        LinearLayout layoutPriorityRow;
        TextView priority;
        ImageView imgPriority;
        LinearLayout layoutProjectRow;
        TextView project;
    }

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

        // Returns an empty list, never null, when the list is null or empty. Each marker carries
        // only a location; no snippet is set.
        List<MapDetail> mapList = new ArrayList<>();
        if (mData != null && !mData.isEmpty()) {
            for (FormSimple formSimple : mData) {
                if (formSimple.getLocation() != null) {
                    MapDetail mapDetail = new MapDetail();
                    mapDetail.setLocation(formSimple.getLocation());
                    mapList.add(mapDetail);
                }
            }
        }
        return mapList;
    }
}
