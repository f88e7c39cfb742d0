package com.sydadex.fastfield.data;

/**
 * One row of the main menu: its menu id, its label and the count shown beside it.
 */
public class LibraryMenuItem {

    public int id;
    public String content;
    public long count;

    public LibraryMenuItem(int id, String content, long count) {
        this.id = id;
        this.content = content;
        this.count = count;
    }

    @Override
    public String toString() {
        return content;
    }
}
