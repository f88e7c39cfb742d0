package com.joanzapata.pdfview.listener;

/**
 * Stand-in for android-pdfview's OnPageChangeListener: told the shown page (from 1) and the count.
 */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
