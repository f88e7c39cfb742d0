package com.sydadex.fastfield.model;

import java.util.Comparator;

/**
 * Priorities compare in enum order (NONE, LOW, MEDIUM, HIGH). Null items and items without a
 * priority sort first and tie with each other.
 */
public class FormsListPriorityComparator<T extends FormsListItem> implements Comparator<T> {
    @Override
    public int compare(T lhs, T rhs) {
        if (lhs != null && lhs.getPriority() != null) {
            if (rhs != null && rhs.getPriority() != null) {
                return lhs.getPriority().compareTo(rhs.getPriority());
            } else {
                return 1;
            }
        } else {
            if (rhs != null && rhs.getPriority() != null) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
