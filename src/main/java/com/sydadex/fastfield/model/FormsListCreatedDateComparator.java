/*
 * Orders forms list items by creation date, using Utilities.compareDbDateStrings when both dates
 * are present. An item that is null or has a blank date ranks below any dated item.
 */
package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

public class FormsListCreatedDateComparator<T extends FormsListItem> implements Comparator<T> {
    @Override
    public int compare(T lhs, T rhs) {
        if (lhs != null && !Utilities.stringIsBlank(lhs.getCreatedAt())) {
            if (rhs != null && !Utilities.stringIsBlank(rhs.getCreatedAt())) {
                return Utilities.compareDbDateStrings(lhs.getCreatedAt(), rhs.getCreatedAt());
            } else {
                return 1;
            }
        } else {
            if (rhs != null && !Utilities.stringIsBlank(rhs.getCreatedAt())) {
                return -1;
            } else {
                // Two undated items compare as equal, so a stable sort keeps them in their
                // existing order.
                return 0;
            }
        }
    }
}
