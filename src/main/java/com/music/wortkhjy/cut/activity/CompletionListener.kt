/*
 * Swaps a row's play button back to the play icon when that row's clip finishes playing.
 */
package com.music.wortkhjy.cut.activity

import android.media.MediaPlayer
import android.view.View
import com.music.wortkhjy.cut.R
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton

internal class CompletionListener(private val view: View) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        view.findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play1)
    }
}
