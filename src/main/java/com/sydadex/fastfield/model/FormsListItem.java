/*
 * Getters a forms list entry exposes; the list comparators sort entries by these, with all dates
 * held as strings.
 */
package com.sydadex.fastfield.model;

import com.sydadex.fastfield.enums.Priority;

public interface FormsListItem {
    String getFormName();
    String getProject();
    Location getLocation();
    String getCreatedAt();
    String getUpdatedAt();
    String getDueDate();
    Priority getPriority();
}
