/*
 * Lists the tools on the main screen. Seven tools share one picker launcher: a click stores the
 * tool to open in pendingTool and then launches the picker. When a result comes back, the stored
 * tool is called with the first picked media. The merge and mix tools skip the picker and start
 * their screens directly.
 */
package com.music.wortkhjy.cut.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.activity.AdjustActivity
import com.music.wortkhjy.cut.activity.AudioActivity
import com.music.wortkhjy.cut.activity.CropActivity
import com.music.wortkhjy.cut.activity.MergeActivity
import com.music.wortkhjy.cut.activity.MixActivity
import com.music.wortkhjy.cut.activity.SpeedActivity
import com.music.wortkhjy.cut.activity.TextActivity
import com.music.wortkhjy.cut.activity.TransformActivity
import com.music.wortkhjy.cut.activity.VoiceActivity
import com.music.wortkhjy.cut.core.BaseFragment
import com.music.wortkhjy.cut.entity.MediaModel
import com.music.wortkhjy.cut.entity.PickerMediaParameter
import com.music.wortkhjy.cut.view.PickerMediaContract
import com.qmuiteam.qmui.widget.QMUITopBarLayout

/**
 * The tools: each one-file tool first picks its media (a video for audio extraction, audio for
 * the others) and then opens with it; merge and mix open at once and pick inside.
 */
class HomeFragment : BaseFragment() {

    /**
     * The tool that opens with the media the picker returns.
     */
    private var pendingTool: ((Context?, MediaModel) -> Unit)? = null

    /**
     * The launcher is registered as a property initialiser, so it exists before the fragment is
     * created, which registerForActivityResult requires. Nothing runs when the picker comes back
     * with isPicker false.
     */
    private val picker = registerForActivityResult(PickerMediaContract()) { result ->
        if (result.isPicker) {
            // Only the first item is used, because each parameter keeps the default max of 1. The
            // context may be null if the fragment is detached, and it is passed on as it is.
            pendingTool?.invoke(context, result.resultData[0])
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun initTopBar() {
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle(R.string.app_name)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tool gets its own parameter object. Audio extraction asks for a video, and every
        // other picking tool asks for audio.
        pickThenOpen(view, R.id.tool_crop, PickerMediaParameter().audio()) { c, m -> CropActivity.launch(c, m) }
        pickThenOpen(view, R.id.tool_audio, PickerMediaParameter().video()) { c, m -> AudioActivity.start(c, m) }
        pickThenOpen(view, R.id.tool_speed, PickerMediaParameter().audio()) { c, m -> SpeedActivity.start(c, m) }
        pickThenOpen(view, R.id.tool_transform, PickerMediaParameter().audio()) { c, m -> TransformActivity.start(c, m) }
        pickThenOpen(view, R.id.tool_voice, PickerMediaParameter().audio()) { c, m -> VoiceActivity.start(c, m) }
        pickThenOpen(view, R.id.tool_text, PickerMediaParameter().audio()) { c, m -> TextActivity.start(c, m) }
        pickThenOpen(view, R.id.tool_adjust, PickerMediaParameter().audio()) { c, m -> AdjustActivity.start(c, m) }
        // Merge and mix open without a picked file and choose their clips inside their own
        // screens.
        view.findViewById<View>(R.id.tool_merge).setOnClickListener { startActivity(Intent(context, MergeActivity::class.java)) }
        view.findViewById<View>(R.id.tool_mix).setOnClickListener { startActivity(Intent(context, MixActivity::class.java)) }
    }

    private fun pickThenOpen(view: View, id: Int, parameter: PickerMediaParameter, tool: (Context?, MediaModel) -> Unit) {
        view.findViewById<View>(id).setOnClickListener {
            // The tool is stored before launching, so that the result callback knows which screen
            // to open.
            pendingTool = tool
            picker.launch(parameter)
        }
    }
}
