package com.sydadex.fastfield.fields;

/**
 * Implemented by every field view; driven by rules and by the host after building the view.
 */
public interface FieldRuleListener {
    void setEnabled(Boolean enabled);

    void clearValue();
}
