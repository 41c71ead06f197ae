/*
 * Redraws a row's crop view; MixActivity posts it so it runs after the row is attached.
 */
package com.music.wortkhjy.cut.activity

import android.view.View
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.view.CropView

internal class RefreshCropRunnable(private val view: View) : Runnable {
    override fun run() {
        view.findViewById<CropView>(R.id.crop_view).refreshView()
    }
}
