/*
 * Backs a grid of device images. addAll replaces the list of CustomGallery entries, and getView
 * loads each image from its sdcardPath through the given Universal Image Loader instance and shows
 * or hides the selection mark. changeSelection flips an entry's isSeleted flag on tap, and
 * getSelected gathers the flagged entries in list order. The mark shows in getView only while
 * setMultiplePick(true) is in effect.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Grid of device images for PhotoGalleryPickerActivity. In multiple-pick mode a tap toggles the
 * selection mark of a cell.
 */
public class GalleryAdapter extends BaseAdapter {

    private static final String TAG = "GalleryAdapter";

    private final LayoutInflater mInflater;
    private final ArrayList<CustomGallery> mData = new ArrayList<>();
    private final ImageLoader mImageLoader;
    private boolean isActionMultiplePick;

    public GalleryAdapter(Context context, ImageLoader imageLoader) {
        mInflater = LayoutInflater.from(context);
        mImageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public CustomGallery getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever addAll replaces the data.
        return position;
    }

    public void setMultiplePick(boolean isMultiplePick) {
        this.isActionMultiplePick = isMultiplePick;
    }

    public ArrayList<CustomGallery> getSelected() {
        ArrayList<CustomGallery> selected = new ArrayList<>();
        for (CustomGallery item : mData) {
            if (item.isSeleted) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * Replaces the shown images.
     */
    public void addAll(ArrayList<CustomGallery> files) {
        // The list holds the caller's CustomGallery objects themselves, so flipping isSeleted here
        // also changes them for the caller.
        mData.clear();
        if (files != null) {
            mData.addAll(files);
        }
        notifyDataSetChanged();
    }

    /**
     * Toggles the selection of the image at position and its mark on the tapped cell v.
     */
    public void changeSelection(View v, int position) {
        CustomGallery item = mData.get(position);
        // The tapped cell is updated directly instead of calling notifyDataSetChanged. v must be a
        // cell built by getView, because its tag has to hold a ViewHolder.
        item.isSeleted = !item.isSeleted;
        ((ViewHolder) v.getTag()).imgQueueMultiSelected.setVisibility(item.isSeleted ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_gallery_item, parent, false);
            holder = new ViewHolder();
            holder.imgQueue = convertView.findViewById(R.id.imgQueue);
            holder.imgQueueMultiSelected = convertView.findViewById(R.id.imgQueueMultiSelected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CustomGallery item = mData.get(position);
        // Clearing the drawable first keeps a recycled cell from showing the previous image while
        // the loader fetches the new one.
        holder.imgQueue.setImageDrawable(null);
        try {
            mImageLoader.displayImage("file://" + item.sdcardPath, holder.imgQueue);
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, "getView() : " + e.getMessage());
        }

        // the selection mark shows only in multiple-pick mode
        holder.imgQueueMultiSelected.setVisibility(isActionMultiplePick && item.isSeleted ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static class ViewHolder {
        ImageView imgQueue;
        ImageView imgQueueMultiSelected;
    }
}
