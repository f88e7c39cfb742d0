/*
 * Shows the results of the form's summary rules as a scrolling list of cards. onCreate runs all
 * summary rules on the current form from GlobalState, flattens each section and then its subform
 * sections into one list of SummaryItem, and builds a display view for every item and include item
 * up front through FieldUtils. SummaryAdapter gives one card per item, moves the prebuilt value
 * view into the card and gives each card a nested IncludeItemsAdapter for its included fields.
 * When no items come back, the label says so and no adapter is set.
 */
package com.sydadex.fastfield;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.fieldmodels.SummaryIncludeItem;
import com.sydadex.fastfield.fieldmodels.SummaryItem;
import com.sydadex.fastfield.fieldmodels.SummarySection;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.RuleUtilities;

import java.util.ArrayList;
import java.util.List;

public class SummaryActivity extends AppCompatActivity {

    private static final String TAG = "SummaryActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        TextView txtIssuesLabel = findViewById(R.id.txtIssuesFoundLabel);
        RecyclerView rvSummary = findViewById(R.id.rvSummary);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Form Summary");
        }

        // Fixed size lets the list skip relayout when its contents change.
        rvSummary.setHasFixedSize(true);
        rvSummary.setLayoutManager(new LinearLayoutManager(this));

        // Order of the final list: each section's own items first, then the items of its subform
        // sections, section by section.
        List<SummarySection> sections = RuleUtilities.fireAllSummaryRulesForForm(GlobalState.getInstance().currentForm);
        List<SummaryItem> summaryItems = new ArrayList<>();

        for (SummarySection s : sections) {

            populateSummaryItemViews(summaryItems, s);

            // Sub Form Summary Items
            List<SummarySection> subFormSummarySections = s.getSubFormSummarySections();
            if (subFormSummarySections != null && !subFormSummarySections.isEmpty()) {
                for (SummarySection ssf : subFormSummarySections) {

                    populateSummaryItemViews(summaryItems, ssf);
                }
            }
        }

        // With no items the RecyclerView gets no adapter and only the label text changes.
        if (!summaryItems.isEmpty()) {
            SummaryAdapter adapter = new SummaryAdapter(summaryItems);
            rvSummary.setAdapter(adapter);
        } else {
            txtIssuesLabel.setText("No Summary Issues Were Found");
        }
    }


    /**
     * Appends the section's items to the shared list, then loops over that list, building each
     * item's trigger view from its type, key, containing subform key, instance number and value,
     * and each include item's view from its own type and value.
     */
    private void populateSummaryItemViews(List<SummaryItem> summaryItems, SummarySection sec) {

        summaryItems.addAll(sec.getSummaryItems());

        for (SummaryItem item : summaryItems) {

            // Trigger Field (determine field view to be displayed)
            View fieldValueView = FieldUtils.getFieldView(SummaryActivity.this,
                    item.getTriggerFieldType(),
                    item.getTriggerFieldKey(),
                    item.getContainingSubFormFieldKey(),
                    item.getSubFormInstanceNumber(),
                    item.getTriggerFieldValue());

            // Views are built here and kept on the model; the adapter only attaches them, it never
            // builds them.
            item.setFieldValueView(fieldValueView);

            // Include Fields (determine corresponding include field views to be displayed)
            if (item.getIncludeItems() != null && !item.getIncludeItems().isEmpty()) {
                for (SummaryIncludeItem includeItem : item.getIncludeItems()) {
                    View includeFieldView = FieldUtils.getFieldView(SummaryActivity.this,
                            includeItem.getFieldType(),
                            item.getTriggerFieldKey(),
                            item.getContainingSubFormFieldKey(),
                            item.getSubFormInstanceNumber(),
                            includeItem.getFieldValue());

                    includeItem.setFieldValueView(includeFieldView);
                }
            }
        }
    }


    /**
     * Binds one card per summary item; items and their prebuilt views come from onCreate and are
     * never changed here.
     */
    private static class SummaryAdapter extends RecyclerView.Adapter<SummaryViewHolder> {

        List<SummaryItem> summaryItems;


        SummaryAdapter(List<SummaryItem> summaryItems) {
            this.summaryItems = summaryItems;
        }


        @Override
        public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_summary, parent, false);
            return new SummaryViewHolder(view);
        }


        @Override
        public void onBindViewHolder(SummaryViewHolder holder, int position) {

            SummaryItem summaryItem = summaryItems.get(position);

            // Trigger Field
            holder.textFieldName.setText(summaryItem.getTriggerFieldName());
            // Holders are recycled, so the old value view is cleared before the new one is added.
            holder.layoutSummaryFieldValue.removeAllViews();

            if (summaryItem.getFieldValueView() != null) {
                // A prebuilt view may still sit in another card from an earlier bind, and
                // ViewGroup.addView throws IllegalStateException for a child that already has a
                // parent.
                View fieldValueView = summaryItem.getFieldValueView();

                // detach from any previous parent before adding
                if (fieldValueView.getParent() != null) {
                    ((ViewGroup) fieldValueView.getParent()).removeView(fieldValueView);
                }

                holder.layoutSummaryFieldValue.addView(fieldValueView);
            }

            // Include Fields
            holder.viewSummaryIncludeSeparator.setVisibility(summaryItem.getIncludeItems() != null ? View.VISIBLE : View.GONE);
            // Separator and label are hidden only when the include list is null; an empty list
            // still shows both.
            holder.txtIncludedFieldsLabel.setVisibility(summaryItem.getIncludeItems() == null ? View.GONE : View.VISIBLE);

            // Include Items Recycler
            IncludeItemsAdapter includeItemsAdapter = new IncludeItemsAdapter(summaryItem.getIncludeItems());
            // A new nested adapter is made on each bind; a null include list gives it a count of
            // 0.
            holder.includeItemsRecycler.setAdapter(includeItemsAdapter);
        }


        @Override
        public int getItemCount() {
            return summaryItems.size();
        }
    }


    /**
     * Caches the card's child views once, so each bind only sets text, views and an adapter.
     */
    private static class SummaryViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ConstraintLayout layoutSummaryItemContent;
        TextView textFieldName;
        LinearLayoutCompat layoutSummaryFieldValue;
        LinearLayoutCompat layoutIncludeItems;
        View viewSummaryIncludeSeparator;
        TextView txtIncludedFieldsLabel;
        private final RecyclerView includeItemsRecycler;


        private SummaryViewHolder(View itemView) {
            super(itemView);

            this.cardView = itemView.findViewById(R.id.cardViewSummary);
            this.textFieldName = itemView.findViewById(R.id.txtFieldName);
            this.layoutSummaryFieldValue = itemView.findViewById(R.id.lytSummaryFieldValue);
            this.layoutIncludeItems = itemView.findViewById(R.id.layoutIncludeItems);
            this.viewSummaryIncludeSeparator = itemView.findViewById(R.id.viewSummaryIncludeSeparator);
            this.txtIncludedFieldsLabel = itemView.findViewById(R.id.txtIncludedFieldsLabel);
            this.layoutSummaryItemContent = itemView.findViewById(R.id.layoutSummaryItemContent);

            this.includeItemsRecycler = itemView.findViewById(R.id.rvIncludeItems);
            // The nested layout manager is set once here, so binds only swap the adapter.
            this.includeItemsRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.VERTICAL, false));
        }
    }


    private static class IncludeItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtIncludesFieldName;
        private final LinearLayoutCompat lytSummaryIncludeFieldValue;


        private IncludeItemViewHolder(View itemView) {
            super(itemView);

            this.txtIncludesFieldName = itemView.findViewById(R.id.txtIncludesFieldName);
            this.lytSummaryIncludeFieldValue = itemView.findViewById(R.id.lytSummaryIncludeFieldValue);
        }
    }


    private static class IncludeItemsAdapter extends RecyclerView.Adapter<IncludeItemViewHolder> {

        List<SummaryIncludeItem> includeItems;


        IncludeItemsAdapter(List<SummaryIncludeItem> includeItems) {
            this.includeItems = includeItems;
        }

        @Override
        public IncludeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_summary_include_fields, parent, false);
            return new IncludeItemViewHolder(view);
        }


        @Override
        public void onBindViewHolder(IncludeItemViewHolder holder, int position) {

            // getItemCount returns 0 for a null list, so this guard is only a fallback.
            if (this.includeItems == null) {
                holder.lytSummaryIncludeFieldValue.setVisibility(View.GONE);
                return;
            }

            holder.txtIncludesFieldName.setText(includeItems.get(position).getFieldName());
            View fieldValueView = includeItems.get(position).getFieldValueView();
            if (fieldValueView != null) {
                // detach from any previous parent before adding
                if (fieldValueView.getParent() != null) {
                    ((ViewGroup) fieldValueView.getParent()).removeView(fieldValueView);
                }
                holder.lytSummaryIncludeFieldValue.addView(fieldValueView);
            }
        }


        @Override
        public int getItemCount() {
            // A null include list shows as an empty nested list.
            return (this.includeItems != null ? this.includeItems.size() : 0);
        }
    }


    /**
     * Up finishes the activity; any other id is reported as handled without calling super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }
}
