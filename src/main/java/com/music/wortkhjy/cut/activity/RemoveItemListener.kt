/*
 * Removes one clip. It stops and releases the clip's player, then deletes the same index from
 * mediaList, mergeList and the row container, which works because they stay aligned. It hides the
 * save controls below two rows and refreshes the dividers.
 */
package com.music.wortkhjy.cut.activity

import android.view.View
import android.widget.LinearLayout
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.entity.MergeModel
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton

internal class RemoveItemListener(
    private val mergeModel: MergeModel,
    private val activity: MixActivity
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        if (mergeModel.mediaPlayer?.isPlaying == true) {
            mergeModel.mediaPlayer?.pause()
        }
        mergeModel.mediaPlayer?.release()
        // The index is looked up when clicked, because earlier removals shift positions.
        val index = activity.mergeList.indexOf(mergeModel)
        activity.mediaList.removeAt(index)
        activity.mergeList.removeAt(index)
        activity.findViewById<LinearLayout>(R.id.ll_music_list).removeViewAt(index)
        if (activity.findViewById<LinearLayout>(R.id.ll_music_list).childCount < 2) {
            activity.findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.GONE
            activity.findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.GONE
        }
        activity.updateDividers()
    }
}
