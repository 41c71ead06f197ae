/*
 * Click listener that, on each tap, launches the given picker launcher with a PickerMediaParameter
 * configured by its audio() call.
 */
package com.music.wortkhjy.cut.activity

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.music.wortkhjy.cut.entity.PickerMediaParameter

internal class PickerLaunchListener(
    private val pickerMedia: ActivityResultLauncher<PickerMediaParameter?>
) : View.OnClickListener {
    override fun onClick(v: View) {
        pickerMedia.launch(PickerMediaParameter().audio())
    }
}
