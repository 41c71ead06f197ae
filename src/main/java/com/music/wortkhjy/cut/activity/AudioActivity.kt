/*
 * Plays a picked media file with MediaPlayer, lets the user mark a start and end through CropView
 * callbacks, and cuts that span to an MP3 with RxFFmpeg. The selection lives in startOffset and
 * endOffset, in milliseconds, and the seek bar, the progress handler and the FFmpeg command all
 * read it. A fixed-rate executor posts a message every 50 ms to ProgressHandler on the main
 * looper, which moves the seek bar and rewinds at endOffset. The cut runs only after the storage
 * permission is granted and onAdFinished posts CutTask. The result is saved under the app's music
 * directory and the screen then closes.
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
import android.widget.SeekBar
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher

import com.music.wortkhjy.cut.App
import com.music.wortkhjy.cut.R
import com.music.cut.base.BaseAdActivity
import com.music.wortkhjy.cut.entity.MediaModel
import com.music.wortkhjy.cut.entity.PickerMediaParameter
import com.music.wortkhjy.cut.util.FileUtils
import com.music.wortkhjy.cut.util.MediaUtils
import com.music.wortkhjy.cut.util.PermissionUtils
import com.music.wortkhjy.cut.view.CropView
import com.music.wortkhjy.cut.view.PickerMediaContract
import com.qmuiteam.qmui.arch.SwipeBackLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import kotlinx.android.synthetic.main.activity_audio.*

import org.jetbrains.anko.internals.AnkoInternals

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@SuppressLint("SetTextI18n")
class AudioActivity : BaseAdActivity(), CropView.Listener {

    companion object {
        /**
         * Does nothing when context is null; otherwise it passes model under the "Model" extra,
         * the key that initViews reads back.
         */
        fun start(context: Context?, model: MediaModel) {
            context?.let {
                AnkoInternals.internalStartActivity(it, AudioActivity::class.java, arrayOf("Model" to model))
            }
        }
    }

    /**
     * One player serves the activity's whole life: preparePlayer resets and reuses it for each
     * picked file, and onDestroy releases it.
     */
    private val mediaPlayer = MediaPlayer()
    /**
     * Bound to the main looper, so handleMessage may touch views even though the executor thread
     * sends the messages.
     */
    private val progressHandler = ProgressHandler(Looper.getMainLooper())


    /**
     * Lets start and stop of the progress timer happen once per run.
     */
    private var timerRunning: Boolean = false
    private var executor: ScheduledThreadPoolExecutor? = null
    /**
     * True while the user drags the seek bar, so that ProgressHandler leaves the bar alone.
     */
    private var seeking: Boolean = false
    /**
     * Bounds of the selection in ms of the source; startOffset begins at 0, and endOffset is set
     * to the full duration in the ready block.
     */
    private var startOffset: Int = 0
    private var endOffset: Int = 0
    private lateinit var mMediaModel: MediaModel
    /**
     * Keeps the ready block from running twice for one file; it is cleared when a new file is
     * picked.
     */
    private var prepared: Boolean = false
    private var savedPosition: Int = 0
    /**
     * Held so that onDestroy can dispose a running extraction.
     */
    private var subscriber: RxFFmpegSubscriber? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_audio
    }

    override fun initViews() {
        topBarLayout.setTitle("音频提取")
        topBarLayout.addLeftBackImageButton().setOnClickListener { finish() }

        // A missing extra closes the screen at once and skips all of the setup below.
        mMediaModel = intent.getParcelableExtra("Model") ?: run { finish();return }
        preparePlayer()

        val contentView = findViewById<View>(android.R.id.content) as? ViewGroup
        // Swipe-back is switched off only when the first child of the content root is a
        // SwipeBackLayout.
        if (contentView?.getChildAt(0) is SwipeBackLayout) {
            val viewGroup = findViewById<View>(android.R.id.content) as? ViewGroup
            (viewGroup?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }

        cropView.setCropMusicResource(R.mipmap.ic_crop_video)
        // refreshView is posted so that it runs after the view has been laid out.
        cropView.post(object : Runnable {
            override fun run() {
                cropView.refreshView()
            }
        })

        // Only the first picked item is used, and picking the same path again leaves the current
        // player and selection untouched.
        val launcher: ActivityResultLauncher<PickerMediaParameter> =
            registerForActivityResult(PickerMediaContract()) { pickerMediaResult ->
                if (pickerMediaResult.isPicker) {
                    val pickerModel = pickerMediaResult.resultData[0]
                    if (mMediaModel.path != pickerModel.path) {
                        mMediaModel = pickerModel
                        // prepared is cleared first so that the ready block fills in the new
                        // file's duration.
                        prepared = false
                        preparePlayer()
                    }
                }
            }
        pick_music.setOnClickListener(VideoPickClickListener(launcher))
        showBannerAds(adView, adLayout)
    }


    /**
     * Extraction starts only from here, after the ad flow that a granted permission triggers
     * through showAdIfNeeded.
     */
    override fun onAdFinished() {
        super.onAdFinished()
        topBarLayout.post(CutTask())
    }

    private inner class CutTask : Runnable {
        override fun run() {
            extractAudio()
        }
    }

    /**
     * If the file cannot be set or prepared, the screen closes through closeOnBadMedia and none of
     * the listeners below are attached.
     */
    private fun preparePlayer() {
        mediaPlayer.reset()
        try {
            mediaPlayer.setDataSource(mMediaModel.path)
            mediaPlayer.isLooping = false
            mediaPlayer.prepare()
        } catch (e: Exception) {
            closeOnBadMedia()
            return
        }
        mediaPlayer.setOnPreparedListener {
            if (!prepared) {
                val formatDuration = MediaUtils.formatTime(mediaPlayer.duration)
                tv_crop.text = "已选：$formatDuration"
                tv_play.text = "播放：00:00:00"
                tv_all.text = "全部：$formatDuration"
                tv_time1.text = "00:00:00"
                tv_time2.text = formatDuration

                // At first the bar spans the whole duration; onUpdateTime later narrows it to the
                // length of the selection.
                sb_music.max = mediaPlayer.duration
                sb_music.progress = 0

                cropView.setListener(mediaPlayer.duration, this@AudioActivity)
                endOffset = mediaPlayer.duration
                prepared = true
            }
        }
        mediaPlayer.setOnCompletionListener {
            btn_play.setImageResource(R.mipmap.ic_play)
        }
        tv_title.text = mMediaModel.name
        // Starting playback also starts the timer, but pausing leaves it running, so
        // ProgressHandler keeps reading the paused position.
        btn_play.setOnClickListener {
            if (mediaPlayer.isPlaying) {
                btn_play.setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
            } else {
                btn_play.setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                startProgressTimer()
            }
        }
        sb_music.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_time1.text = MediaUtils.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seeking = false
                // The bar is relative to the selection, so the start is added back: progress 3000
                // with startOffset 2000 seeks to 5000.
                mediaPlayer.seekTo(startOffset + sb_music.progress)
            }
        })
        btn_cut.setOnClickListener {
            // Selections shorter than 1000 ms are refused here.
            if ((endOffset - startOffset) < 1000) {
                showWarning(topBarLayout, "裁剪时长最短1秒钟")
            } else {
                // Asks for MANAGE_EXTERNAL_STORAGE; nothing happens until it is granted.
                PermissionUtils.requestPermission(
                    this@AudioActivity,
                    object : PermissionUtils.PermissionCallback {
                        override fun onGranted() {
                            showAdIfNeeded()
                        }
                    },
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
            }
        }

    }

    /**
     * Builds an FFmpeg command that cuts the selection from the source, drops the video with -vn
     * and encodes MP3 into a new file in the music directory.
     */
    private fun extractAudio() {
        showLoading("提取中")
        val context = App.getContext()
        val output = "${context.musicDirPath}/${FileUtils.createFileName()}.mp3"
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(mMediaModel.path)
        commands.append("-ss")
        // FFmpeg gets seconds with the milliseconds kept: a 2500 ms start becomes "-ss 2.5".
        commands.append((startOffset / 1000.0).toString())
        commands.append("-t")
        // The length too: a 1999 ms selection becomes "-t 1.999".
        commands.append(((endOffset - startOffset) / 1000.0).toString())
        commands.append("-vn")
        commands.append("-acodec")
        commands.append("mp3")
        commands.append(output)
        // Stored in the field so that onDestroy can dispose it.
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                // The output is scanned so that it shows up in the media library, then a toast
                // confirms the save and the screen closes.
                MediaUtils.scanFile(mContext, output)
                val toast = Toast.makeText(
                    this@AudioActivity,
                    "已保存",
                    Toast.LENGTH_SHORT
                )
                toast.show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Audio-progress: $progress")
            }

            override fun onCancel() {
                println("Audio-onCancel")
            }

            // On failure the loading view is hidden and the screen stays open.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBarLayout, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commands.build())
            .subscribe(subscriber)
    }

    /**
     * Runs on the main looper for each timer tick, and every message is handled the same way,
     * whatever its what value.
     */
    private inner class ProgressHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // While the user drags, ticks are dropped so that the bar does not jump under the
            // finger.
            if (seeking) {
                return
            }
            val position = mediaPlayer.currentPosition
            // The seek bar is relative to the selection: at position 5000 with startOffset 2000 it
            // shows 3000.
            // At or past endOffset playback rewinds; a pause before it keeps its place.
            if (position < endOffset) {
                tv_play.text = "播放：" + MediaUtils.formatTime(position)
                sb_music.progress = position - startOffset
            } else {
                // Example: with startOffset 2000 and endOffset 8000, at position 8000 playback
                // pauses, returns to 2000 and the bar resets to 0.
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                }
                mediaPlayer.seekTo(startOffset)
                btn_play.setImageResource(R.mipmap.ic_play)
                tv_play.text = "播放：" + MediaUtils.formatTime(startOffset)
                sb_music.progress = 0
            }
        }
    }

    /**
     * Returns at once when the timer is already running, so pressing play again does not stack
     * timers.
     */
    private fun startProgressTimer() {
        if (timerRunning) {
            return
        }
        timerRunning = true
        // Called while timerRunning is already true, so the stop call shuts down any old executor
        // and, as recycle is false, makes the fresh one used below. It clears the flag, which is
        // set again so that onDestroy stops this timer.
        stopProgressTimer(false)
        timerRunning = true
        // Ticks every 50 ms from the start on the executor's thread and only sends a message; the
        // view work happens in ProgressHandler.
        executor!!.scheduleAtFixedRate(object : Runnable {
            override fun run() {
                progressHandler.sendEmptyMessage(0)
            }
        }, 0, 50, TimeUnit.MILLISECONDS)
    }

    // Shuts the executor down; unless recycling, a fresh one replaces it.
    private fun stopProgressTimer(recycle: Boolean) {
        // Returns early when the timer is not running, so the recycle flag is ignored and no new
        // executor is made.
        if (!timerRunning) {
            return
        }
        timerRunning = false
        try {
            if (executor != null) {
                executor!!.shutdown()
                executor = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // With recycle true, as from onDestroy, executor stays null.
            if (!recycle) {
                executor = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    /**
     * The timer and the FFmpeg job stop, and pending ticks are removed, before the player is
     * released.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopProgressTimer(true)
        subscriber?.dispose()
        progressHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
    }

    override fun onPause() {
        // Position is saved whether playing or paused, and restored on resume.
        savedPosition = mediaPlayer.currentPosition
        if (mediaPlayer.isPlaying) {
            btn_play.setImageResource(R.mipmap.ic_play)
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Returns to the spot saved in onPause but does not restart playback.
        mediaPlayer.seekTo(savedPosition)
    }

    /**
     * CropView callback carrying the selection in ms. Only a changed start moves the player, so
     * dragging just the end keeps the current position.
     */
    override fun onUpdateTime(startOffset: Int, endOffset: Int) {
        if (this@AudioActivity.startOffset != startOffset) {
            this@AudioActivity.startOffset = startOffset
            mediaPlayer.seekTo(startOffset)
        }
        if (this@AudioActivity.endOffset != endOffset) {
            this@AudioActivity.endOffset = endOffset
        }
        tv_time2.text = MediaUtils.formatTime(this@AudioActivity.endOffset - this@AudioActivity.startOffset)
        tv_crop.text = "已选：" + tv_time2.text
        tv_play.text = "播放：" + MediaUtils.formatTime(this@AudioActivity.startOffset)
        // Example: a start of 2000 and an end of 8000 give a bar max of 6000, and the length
        // labels show 6000 ms.
        sb_music.max = endOffset - startOffset
    }
}
