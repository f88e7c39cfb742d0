/*
 * Orders forms list items by last-updated date, using Utilities.compareDbDateStrings when both
 * dates are present. Items that are null or have a blank date rank below any dated item and tie
 * with each other.
 */
package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

public class FormsListUpdatedDateComparator<T extends FormsListItem> implements Comparator<T> {
    @Override
    public int compare(T lhs, T rhs) {
        if (lhs != null && !Utilities.stringIsBlank(lhs.getUpdatedAt())) {
            if (rhs != null && !Utilities.stringIsBlank(rhs.getUpdatedAt())) {
                return Utilities.compareDbDateStrings(lhs.getUpdatedAt(), rhs.getUpdatedAt());
            } else {
                return 1;
            }
        } else {
            if (rhs != null && !Utilities.stringIsBlank(rhs.getUpdatedAt())) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
