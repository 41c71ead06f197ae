/*
 * Lets the user pick up to five audio clips, trim each one, set its volume and mix them with
 * FFmpeg into one mp3. A picker result fills mediaList and mergeList, and rebuildList inflates one
 * row per MergeModel, each with its own prepared MediaPlayer and helper listeners from this
 * package. mediaList, mergeList and the children of ll_music_list stay index-aligned, and
 * PlayPauseListener and RemoveItemListener rely on that. Saving first checks every trim, then
 * requests storage permission and calls showAdIfNeeded; mixing only begins from onAdFinished.
 * Mixing trims the clips one at a time into temp files through chained processItem calls, then
 * exportMix combines them with amix.
 */
package com.music.wortkhjy.cut.activity

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.music.cut.base.BaseAdActivity
import com.music.wortkhjy.cut.App
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.entity.MediaModel
import com.music.wortkhjy.cut.entity.MergeModel
import com.music.wortkhjy.cut.entity.PickerMediaParameter
import com.music.wortkhjy.cut.util.FileUtils
import com.music.wortkhjy.cut.util.MediaUtils
import com.music.wortkhjy.cut.util.PermissionUtils
import com.music.wortkhjy.cut.view.CropView
import com.music.wortkhjy.cut.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlin.concurrent.thread

