package com.music.wortkhjy.cut.activity

import android.view.View

import androidx.activity.result.ActivityResultLauncher

import com.music.wortkhjy.cut.entity.PickerMediaParameter

class PickerClickListener(private val launcher: ActivityResultLauncher<PickerMediaParameter>) : View.OnClickListener {

    /**
     * Each click opens the picker limited to audio; the result goes to the callback registered
     * with the launcher.
     */
    override fun onClick(v: View) {
        launcher.launch(PickerMediaParameter().audio())
    }
}
