/*
 * Sets up a clip's row once its player is prepared. The time labels get the full duration, and the
 * crop view's handles are wired to the MergeModel's start and end times. isPrepared makes the
 * setup run only once per MergeModel.
 */
package com.music.wortkhjy.cut.activity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.entity.MergeModel
import com.music.wortkhjy.cut.util.MediaUtils
import com.music.wortkhjy.cut.view.CropView

internal class PreparedListener(
    private val mergeModel: MergeModel,
    private val view: View,
) : MediaPlayer.OnPreparedListener {
    @SuppressLint("SetTextI18n")
    override fun onPrepared(mp: MediaPlayer?) {
        if (!mergeModel.isPrepared) {
            view.findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
            view.findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(mp!!.duration)
            view.findViewById<CropView>(R.id.crop_view).setListener(
                mp.duration,
                object : CropView.Listener {
                    @SuppressLint("SetTextI18n")
                    override fun onUpdateTime(startTime: Int, endTime: Int) {
                        // Moving the start handle seeks the player so playback resumes from the
                        // new start; moving only the end does not seek.
                        if (mergeModel.startTime != startTime) {
                            mergeModel.startTime = startTime
                            mergeModel.mediaPlayer?.seekTo(mergeModel.startTime)
                        }
                        if (mergeModel.endTime != endTime) {
                            mergeModel.endTime = endTime
                        }
                        view.findViewById<TextView>(R.id.tv_time1).text = MediaUtils.formatTime(startTime)
                        view.findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(endTime)
                    }
                }
            )
            // The end defaults to the full duration, so an untouched clip is mixed to its end.
            mergeModel.endTime = mp.duration
            mergeModel.isPrepared = true
        }
    }
}
