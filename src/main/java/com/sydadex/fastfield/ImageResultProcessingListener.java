package com.sydadex.fastfield;

/**
 * Told the file name (with extension, in the form's media directory) of a processed photo.
 */
public interface ImageResultProcessingListener {
    void onImageResultProcessingTaskDone(String photoFileName);
}
