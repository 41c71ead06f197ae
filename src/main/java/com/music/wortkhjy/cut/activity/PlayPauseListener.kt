/*
 * Toggles playback of one row's clip. It first pauses any other clip that is playing and resets
 * that row's icon, so this listener never leaves two clips playing at once. pos is the row view
 * whose play button it updates.
 */
package com.music.wortkhjy.cut.activity

import android.view.View
import android.widget.LinearLayout
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.entity.MergeModel
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton

internal class PlayPauseListener(
    private val mergeModel: MergeModel,
    private val pos: View,
    private val activity: MixActivity
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // Index i also selects row i, because mergeList and the rows stay aligned.
        activity.mergeList.forEachIndexed { i, mergeModel1 ->
            if (mergeModel1 != mergeModel && mergeModel1.mediaPlayer?.isPlaying == true) {
                mergeModel1.mediaPlayer?.pause()
                activity.findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(i)
                    .findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                    .setImageResource(R.mipmap.ic_play1)
            }
        }
        if (mergeModel.mediaPlayer?.isPlaying == true) {
            mergeModel.mediaPlayer?.pause()
            pos.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                .setImageResource(R.mipmap.ic_play1)
        } else {
            mergeModel.mediaPlayer?.start()
            pos.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                .setImageResource(R.mipmap.ic_pause1)
        }
    }
}
