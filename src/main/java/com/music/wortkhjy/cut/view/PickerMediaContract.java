/*
 * Connects the media picker screen to its callers through the Activity Result API. createIntent
 * packs the request's flag, limit and preselected items into extras, and parseResult reads the
 * chosen list back under the same data key. A cancelled result, a missing intent and an empty list
 * all give a result marked not picked, with an empty list.
 */
package com.music.wortkhjy.cut.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;

import com.music.wortkhjy.cut.entity.MediaModel;
import com.music.wortkhjy.cut.entity.PickerMediaParameter;
import com.music.wortkhjy.cut.entity.PickerMediaResult;

import java.util.ArrayList;

/**
 * Opens the media picker for the asked kind, limit and preselection, and turns its answer into a
 * PickerMediaResult; nothing chosen counts as not picked.
 */
public class PickerMediaContract extends ActivityResultContract<PickerMediaParameter, PickerMediaResult> {
    static final String EXTRA_FLAG = "flag";
    static final String EXTRA_MAX = "max";
    static final String EXTRA_DATA = "data";

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, PickerMediaParameter input) {
        return new Intent(context, PickerMediaActivity.class)
                .putExtra(EXTRA_FLAG, input.getFlag())
                .putExtra(EXTRA_MAX, input.getMax())
                .putParcelableArrayListExtra(EXTRA_DATA, input.getPickerData());
    }

    @Override
    public PickerMediaResult parseResult(int resultCode, Intent intent) {
        // Only RESULT_OK with an intent is read; any other code gives null here, which becomes an
        // empty list below.
        ArrayList<MediaModel> data = resultCode == Activity.RESULT_OK && intent != null
                ? intent.getParcelableArrayListExtra(EXTRA_DATA) : null;
        if (data == null) {
            data = new ArrayList<>();
        }
        // The picked flag is just non-emptiness: two items give true and zero give false, so
        // callers never receive null data.
        return new PickerMediaResult(!data.isEmpty(), data);
    }
}
