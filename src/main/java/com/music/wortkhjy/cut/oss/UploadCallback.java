package com.music.wortkhjy.cut.oss;

/**
 * The outcome of an upload, on the main thread.
 */
public interface UploadCallback {
    void onSuccess(String url);

    /**
     * Called on the main thread, both for network errors and for unsuccessful HTTP statuses.
     */
    void onFailure();
}
