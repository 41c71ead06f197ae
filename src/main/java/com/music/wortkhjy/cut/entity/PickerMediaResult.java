package com.music.wortkhjy.cut.entity;

import java.util.ArrayList;

/**
 * What the media picker returns: whether anything was picked, and the picked media.
 */
public class PickerMediaResult {
    private final boolean isPicker;
    private final ArrayList<MediaModel> resultData;

    /**
     * Keeps the given list itself, not a copy; read its items only when isPicker is true.
     */
    public PickerMediaResult(boolean isPicker, ArrayList<MediaModel> resultData) {
        this.isPicker = isPicker;
        this.resultData = resultData;
    }

    public boolean isPicker() {
        return isPicker;
    }

    public ArrayList<MediaModel> getResultData() {
        return resultData;
    }
}
