/*
 * Maps a row's volume seek bar to the clip's gain. Progress 80 becomes 0.8, which processItem
 * later passes to FFmpeg as volume=0.8, and the label shows 80%.
 */
package com.music.wortkhjy.cut.activity

import android.annotation.SuppressLint
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.entity.MergeModel

class VolumeSeekListener(private val mergeModel: MergeModel, private val view: View) :
    SeekBar.OnSeekBarChangeListener {
    @SuppressLint("SetTextI18n")
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        mergeModel.volume = progress * 1.0f / 100
        view.findViewById<TextView>(R.id.tv_volume_p1).text = "$progress%"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }
}
