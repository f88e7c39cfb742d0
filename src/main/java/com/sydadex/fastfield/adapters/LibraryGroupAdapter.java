/*
 * Feeds an ExpandableListView with LibraryGroup headers and, under each one, the FormSimple
 * entries the group holds in getForms() at that moment. The group list is held by reference:
 * setLibraryGroupList swaps it without notifying, and getLibraryGroupList hands back the same
 * object, so code that fills a group's forms must then notify the adapter itself. Group and child
 * ids are positions and hasStableIds is false, so ids do not survive data changes. Child rows show
 * the thumbnail (hidden when there is none or it can't be decoded), the name with its version, and
 * the update time in the account's date format.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Libraries as expandable groups; the children of a group are its forms, loaded when the group
 * is expanded (LibraryGroupFragment). Form rows look like the library list's rows.
 */
public class LibraryGroupAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private ArrayList<LibraryGroup> mLibraryGroupList;

    public LibraryGroupAdapter(Context context, ArrayList<LibraryGroup> libraryGroupList) {
        this.mContext = context;
        this.mLibraryGroupList = libraryGroupList;
    }

    public ArrayList<LibraryGroup> getLibraryGroupList() {
        return mLibraryGroupList;
    }

    public void setLibraryGroupList(ArrayList<LibraryGroup> libraryGroupList) {
        this.mLibraryGroupList = libraryGroupList;
    }

    @Override
    public int getGroupCount() {
        // A null list counts as no groups; the other accessors index the list directly, so they
        // rely on being called only for positions below this count.
        return mLibraryGroupList != null ? mLibraryGroupList.size() : 0;
    }

    /**
     * A group whose forms are not loaded yet has no children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<FormSimple> forms = mLibraryGroupList.get(groupPosition).getForms();
        return forms != null ? forms.size() : 0;
    }

    @Override
    public LibraryGroup getGroup(int groupPosition) {
        return mLibraryGroupList.get(groupPosition);
    }

    @Override
    public FormSimple getChild(int groupPosition, int childPosition) {
        // Only reached for positions below getChildrenCount, which is zero when getForms() is
        // null, so the forms list exists here.
        return mLibraryGroupList.get(groupPosition).getForms().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled, so the name is set on every call; otherwise a reused header would
            // keep another group's text.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_library_group_header, parent, false);
        }
        TextView groupName = convertView.findViewById(R.id.txtLibraryGroupName);
        groupName.setText(getGroup(groupPosition).getName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_library_form, parent, false);
        }
        ImageView formIcon = convertView.findViewById(R.id.imgFormLibraryIcon);
        TextView formName = convertView.findViewById(R.id.txtFormLibraryFormName);
        TextView formLastUpdated = convertView.findViewById(R.id.txtFormLibraryLastUpdated);

        FormSimple form = getChild(groupPosition, childPosition);
        Bitmap image = null;
        // A blank thumbnail skips decoding entirely. That case and a decode that yields null both
        // hide the icon, so the row text moves over.
        if (!Utilities.stringIsBlank(form.getFormThumbnail())) {
            image = LibraryUtils.getFormThumbnailImage(form.getFormThumbnail());
        }
        if (image != null) {
            formIcon.setVisibility(View.VISIBLE);
            formIcon.setImageBitmap(image);
        } else {
            formIcon.setVisibility(View.GONE);
        }

        // For example, form "Inspection" at version 3 shows as "Inspection (v:3)".
        formName.setText(String.format("%s (v:%s)", form.getFormName(), form.getVersion()));
        // updatedAt is the stored DB date text, turned into the account's display format by
        // Utilities before it is shown.
        formLastUpdated.setText(
                String.format("Updated On: %s", Utilities.getAccountDateFormatFromDbDateString(form.getUpdatedAt(), true)));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows must be selectable for the list's child-click listener to fire on a form.
        return true;
    }
}
