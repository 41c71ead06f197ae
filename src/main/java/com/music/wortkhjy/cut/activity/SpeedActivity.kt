/*
 * Lets the user trim an audio file, change its pitch and speed, and save the result as an mp3
 * through FFmpeg. A MediaPlayer previews the file: a 50 ms timer posts ticks to a main-thread
 * handler, which moves the SeekBar inside the crop range and rewinds at the crop end. The CropView
 * reports the range back through onUpdateTime. Saving runs a chain: the ad flow ends in
 * onAdFinished, which starts changeTone when the pitch changed and otherwise starts changeSpeed.
 * changeTone passes its temporary file on to changeSpeed when the speed also changed.
 */
package com.music.wortkhjy.cut.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultCallback

import com.music.wortkhjy.cut.App
import com.music.wortkhjy.cut.R
import com.music.cut.base.BaseAdActivity
import com.music.wortkhjy.cut.entity.MediaModel
import com.music.wortkhjy.cut.entity.PickerMediaResult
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

import org.jetbrains.anko.startActivity

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Screen that previews, crops and re-encodes one audio file. It is the CropView listener, so crop
 * changes arrive in onUpdateTime in milliseconds.
 */
@SuppressLint("SetTextI18n")
class SpeedActivity : BaseAdActivity(), CropView.Listener {

    /**
     * Set from the "Model" intent extra and replaced when the user picks a different file. Every
     * FFmpeg command reads its path.
     */
    private lateinit var mMediaModel: MediaModel

    /**
     * One player serves the whole screen. setupPlayer resets it for each new file, and onDestroy
     * releases it.
     */
    private val player = MediaPlayer()

    /**
     * Cleared when a new file is picked, so the prepared callback fills in the labels once for
     * that file.
     */
    private var mediaReady = false
    /**
     * Crop bounds in milliseconds of the source. cropEnd starts at the full duration once the file
     * is prepared.
     */
    private var cropStart = 0
    private var cropEnd = 0
    /**
     * Position saved in onPause and sought back to in onResume.
     */
    private var resumePosition = 0
    /**
     * Index into speedOptions. Index 0 means no speed change, for both the save check and
     * changeTone.
     */
    private var speedIndex = 0
    /**
     * Pitch shift in semitones. The tone buttons keep it within -10..10.
     */
    private var toneIndex = 0

