package com.sydadex.fastfield.fields;

/**
 * Implemented by the activity hosting the field views; told of every value a user changes.
 */
public interface FieldListener {
    void onValueChanged(String fieldKey, Object value);
}