@SuppressLint("SetTextI18n")
class MixActivity : BaseAdActivity() {
    /**
     * Picked clips, also handed back to the picker as its preselection; entry i belongs to
     * mergeList[i] and to row i.
     */
    internal val mediaList: MutableList<MediaModel> = ArrayList()
    /**
     * Per-clip edit state (trim times, volume, player), shared with the row listeners, which look
     * rows up by index.
     */
    internal val mergeList: MutableList<MergeModel> = ArrayList()
    /**
     * Temp file paths written by processItem in clip order; exportMix uses them as amix inputs and
     * deletes them afterwards.
     */
    private val pathList: MutableList<String> = ArrayList()
    /**
     * Holds whichever FFmpeg step is running and is replaced at each step, so onDestroy disposes
     * only the current one.
     */
    private var subscriber: RxFFmpegSubscriber? = null
    override fun getLayoutId(): Int
        = R.layout.activity_mix

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("混合")
        findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // Turns off swipe-back when the content root is a SwipeBackLayout, so a sideways drag, for
        // example on a crop slider, does not close the screen.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(
                false
            )
        }
        initListeners()
        showBannerAds(findViewById(R.id.banner_container), findViewById(R.id.banner_view))
    }

    override fun onAdFinished() {
        super.onAdFinished()
        // Posting runs mixing on a later UI loop pass, after the ad callback has returned.
        findViewById<QMUITopBarLayout>(R.id.top_bar).post {
            startMixing()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops FFmpeg callbacks from reaching this finished screen.
        subscriber?.dispose()
        // Each row owns a native MediaPlayer that has to be released here.
        mergeList.forEach { it.mediaPlayer?.release() }
    }

    override fun onPause() {
        super.onPause()
        // Pauses any clip still playing in the background and resets the icon of the row at the
        // same index.
        mergeList.forEachIndexed { index, mergeModel ->
            if (mergeModel.mediaPlayer?.isPlaying == true) {
                mergeModel.mediaPlayer?.pause()
                findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(index)
                    .findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                    .setImageResource(R.mipmap.ic_play1)
            }
        }
    }

    private fun initListeners() {
        // Activity-result launchers must be registered before the activity is started, so this is
        // done here rather than inside the click handler.
        val musicPicker =
            this.registerForActivityResult(PickerMediaContract()) {
                // A picker result replaces the whole selection; every clip gets a fresh
                // MergeModel, so earlier trims and volumes are lost, and the old players are
                // released.
                if (it.isPicker) {
                    mediaList.clear()
                    mediaList.addAll(it.resultData)
                    mergeList.forEach { item -> item.mediaPlayer?.release() }
                    mergeList.clear()
                    mediaList.forEach { item ->
                        mergeList.add(MergeModel(item))
                    }
                    rebuildList()
                }
            }
        findViewById<LinearLayout>(R.id.ll_add_music).setOnClickListener {
            // The current list is passed in so earlier picks are handed to the picker, which is
            // capped at five audio clips.
            musicPicker.launch(PickerMediaParameter().audio().max(5).pickerData(mediaList))
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
            // Every clip must keep at least 1000 ms after trimming: start 2000 and end 2800 give
            // 800, so a warning shows instead of saving.
            var isPass = true
            mergeList.forEach { item ->
                if (item.endTime - item.startTime < 1000) {
                    isPass = false
                }
            }
            if (isPass) {
                // On grant, showAdIfNeeded is called; the mix itself starts in onAdFinished.
                PermissionUtils.requestPermission(
                    this,
                    object : PermissionUtils.PermissionCallback {
                        override fun onGranted() {
                            showAdIfNeeded()
                        }
                    }, Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
            } else {
                showWarning(findViewById(R.id.top_bar), "裁剪时长最短1秒钟")
            }
        }
    }

    private fun rebuildList() {
        // Rows are rebuilt from scratch, so row order always follows mergeList order.
        findViewById<LinearLayout>(R.id.ll_music_list).removeAllViews()
        mergeList.forEachIndexed { i, item ->
            val v = LayoutInflater.from(this).inflate(
                R.layout.item_music1,
                findViewById(R.id.ll_music_list), false
            )
            // Rows at odd indexes (the second and fourth) get alternate crop artwork and colour.
            if (i % 2 == 1) {
                v.findViewById<CropView>(R.id.crop_view)
                    .setCropMusicResource(R.mipmap.ic_crop_music2)
                v.findViewById<CropView>(R.id.crop_view)
                    .setCropLeftResource(id = R.mipmap.ic_crop_slider_left2)
                v.findViewById<CropView>(R.id.crop_view)
                    .setCropRightResource(id = R.mipmap.ic_crop_slider_right2)
                v.findViewById<CropView>(R.id.crop_view)
                    .setViewColor(Color.parseColor("#FB476A"))
            }
            // Posted so the crop view refreshes once the row is attached and laid out, which
            // happens after addView below.
            v.findViewById<CropView>(R.id.crop_view).post(RefreshCropRunnable(v))
            v.findViewById<TextView>(R.id.tv_title1).text = item.mediaModel.name
            item.mediaPlayer = MediaPlayer().apply {
                try {
                    setDataSource(item.mediaModel.path)
                    isLooping = false
                    // prepare() blocks until the file is ready, so a missing or unreadable path
                    // throws here; such a clip cannot be mixed, so the screen closes.
                    prepare()
                } catch (e: Exception) {
                    release()
                    closeOnBadMedia()
                    // A non-local return: it leaves rebuildList itself, so no later rows are built
                    // and the save controls keep their old state.
                    return
                }
                setOnPreparedListener(PreparedListener(item, v))
                setOnCompletionListener(CompletionListener(v))
            }
            v.findViewById<QMUIAlphaImageButton>(R.id.qib_delete)
                .setOnClickListener(RemoveItemListener(item, this))
            v.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                .setOnClickListener(PlayPauseListener(item, v, this))
            v.findViewById<SeekBar>(R.id.sb_volume)
                .setOnSeekBarChangeListener(VolumeSeekListener(item, v))
            // Only the first row has no divider; updateDividers applies the same rule after a
            // removal.
            v.findViewById<View>(R.id.v_line).visibility = if (i > 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
            findViewById<LinearLayout>(R.id.ll_music_list).addView(v)
        }
        // Save controls appear only with two or more rows; RemoveItemListener hides them again
        // below two.
        if (findViewById<LinearLayout>(R.id.ll_music_list).childCount >= 2) {
            findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.VISIBLE
            findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.GONE
            findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.GONE
        }
    }

    private fun startMixing() {
        showLoading("混合中")
        // Cleared so paths from an earlier run are not fed into amix again.
        pathList.clear()
        // Clips are processed one after another: each step's onFinish starts the next index.
        processItem(0)
    }

    private fun processItem(pos: Int) {
        // Temp files are named by position, so three clips give temp0.mp3, temp1.mp3 and
        // temp2.mp3.
        val path = App.getContext().tempPath + "/temp${pos}.mp3"
        pathList.add(path)
        val item = mergeList[pos]
        val commandList = RxFFmpegCommandList()

        commandList.append("-i")
        commandList.append(item.mediaModel.path)
        commandList.append("-ss")
        // Times are in ms and passed as seconds: a start of 2500 ms and end of 7900 ms give -ss 2.5
        // and -t 5.4.
        commandList.append((item.startTime / 1000.0).toString())
        commandList.append("-t")
        commandList.append(((item.endTime - item.startTime) / 1000.0).toString())
        commandList.append("-af")
        // Volume is a gain factor from the seek bar: 0.5 halves the amplitude and 1.0 leaves it
        // unchanged.
        commandList.append("volume=${item.volume}")
        commandList.append(path)

        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                val nextPos = pos + 1
                // After the last clip has been trimmed, all temp files are ready and the final mix
                // starts.
                if (nextPos >= mergeList.size) {
                    exportMix()
                } else {
                    processItem(nextPos)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-change-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-change-onCancel")
            }

            // An error hides the loading dialog and ends the chain, so later clips are not
            // processed.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(
                    findViewById(R.id.top_bar),
                    "音频有误或已被处理过！"
                )
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build()).subscribe(subscriber)
    }

    private fun exportMix() {
        val path = App.getContext().musicDirPath + "/${FileUtils.createFileName()}.mp3"
        val commandList = RxFFmpegCommandList()
        // One -i per temp file, in clip order, so amix input i is clip i.
        pathList.forEach {
            commandList.append("-i")
            commandList.append(it)
        }
        commandList.append("-filter_complex")
        val rbLong = findViewById<RadioButton>(R.id.rb_mix1)
        // The input count always equals the number of temp files; with clips of 10 s, 6 s and 4 s,
        // "longest" gives 10 s of output and "shortest" gives 4 s.
        commandList.append("amix=inputs=${pathList.size}:duration=${if (rbLong.isChecked) "longest" else "shortest"}")
        commandList.append("-f")
        commandList.append("mp3")
        commandList.append(path)

        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // Temp files are deleted off the main thread, and the UI is then updated back on
                // the main thread.
                thread {
                    pathList.forEach {
                        FileUtils.deleteFile(it)
                    }
                    runOnUiThread {
                        hideLoading()
                        MediaUtils.scanFile(mContext, path)
                        Toast.makeText(this@MixActivity, "已保存", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-onCancel")
            }

            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(
                    findViewById(R.id.top_bar),
                    "音频有误或已被处理过！"
                )
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build()).subscribe(subscriber)
    }

    internal fun updateDividers() {
        // Recomputes dividers after a removal, because a different row may now be first.
        for (i in 0 until findViewById<LinearLayout>(R.id.ll_music_list).childCount) {
            val child = findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(i)
            child.findViewById<View>(R.id.v_line).visibility = if (i > 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

}
