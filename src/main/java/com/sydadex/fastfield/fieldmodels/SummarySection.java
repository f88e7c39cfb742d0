package com.sydadex.fastfield.fieldmodels;

import java.util.ArrayList;
import java.util.List;

/**
 * The summary items of one section, with one nested section per section of each subform page.
 * The item list is never null; the nested list is null until the first nested section.
 */
public class SummarySection {

    private String sectionKey;
    private String repeatAppend;
    private String containingSubFormKey;
    private List<SummaryItem> summaryItems = new ArrayList<>();
    private List<SummarySection> subFormSummarySections;

    public SummarySection() {
    }

    public void addSummaryItem(SummaryItem summaryItem) {
        summaryItems.add(summaryItem);
    }

    public void addSubformSummarySection(SummarySection summarySection) {
        if (subFormSummarySections == null) {
            subFormSummarySections = new ArrayList<>();
        }
        subFormSummarySections.add(summarySection);
    }

    public List<SummaryItem> getSummaryItems() {
        return summaryItems;
    }

    public List<SummarySection> getSubFormSummarySections() {
        return subFormSummarySections;
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public void setSectionKey(String sectionKey) {
        this.sectionKey = sectionKey;
    }

    public void setRepeatAppend(String repeatAppend) {
        this.repeatAppend = repeatAppend;
    }

    public void setContainingSubFormKey(String containingSubFormKey) {
        this.containingSubFormKey = containingSubFormKey;
    }
}
