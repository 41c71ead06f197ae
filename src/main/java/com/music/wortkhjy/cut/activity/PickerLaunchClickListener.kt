/*
 * Opens the media picker for audio when the attached view is clicked, through the launcher it is
 * given.
 */
package com.music.wortkhjy.cut.activity

import android.view.View

import androidx.activity.result.ActivityResultLauncher

import com.music.wortkhjy.cut.entity.PickerMediaParameter

internal class PickerLaunchClickListener(private val launcher: ActivityResultLauncher<PickerMediaParameter>) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        launcher.launch(PickerMediaParameter().audio())
    }

}
