package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * One photo of a multi-photo field: the file name in the form's media directory and its comment.
 */
public class MultiPhoto {

    private String photo;
    private String comment;

    public MultiPhoto() {
    }

    public MultiPhoto(JSONObject json) {
        photo = json.optString("photo", null);
        comment = json.optString("comment", "");
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
