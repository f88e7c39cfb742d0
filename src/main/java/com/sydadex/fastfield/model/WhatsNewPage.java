package com.sydadex.fastfield.model;

/**
 * One page of the What's New screen: a title, its text, an optional image resource (null for
 * none) and a background colour resource.
 */
public class WhatsNewPage {

    private final String title;
    private final CharSequence description;
    private final Integer imageResId;
    private final int backgroundColorResId;

    public WhatsNewPage(String title, CharSequence description, Integer imageResId, int backgroundColorResId) {
        this.title = title;
        this.description = description;
        this.imageResId = imageResId;
        this.backgroundColorResId = backgroundColorResId;
    }

    public String getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }

    public Integer getImageResId() {
        return imageResId;
    }

    public int getBackgroundColorResId() {
        return backgroundColorResId;
    }
}
