/*
 * Orders forms list items by due date, using Utilities.compareDbDateStrings when both due dates
 * are present. A null item or blank due date ranks below any dated item.
 */
package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

public class FormsListDueDateComparator<T extends FormsListItem> implements Comparator<T> {
    @Override
    public int compare(T lhs, T rhs) {
        if (lhs != null && !Utilities.stringIsBlank(lhs.getDueDate())) {
            if (rhs != null && !Utilities.stringIsBlank(rhs.getDueDate())) {
                return Utilities.compareDbDateStrings(lhs.getDueDate(), rhs.getDueDate());
            } else {
                // Here lhs has a due date and rhs does not, so 1 is returned and an ascending sort
                // puts rhs first.
                return 1;
            }
        } else {
            if (rhs != null && !Utilities.stringIsBlank(rhs.getDueDate())) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
