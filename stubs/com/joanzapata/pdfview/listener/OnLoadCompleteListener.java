package com.joanzapata.pdfview.listener;

/**
 * Stand-in for android-pdfview's OnLoadCompleteListener: told the page count once a file is open.
 */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
