package com.music.wortkhjy.cut.activity

import android.view.View

import androidx.activity.result.ActivityResultLauncher

import com.music.wortkhjy.cut.entity.PickerMediaParameter

/**
 * Opens the media picker restricted to audio. The result arrives in the launcher's callback
 * registered by the activity.
 */
internal class PickerClickListener(
    private val launcher: ActivityResultLauncher<PickerMediaParameter>
) : View.OnClickListener {

    override fun onClick(v: View) {
        launcher.launch(PickerMediaParameter().audio())
    }

}
