/*
 * Records a field's name, type and value when the item is built; the view for the value is
 * attached later by whatever renders it.
 */
package com.sydadex.fastfield.fieldmodels;

import android.view.View;

import com.sydadex.fastfield.enums.FieldType;

/**
 * A field shown with a summary item, with the view built for its value.
 */
public class SummaryIncludeItem {

    private String fieldName;
    private FieldType fieldType;
    private Object fieldValue;
    /**
     * Marked transient so that serialization which honours the modifier skips this view, which
     * belongs to the screen.
     */
    private transient View fieldValueView;

    /**
     * field must not be null; its name, type and value are read once, so a value set on the field
     * later is not seen here.
     */
    public SummaryIncludeItem(Field field) {
        fieldName = field.getFieldName();
        fieldType = field.getFieldType();
        fieldValue = field.getValue();
    }

    public String getFieldName() {
        return fieldName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public View getFieldValueView() {
        return fieldValueView;
    }

    public void setFieldValueView(View fieldValueView) {
        this.fieldValueView = fieldValueView;
    }
}
