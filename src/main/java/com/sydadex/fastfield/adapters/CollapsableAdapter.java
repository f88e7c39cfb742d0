package com.sydadex.fastfield.adapters;

/**
 * A list adapter whose rows can be shown compact (fewer detail rows); toggled by
 * LibraryUtils.toggleListExpandContract.
 */
public interface CollapsableAdapter {
    boolean isCompactView();

    void setCompactView(boolean compactView);
}
