/*
 * Orders forms list items by form name with String.compareTo, which is case-sensitive and compares
 * UTF-16 code units, so "Zeta" sorts before "alpha". Null items or blank names rank first.
 */
package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

public class FormsListFormNameComparator<T extends FormsListItem> implements Comparator<T> {
    @Override
    public int compare(T lhs, T rhs) {
        if (lhs != null && !Utilities.stringIsBlank(lhs.getFormName())) {
            if (rhs != null && !Utilities.stringIsBlank(rhs.getFormName())) {
                return lhs.getFormName().compareTo(rhs.getFormName());
            } else {
                return 1;
            }
        } else {
            if (rhs != null && !Utilities.stringIsBlank(rhs.getFormName())) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
