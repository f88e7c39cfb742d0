package com.sydadex.fastfield.adapters;

/**
 * One device image in the gallery picker: its path and whether it is selected.
 */
public class CustomGallery {
    public String sdcardPath;
    public boolean isSeleted = false;
}
