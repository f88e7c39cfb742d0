/*
 * Orders forms list items by project name with case-sensitive String.compareTo. An item that is
 * null or has a blank project ranks below one that has a project, and two such items compare
 * equal.
 */
package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

public class FormsListProjectComparator<T extends FormsListItem> implements Comparator<T> {
    @Override
    public int compare(T lhs, T rhs) {
        if (lhs != null && !Utilities.stringIsBlank(lhs.getProject())) {
            if (rhs != null && !Utilities.stringIsBlank(rhs.getProject())) {
                return lhs.getProject().compareTo(rhs.getProject());
            } else {
                return 1;
            }
        } else {
            if (rhs != null && !Utilities.stringIsBlank(rhs.getProject())) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
