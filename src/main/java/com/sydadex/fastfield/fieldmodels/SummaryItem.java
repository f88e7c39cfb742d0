/*
 * Gathers what the summary screen shows for one fired trigger: the trigger field's key, name, type
 * and value, where the field sits among repeating sections and subform pages, and the fields
 * included with it. Callers use the no-argument constructor and then fill the item through its
 * setters. addIncludeItem records each included field as a SummaryIncludeItem.
 */
package com.sydadex.fastfield.fieldmodels;

import android.view.View;

import com.sydadex.fastfield.enums.FieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * A field whose summary trigger fired. The include list stays null until the first include item,
 * which the summary screen reads as "no included fields".
 */
public class SummaryItem {

    private String triggerFieldKey;
    private String triggerFieldName;
    private Object triggerFieldValue;
    private FieldType triggerFieldType;
    private String appended;
    /**
     * Boxed Integer, so it can be null, which a plain int could not be.
     */
    private Integer subFormInstanceNumber;
    private String containingSubFormFieldKey;
    private String containingSubFormSectionAppended;
    private List<SummaryIncludeItem> includeItems;
    /**
     * Transient like the view in SummaryIncludeItem, so serialization that honours the modifier
     * skips this view.
     */
    private transient View fieldValueView;

    public SummaryItem() {
    }

    /**
     * Creates the list only on the first call, so an item with no includes keeps a null list
     * rather than an empty one. Each call adds one entry in call order, and adding the same field
     * twice gives two entries.
     */
    public void addIncludeItem(Field field) {
        if (includeItems == null) {
            includeItems = new ArrayList<>();
        }
        includeItems.add(new SummaryIncludeItem(field));
    }

    /**
     * Returns the list itself, or null before the first addIncludeItem, so callers must check for
     * null.
     */
    public List<SummaryIncludeItem> getIncludeItems() {
        return includeItems;
    }

    public String getTriggerFieldKey() {
        return triggerFieldKey;
    }

    public void setTriggerFieldKey(String triggerFieldKey) {
        this.triggerFieldKey = triggerFieldKey;
    }

    public String getTriggerFieldName() {
        return triggerFieldName;
    }

    public void setTriggerFieldName(String triggerFieldName) {
        this.triggerFieldName = triggerFieldName;
    }

    public Object getTriggerFieldValue() {
        return triggerFieldValue;
    }

    public void setTriggerFieldValue(Object triggerFieldValue) {
        this.triggerFieldValue = triggerFieldValue;
    }

    public FieldType getTriggerFieldType() {
        return triggerFieldType;
    }

    public void setTriggerFieldType(FieldType triggerFieldType) {
        this.triggerFieldType = triggerFieldType;
    }

    public String getAppended() {
        return appended;
    }

    public void setAppended(String appended) {
        this.appended = appended;
    }

    public Integer getSubFormInstanceNumber() {
        return subFormInstanceNumber;
    }

    public void setSubFormInstanceNumber(Integer subFormInstanceNumber) {
        this.subFormInstanceNumber = subFormInstanceNumber;
    }

    public String getContainingSubFormFieldKey() {
        return containingSubFormFieldKey;
    }

    public void setContainingSubFormFieldKey(String containingSubFormFieldKey) {
        this.containingSubFormFieldKey = containingSubFormFieldKey;
    }

    public void setContainingSubFormSectionAppended(String containingSubFormSectionAppended) {
        this.containingSubFormSectionAppended = containingSubFormSectionAppended;
    }

    public View getFieldValueView() {
        return fieldValueView;
    }

    public void setFieldValueView(View fieldValueView) {
        this.fieldValueView = fieldValueView;
    }
}