    // Progress update timer (for SeekBar)
    private var executor: ScheduledThreadPoolExecutor? = null
    /**
     * Set while the 50 ms timer runs. resetExecutor only acts while it is true.
     */
    private var progressRunning = false
    private var userSeeking = false  // 用户是否正在拖动 SeekBar
    /**
     * Runs on the main looper, so the executor thread's ticks can touch views here.
     */
    private val playbackHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (userSeeking) return  // 用户拖动时不干预
            val pos = player.currentPosition
            // The SeekBar is relative to cropStart, so progress is the offset into the crop.
            // Reaching cropEnd rewinds to the crop start and resets the UI; a pause before it keeps
            // its place.
            if (pos < cropEnd) {
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(pos)}"
                // For example, with cropStart 2000 and a position of 3500, the bar shows 1500.
                findViewById<SeekBar>(R.id.sb_music).progress = pos - cropStart
            } else {
                if (player.isPlaying) {
                    player.pause()
                }
                // Rewinding here means the next tap on play starts again from the crop start.
                player.seekTo(cropStart)
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(cropStart)}"
                findViewById<SeekBar>(R.id.sb_music).progress = 0
            }
        }
    }

    /**
     * Kept so onDestroy can dispose of a conversion that is still running.
     */
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topbar).setTitle("变调变速")
        findViewById<QMUITopBarLayout>(R.id.topbar).addLeftBackImageButton().setOnClickListener { finish() }

        // Disable QMUI swipe-back
        val swipeLayout = (findViewById<View>(android.R.id.content) as? ViewGroup)
                ?.getChildAt(0)
        if (swipeLayout is SwipeBackLayout) {
            swipeLayout.setEnableSwipeBack(false)
        }

        // Get media model
        mMediaModel = intent.getParcelableExtra<MediaModel>("Model") ?: run {
            // Leaving before setup keeps later code from reading the uninitialized lateinit model.
            finish()
            return
        }

        // Setup player and controls
        setupPlayer()
        bindControls()
        // The speed starts at index 0, its lower bound, so the reduce button starts disabled
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_speed).isEnabled = false

        // Setup CropView
        findViewById<CropView>(R.id.crop_view).post {
            // Deferred with post, so the refresh runs on a later pass of the main loop instead of
            // inside initViews.
            findViewById<CropView>(R.id.crop_view).refreshView()
        }

        showBannerAds(findViewById<FrameLayout>(R.id.fl_ad1), findViewById<FrameLayout>(R.id.fl_ad2))
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_speed
    }

    /**
     * The list holds Any because index 0 is the Int 0. Indexes 1 to 4 become the atempo factor in
     * changeSpeed.
     */
    private val speedOptions = arrayListOf<Any>(0, 0.5f, 0.75f, 1.5f, 2f)

    private fun setupPlayer() {
        // MediaPlayer accepts setDataSource only after a reset. The reset lets a newly picked file
        // replace the current one.
        player.reset()
        try {
            player.setDataSource(mMediaModel.path)
            player.setLooping(false)
            // prepare is synchronous, so the duration can be read as soon as it returns. Any
            // failure while setting the source or preparing ends setup early.
            player.prepare()
        } catch (e: Exception) {
            closeOnBadMedia()
            return
        }

        player.setOnPreparedListener {
            if (!mediaReady) {
                val duration = it.duration
                val durationText = MediaUtils.formatTime(duration)
                findViewById<TextView>(R.id.tv_crop).text = "已选：$durationText"
                findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                findViewById<TextView>(R.id.tv_all).text = "全部：$durationText"
                findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                findViewById<TextView>(R.id.tv_time2).text = durationText
                findViewById<SeekBar>(R.id.sb_music).apply {
                    max = player.duration
                    progress = 0
                }
                // Hands the full duration to the CropView and registers this screen as the
                // receiver of crop changes.
                findViewById<CropView>(R.id.crop_view).setListener(player.duration, this)
                cropEnd = player.duration
                mediaReady = true
            }
        }

        player.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
        }

        findViewById<TextView>(R.id.tv_title).text = mMediaModel.name

        // Play and pause share one button. Starting again does not add a second timer, because
        // startProgressUpdates returns early while one runs.
        findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener {
            if (player.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
                player.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_pause)
                player.start()
                startProgressUpdates()
            }
        }

        // SeekBar 拖动预览
        findViewById<SeekBar>(R.id.sb_music).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // SeekBar calls this for programmatic changes too, so tv_time1 follows the crop offset
            // during playback as well as while dragging.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tv_time1).text = MediaUtils.formatTime(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                userSeeking = true
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                userSeeking = false
                // The bar holds an offset into the crop, so cropStart is added back to get the
                // absolute position to seek to.
                player.seekTo(cropStart + findViewById<SeekBar>(R.id.sb_music).progress)
            }
        })

        findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
            // Saving is refused when neither speed nor pitch changed.
            if (speedIndex == 0 && toneIndex == 0) {
                showWarning(findViewById<QMUITopBarLayout>(R.id.topbar), "未改变，无需保存")
                return@setOnClickListener
            }
            // Crops shorter than one second are refused.
            if (cropEnd - cropStart < 1000) {
                showWarning(findViewById<QMUITopBarLayout>(R.id.topbar), "裁剪时长最短1秒钟")
                return@setOnClickListener
            }
            // Once storage permission is granted, saving goes through the ad step. The conversion
            // itself starts in onAdFinished.
            PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                override fun onGranted() { showAdIfNeeded() }
            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }

        // The speed buttons step through speedOptions, and each one disables itself at its end of
        // the list.
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_speed).setOnClickListener {
            speedIndex--
            findViewById<TextView>(R.id.tv_speed_v).text = "${speedOptions[speedIndex]}"
            findViewById<QMUIAlphaImageButton>(R.id.qib_add_speed).isEnabled = true
            if (speedIndex == 0) findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_speed).isEnabled = false
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_add_speed).setOnClickListener {
            speedIndex++
            findViewById<TextView>(R.id.tv_speed_v).text = "${speedOptions[speedIndex]}"
            findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_speed).isEnabled = true
            // The last index is 4, the 2x option.
            if (speedIndex == speedOptions.size - 1) findViewById<QMUIAlphaImageButton>(R.id.qib_add_speed).isEnabled = false
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_tone).setOnClickListener {
            toneIndex--
            findViewById<TextView>(R.id.tv_tone_v).text = "$toneIndex"
            findViewById<QMUIAlphaImageButton>(R.id.qib_add_tone).isEnabled = true
            // The pitch stops at -10 semitones.
            if (toneIndex == -10) findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_tone).isEnabled = false
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_add_tone).setOnClickListener {
            toneIndex++
            findViewById<TextView>(R.id.tv_tone_v).text = "$toneIndex"
            findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_tone).isEnabled = true
            // The pitch stops at +10 semitones.
            if (toneIndex == 10) findViewById<QMUIAlphaImageButton>(R.id.qib_add_tone).isEnabled = false
        }
    }

    private fun startProgressUpdates() {
        if (progressRunning) return
        progressRunning = true
        resetExecutor(false)
        // resetExecutor clears the flag; it is set again so that onDestroy stops this timer.
        progressRunning = true
        // The timer thread only posts an empty message. The handler reads the player and updates
        // the views on the main thread.
        executor!!.scheduleAtFixedRate({ playbackHandler.sendEmptyMessage(0) }, 0, 50, TimeUnit.MILLISECONDS)
    }

    private fun bindControls() {
        val pickMediaLauncher = registerForActivityResult(PickerMediaContract(), object : ActivityResultCallback<PickerMediaResult> {
            override fun onActivityResult(result: PickerMediaResult) {
                // Only the first picked item is used. A file with the same path as the current one
                // is ignored, which leaves the crop and the player untouched.
                if (result.isPicker()) {
                    val newMedia = result.resultData[0]
                    if (mMediaModel.path != newMedia.path){
                        mMediaModel = newMedia
                        mediaReady = false
                        setupPlayer()
                    }
                }
            }
        })
        findViewById<LinearLayout>(R.id.ll_pick_audio).setOnClickListener(
                AudioPickClickListener(pickMediaLauncher)
        )
    }

    override fun onAdFinished() {
        super.onAdFinished()
        findViewById<QMUITopBarLayout>(R.id.topbar).post {
            // Pitch goes first because changeTone chains into changeSpeed when a speed is also
            // set. With no pitch change, changeSpeed works straight from the source.
            if (toneIndex != 0) changeTone() else changeSpeed(null)
        }
    }

    /**
     * The position is saved before the pause, which leaves it unchanged.
     */
    override fun onPause() {
        // Position is saved whether playing or paused; onResume seeks back to it.
        resumePosition = player.currentPosition
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.seekTo(resumePosition)
    }

    override fun onDestroy() {
        super.onDestroy()
        resetExecutor(true)
        ffmpegSubscriber?.dispose()
        // Pending ticks are dropped before release, so none of them reads currentPosition from a
        // released player.
        playbackHandler.removeCallbacksAndMessages(null)
        player.release()
    }

    override fun onUpdateTime(start: Int, end: Int) {
        if (cropStart != start) {
            cropStart = start
            // Only a moved start seeks the player. Moving just the end keeps the current position,
            // and the handler rewinds once playback passes cropEnd.
            player.seekTo(cropStart)
        }
        if (cropEnd != end) {
            cropEnd = end
        }
        findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(cropEnd - cropStart)
        findViewById<TextView>(R.id.tv_crop).text = "已选：${findViewById<TextView>(R.id.tv_time2).text}"
        findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(cropStart)}"
        // The bar covers only the crop. For example, a crop of 2000–5000 gives a max of 3000.
        findViewById<SeekBar>(R.id.sb_music).max = cropEnd - cropStart
    }

    private fun changeTone() {
        showLoading("变调中")
        // With no speed change this file is the final output in the music folder. Otherwise it is
        // an intermediate file in the temp path that changeSpeed reads and then deletes.
        var path = if (speedIndex == 0) App.getContext().musicDirPath else App.getContext().tempPath
        val outputPath = "$path/${FileUtils.createFileName()}.mp3"
        val cmd = RxFFmpegCommandList()
        cmd.append("-i")
        cmd.append(mMediaModel.path)
        cmd.append("-ss")
        // -ss and -t keep the milliseconds. For example, a 2500–4800 ms crop becomes a start of
        // 2.5 and a length of 2.3.
        cmd.append("${cropStart / 1000.0}")
        cmd.append("-t")
        cmd.append("${(cropEnd-cropStart) / 1000.0}")
        // For toneIndex 6, the factor 2^(6/12) is about 1.414, so asetrate gives about 67882 Hz,
        // which raises the pitch and speeds it up. atempo of about 0.707 then restores the
        // duration.
        cmd.append("-filter_complex")
        // Shift pitch by semitones while keeping the original tempo; the source is brought to the
        // 48000 Hz that asetrate counts from first
        cmd.append("aresample=48000,asetrate=48000*2^($toneIndex/12),atempo=1/2^($toneIndex/12)")
        cmd.append(outputPath)
        val subscriber: RxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                // When no speed is set the tone file is final: it is scanned into the media store
                // and the screen closes. Otherwise it goes on to changeSpeed.
                if (speedIndex == 0) {
                    MediaUtils.scanFile(mContext, outputPath)
                    Toast.makeText(this@SpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    changeSpeed(outputPath)
                }
            }

            override fun onProgress(
                progress: Int,
                progressTime: Long
            ) {
                println("Speed-Change-Tone-progress: $progress")
            }

            override fun onCancel() {
                println("Speed-Change-Tone-onCancel")
            }

            override fun onError(message: String) {
                hideLoading()
                showErrorTip(findViewById<QMUITopBarLayout>(R.id.topbar),"音频有误或已被处理过！")
            }
        }
        // A later conversion replaces this reference, so only the most recent one is disposed of
        // in onDestroy.
        ffmpegSubscriber = subscriber
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd.build()).subscribe(subscriber)
    }

    private fun changeSpeed(path: String?) {
        showLoading("变速中")
        // The speed pass always writes the final file to the music folder.
        val outputPath = "${App.getContext().musicDirPath}/${FileUtils.createFileName()}.mp3"
        val cmd = RxFFmpegCommandList()
        // Without a tone file the crop range is applied here, to the input, so the tempo filter
        // only sees the chosen part of the source.
        if (path.isNullOrEmpty()) {
            // Placed before -i, these act as input options, so FFmpeg seeks in the source before
            // decoding.
            cmd.append("-ss")
            cmd.append("${cropStart / 1000.0}")
            cmd.append("-t")
            cmd.append("${(cropEnd - cropStart) / 1000.0}")
        }
        cmd.append("-i")
        cmd.append(
                if (path.isNullOrEmpty()) {
                    mMediaModel.path
                } else {
                    path
                }
        )
        // For example, speedIndex 3 gives atempo=1.5, and a 60-second crop comes out at 40
        // seconds.
        cmd.append("-filter_complex")
        // Only the tempo filter runs here; a tone file from changeTone is already cropped.
        cmd.append("atempo=${speedOptions[speedIndex]}")
        cmd.append(outputPath)
        val subscriber: RxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                // Removes the intermediate tone file after the sped-up copy has been written.
                FileUtils.deleteFile(path)
                MediaUtils.scanFile(mContext, outputPath)
                Toast.makeText(this@SpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(
                progress: Int,
                progressTime: Long
            ) {
                println("Speed-progress: $progress")
            }

            override fun onCancel() {
                println("Speed-onCancel")
            }

            override fun onError(message: String) {
                hideLoading()
                showErrorTip(findViewById<QMUITopBarLayout>(R.id.topbar),"音频有误或已被处理过！")
            }
        }
        ffmpegSubscriber = subscriber
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd.build()).subscribe(subscriber)
    }

    /**
     * Acts only while the timer runs. It stops the current executor and, unless the shutdown is
     * forced, sets up a fresh two-thread executor in finally. It always clears progressRunning, so
     * callers that keep the timer running must set the flag again.
     */
    private fun resetExecutor(forceShutdown: Boolean) {
        if (progressRunning) {
            progressRunning = false
            try {
                executor?.shutdown()
                executor = null
                // The finally block still runs after this return, but a forced shutdown leaves
                // executor null.
                if (forceShutdown) return
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!forceShutdown) executor = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    companion object {

        fun start(
            context: Context?,
            model: MediaModel
        ) {
            // A null context does nothing. The "Model" key matches the extra that initViews reads.
            context?.startActivity<SpeedActivity>("Model" to model)
        }
    }

}
