/*
 * Shows the release notes for the running app version as swipeable pages, titled with the version
 * from GlobalState. Each page's text is a bulleted list built by getSpannable; the pages go into
 * WhatsNewViewPagerAdapter together with the pager and the skip/done button, and a
 * TabLayoutMediator links the tab indicator to the pager. The screen closes through
 * onSkipDoneClick.
 */
package com.sydadex.fastfield;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sydadex.fastfield.adapters.WhatsNewViewPagerAdapter;
import com.sydadex.fastfield.model.WhatsNewPage;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the page title
        setTitle(String.format("What's New in v%s", GlobalState.getInstance().getAppVersion()));

        setContentView(R.layout.activity_whats_new);
        final ViewPager2 viewPager = findViewById(R.id.viewPagerWhatsNew);
        final Button buttonSkip = findViewById(R.id.btn_skip_done);
        buttonSkip.setBackground(null);
        final TabLayout pagerIndicator = findViewById(R.id.tab_layout_whats_new);
        pagerIndicator.setBackground(null);

        // Build the list of What's New Pages
        List<WhatsNewPage> newPageList = new ArrayList<>();

        // Updates
        SpannableStringBuilder listOfFeaturesModifications = getSpannable(new String[]{
                "Bug Fixes",
                "Performance Improvements"
        });
        newPageList.add(new WhatsNewPage("Updates", listOfFeaturesModifications, null, R.color.whatsNewBlue));

        // The adapter also gets the pager and the skip/done button it is given here.
        WhatsNewViewPagerAdapter whatsNewViewPagerAdapter = new WhatsNewViewPagerAdapter(this, newPageList, viewPager, buttonSkip);
        viewPager.setAdapter(whatsNewViewPagerAdapter);

        // The tab configurator sets nothing, so each tab is an unlabeled position marker.
        new TabLayoutMediator(pagerIndicator, viewPager, (tab, position) -> {

        }).attach();
    }

    /**
     * Close the screen when the skip/done button is tapped
     *
     * @param v source of tap
     */
    public void onSkipDoneClick(View v) {
        finish();
    }

    /**
     * Return a bulleted list of the given lines
     *
     * @param messages to convert to Spannable Strings
     * @return concatenated list of modifications
     */
    private SpannableStringBuilder getSpannable(String[] messages) {
        // A 6 dp gap between bullet and text, converted to pixels for the current screen density.
        final int gapWidthInPx = (int) Utilities.convertDpToPixel(6);
        SpannableStringBuilder output = new SpannableStringBuilder();
        for (int i = 0; i < messages.length; i++) {
            SpannableString line = new SpannableString(messages[i]);
            // The span covers the whole line, and SPAN_EXCLUSIVE_EXCLUSIVE keeps the separators
            // appended after it from taking on the bullet.
            line.setSpan(new BulletSpan(gapWidthInPx), 0, messages[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            output.append(line);
            // A blank line goes between items but not after the last; two messages give "Bug
            // Fixes\n\nPerformance Improvements" with a bullet on each, and an empty array gives
            // an empty builder.
            if (i + 1 < messages.length) {
                output.append("\n\n");
            }
        }

        return output;
    }
}
