/*
 * Opens the audio picker when its view is clicked, launching the given picker launcher with an
 * audio-only request parameter.
 */
package com.music.wortkhjy.cut.activity

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.music.wortkhjy.cut.entity.PickerMediaParameter

class AudioPickClickListener internal constructor(private val pickMedia: ActivityResultLauncher<PickerMediaParameter?>) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        pickMedia.launch(PickerMediaParameter().audio())
    }
}
