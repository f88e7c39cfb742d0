/*
 * Binds What's New pages to a ViewPager2 and keeps an outside skip button's label in step with the
 * pager. The constructor sets the label for the first page and registers a page-change callback
 * that relabels the button on every selection, so the adapter must be built with the same
 * ViewPager2 it is later set on. Each page gets its background from a colour resource, plus its
 * title and description, and an image only when the page names an image resource.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.model.WhatsNewPage;

import java.util.List;

/**
 * Pages of the What's New screen for its ViewPager2. The skip button reads "Skip" until the last
 * page is shown, then "Done".
 */
public class WhatsNewViewPagerAdapter extends RecyclerView.Adapter<WhatsNewViewPagerAdapter.PageHolder> {

    private final Context mContext;
    private final List<WhatsNewPage> mPages;

    public WhatsNewViewPagerAdapter(Context context, List<WhatsNewPage> pages, ViewPager2 viewPager, final Button buttonSkip) {
        this.mContext = context;
        this.mPages = pages;

        // With one page, the first page is also the last, so the button starts as "Done". With 3
        // pages it starts as "Skip" and turns to "Done" when position 2 is selected.
        buttonSkip.setText(mPages.size() > 1 ? "Skip" : "Done");
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                buttonSkip.setText(position == mPages.size() - 1 ? "Done" : "Skip");
            }
        });
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_whats_new_page, parent, false);
        return new PageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        WhatsNewPage page = mPages.get(position);
        // The page holds a colour resource id, not a colour value. ContextCompat resolves it to
        // ARGB, because setBackgroundColor given the raw id would paint an arbitrary colour.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, page.getBackgroundColorResId()));
        holder.title.setText(page.getTitle());
        holder.description.setText(page.getDescription());
        // Page views are recycled, so the image is hidden explicitly when a page has none;
        // otherwise a previous page's picture could show through.
        if (page.getImageResId() != null) {
            holder.image.setImageResource(page.getImageResId());
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mPages.size();
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView description;

        PageHolder(View view) {
            super(view);
            image = view.findViewById(R.id.imgWhatsNewPage);
            title = view.findViewById(R.id.txtWhatsNewPageTitle);
            description = view.findViewById(R.id.txtWhatsNewPageDescription);
        }
    }
}
