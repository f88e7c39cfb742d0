package com.sydadex.fastfield.fields;

import com.sydadex.fastfield.fieldmodels.Field;

/**
 * Implemented by every field view; redraws label, colours and value from the field.
 */
public interface FieldRefreshListener {
    void render(Field field);
}
