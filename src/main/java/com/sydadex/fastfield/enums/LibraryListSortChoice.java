package com.sydadex.fastfield.enums;

/**
 * Choices for sorting the library list.
 */
public enum LibraryListSortChoice {
    /**
     * Reordering these constants changes their ordinal() values and compareTo results.
     */
    CREATED_DATE,
    DUE_DATE,
    LOCATION,
    MODIFIED_DATE,
    NAME,
    PRIORITY,
    PROJECT
}
