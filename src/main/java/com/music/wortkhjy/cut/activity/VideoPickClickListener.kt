/*
 * Click listener that launches the given picker launcher with a video request; the callback that
 * registered the launcher receives the result.
 */
package com.music.wortkhjy.cut.activity

import android.view.View

import androidx.activity.result.ActivityResultLauncher

import com.music.wortkhjy.cut.entity.PickerMediaParameter

internal class VideoPickClickListener(private val launcher: ActivityResultLauncher<PickerMediaParameter>) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        launcher.launch(PickerMediaParameter().video())
    }
}
