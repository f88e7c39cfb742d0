package com.sydadex.fastfield.fields;

/**
 * Implemented by the activity hosting the form; adds and removes copies of repeatable sections.
 */
public interface SectionListener {
    void addSection(String previousKey, Object section);

    void removeSection(String key, Object section);

    boolean namesUnique(Object section);
}
