package com.sydadex.fastfield.data;

/**
 * One row of the validation error list. The type is "page", "section" or "field"; the field key
 * is the field to scroll to; pageIndex is the form page the field is on (0 in subforms).
 */
public class ValidationItem {

    public String type;
    public String fieldKey;
    public String text;
    public int pageIndex;

    public ValidationItem(String type, String fieldKey, String text, int pageIndex) {
        this.type = type;
        this.fieldKey = fieldKey;
        this.text = text;
        this.pageIndex = pageIndex;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
