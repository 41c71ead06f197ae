package com.music.wortkhjy.cut.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * What the media picker is asked for: the kind of media (flag 1 audio, 2 video), how many may be
 * chosen, and the items that start chosen.
 */
public class PickerMediaParameter {
    private int flag = 1;
    private int max = 1;
    /**
     * Items are copied in, so the list given to pickerData is not kept.
     */
    private final ArrayList<MediaModel> pickerData = new ArrayList<>();

    public PickerMediaParameter audio() {
        flag = 1;
        return this;
    }

    public PickerMediaParameter video() {
        flag = 2;
        return this;
    }

    public PickerMediaParameter max(int max) {
        this.max = max;
        return this;
    }

    public PickerMediaParameter pickerData(List<MediaModel> data) {
        // Replaces the earlier items rather than adding to them.
        pickerData.clear();
        pickerData.addAll(data);
        return this;
    }

    public int getFlag() {
        return flag;
    }

    public int getMax() {
        return max;
    }

    /**
     * Returns the internal list itself; changing it changes this parameter.
     */
    public ArrayList<MediaModel> getPickerData() {
        return pickerData;
    }
}
