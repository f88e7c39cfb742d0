package com.sydadex.fastfield.fields;

import com.sydadex.fastfield.fieldmodels.Field;

/**
 * Implemented by field views whose field can be filtered by another field's value.
 */
public interface FieldRefreshFilterListener {
    void render(Field field, String filterValue);
}
