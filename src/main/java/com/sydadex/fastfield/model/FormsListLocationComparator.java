package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.MappingUtils;

import java.util.Comparator;

/**
 * A forms list comparator that compares forms by their location address.
 *
 * Forms without an address location sort before forms that have one.
 */
public class FormsListLocationComparator<T extends FormsListItem> implements Comparator<T> {
    @Override
    public int compare(T lhs, T rhs) {
        if (!MappingUtils.formHasAddressLocation(lhs)) {
            return MappingUtils.formHasAddressLocation(rhs) ? -1 : 0;
        } else {
            // Reached only when lhs has an address location. Two addresses then compare
            // case-sensitively with String.compareTo.
            return !MappingUtils.formHasAddressLocation(rhs) ? 1 : lhs.getLocation().getAddress().compareTo(rhs.getLocation().getAddress());
        }
    }
}
