package com.sydadex.fastfield.model;

/**
 * A saved sort of a forms list: the sort menu item's resource id and the order.
 */
public class MenuSortChoice {

    private final int sortItem;
    private final boolean ascending;

    public MenuSortChoice(int sortItem, boolean ascending) {
        this.sortItem = sortItem;
        this.ascending = ascending;
    }

    public int getSortItem() {
        return sortItem;
    }

    public boolean isAscending() {
        return ascending;
    }
}
