/*
 * Trims an audio file, taken from the "Model" extra or from the picker. A MediaPlayer previews it,
 * and CropView reports the chosen start and end in milliseconds through onUpdateTime. The cut
 * button runs an FFmpeg command that writes that span to a new mp3. While playing, a scheduled
 * executor posts a message every 50 ms to a main-looper handler, which moves the seek bar and the
 * play label and rewinds once playback reaches endTime. The seek bar counts from startTime, not
 * from 0, so every read or write of its progress adds or subtracts startTime.
 */
package com.music.wortkhjy.cut.activity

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

import com.music.wortkhjy.cut.App
import com.music.wortkhjy.cut.R
import com.music.cut.base.BaseAdActivity
import com.music.wortkhjy.cut.entity.MediaModel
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

@SuppressLint("SetTextI18n")
class CropActivity : BaseAdActivity(), CropView.Listener {

    /**
     * Set in initViews from the extra and replaced when the picker returns a different path;
     * initViews finishes before any use if the extra is missing.
     */
    private lateinit var mMediaModel: MediaModel
    /**
     * One player serves every file: preparePlayer resets it before each new source, and onDestroy
     * releases it.
     */
    private val player = MediaPlayer()
    private var savedPosition = 0
    private var timer: ScheduledThreadPoolExecutor? = null
    /**
     * Stays true from the first startTimer until onDestroy, and startTimer returns at once while
     * it is set, so one schedule serves all later plays.
     */
    private var timerActive = false
    /**
     * Lets the prepared listener fill the labels and endTime once per source; it is cleared when
     * the picker loads a new file.
     */
    private var prepared = false
    /**
     * True while the user drags the seek bar, so the handler does not write progress that would
     * fight the drag.
     */
    private var tracking = false
    /**
     * Selection bounds in milliseconds from the start of the media; endTime begins as the full
     * duration, and both then follow onUpdateTime.
     */
    private var startTime = 0
    private var endTime = 0
    /**
     * Kept so that onDestroy can dispose a running FFmpeg job.
     */
    private var cropSubscriber: RxFFmpegSubscriber? = null

    companion object Launcher {

        /**
         * Passes the model under the "Model" key that initViews reads back; a null context starts
         * nothing.
         */
        fun launch(context: Context?, model: MediaModel) {
            context?.startActivity<CropActivity>("Model" to model)
        }

    }

    @Suppress("DEPRECATION")
    private val handler = @SuppressLint("HandlerLeak")
    /**
     * Runs on the main thread, so the timer thread drives UI updates only through
     * sendEmptyMessage.
     */
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (tracking) {
                return
            }

            val currentPosition = player.currentPosition
            // Playback past the selected end, where it may also have stopped on its own, rewinds to
            // the selection start and resets the controls. The seek bar counts from startTime, so
            // it goes back to 0. A pause before the end keeps its place.
            if (currentPosition >= endTime) {
                if (player.isPlaying) {
                    player.pause()
                }
                player.seekTo(startTime)
                findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_play)
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(startTime)}"
                findViewById<SeekBar>(R.id.sb_music).progress = 0
                return
            }

            findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(currentPosition)}"
            // Progress is relative to the selection: at position 7500 with startTime 3000 the bar
            // shows 4500.
            findViewById<SeekBar>(R.id.sb_music).progress = currentPosition - startTime
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_crop
    }

    override fun initViews() {
        this.findViewById<QMUITopBarLayout>(R.id.top_bar).apply {
            setTitle("裁剪")
            addLeftBackImageButton().setOnClickListener { finish() }
        }

        // A missing model ends the activity and returns before preparePlayer, so mMediaModel is
        // never read while unset.
        intent.getParcelableExtra<MediaModel>("Model")?.let {
            mMediaModel = it
        } ?: run {
            finish()
            return
        }

        preparePlayer()

        // Only the content view's first child is used, and only if it is a SwipeBackLayout;
        // otherwise the cast yields null and nothing changes.
        val sideslip =
            (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as? SwipeBackLayout
        //关闭this页面的侧滑栏
        sideslip?.setEnableSwipeBack(false)
        //crop_view加载完毕后，调用该方法，会刷新试图
        findViewById<CropView>(R.id.crop_view).post {
            findViewById<CropView>(R.id.crop_view).refreshView()
        }

        val picker =
            registerForActivityResult(PickerMediaContract()) { result ->
                if (result.isPicker) {
                    // Only the first picked item is used, and picking the same path again leaves
                    // the player and the selection as they are.
                    val pickerModel = result.resultData[0]
                    if (this.mMediaModel.path != pickerModel.path) {
                        this.mMediaModel = pickerModel
                        prepared = false
                        preparePlayer()
                    }
                }
            }
        findViewById<LinearLayout>(R.id.picker_layout).setOnClickListener(PickerLaunchClickListener(
            picker))
        showBannerAds(findViewById<FrameLayout>(R.id.ad_container_1), findViewById<FrameLayout>(R.id.ad_container_2))
    }

    private fun preparePlayer() {
        player.reset()
        try {
            player.setDataSource(mMediaModel.path)
            player.isLooping = false
            player.prepare()
        } catch (e: Exception) {
            closeOnBadMedia()
            return
        }
        player.setOnPreparedListener {
            if (!prepared) {
                val time = MediaUtils.formatTime(player.duration)
                findViewById<TextView>(R.id.tv_crop).text = "已选：$time"
                findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                findViewById<TextView>(R.id.tv_all).text = "全部：$time"
                findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                findViewById<TextView>(R.id.tv_time2).text = time
                // Until CropView reports a range the bar spans the whole file; onUpdateTime later
                // narrows max to the selection.
                findViewById<SeekBar>(R.id.sb_music).max = player.duration
                findViewById<SeekBar>(R.id.sb_music).progress = 0
                findViewById<CropView>(R.id.crop_view).setListener(player.duration,
                    this@CropActivity)
                endTime = player.duration
                prepared = true
            }
        }
        player.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_play)
        }
        findViewById<TextView>(R.id.tv_title).text = mMediaModel.name
        findViewById<QMUIAlphaImageButton>(R.id.btn_play).setOnClickListener { _ ->
            if (player.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_play)
                player.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_pause)
                player.start()
                // startTimer returns at once if a schedule is already running, so repeated presses
                // do not stack timers.
                startTimer()
            }
        }
        findViewById<SeekBar>(R.id.sb_music).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Shows the offset inside the selection, not the absolute position, because
                // progress counts from startTime.
                findViewById<TextView>(R.id.tv_time1).text = MediaUtils.formatTime(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                tracking = true
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                tracking = false
                // Adds startTime back to make the relative progress absolute: progress 1200 with
                // startTime 3000 seeks to 4200.
                player.seekTo(bar.progress + startTime)
            }

        })
        findViewById<QMUIAlphaImageButton>(R.id.btn_cut).setOnClickListener {
            // Spans under one second are refused: start 2000 and end 2800 give 800, which only
            // shows a warning.
            if (endTime - startTime < 1000) {
                showWarning(findViewById(R.id.top_bar), "裁剪时长最短1秒钟")
            } else {
                PermissionUtils.requestPermission(this@CropActivity, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        showAdIfNeeded()
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
            }
        }
    }

    override fun onAdFinished() {
        super.onAdFinished()
        // Posting puts the cut on the main queue after the base class has handled the ad finish.
        findViewById<QMUITopBarLayout>(R.id.top_bar).post {
            cutAudio()
        }
    }

    private fun cutAudio() {
        showLoading("裁剪中")
        val path = App.getContext().musicDirPath + "/" + FileUtils.createFileName() + ".mp3"
        // Builds "-i source -ss start -t length output", so FFmpeg reads from the start offset for
        // the length of the span.
        val cmd = RxFFmpegCommandList().apply {
            append("-i")
            append(mMediaModel.path)
            append("-ss")
            // Seconds keep the milliseconds: startTime 2750 gives "-ss 2.75", and a 4900 ms span
            // gives "-t 4.9".
            append("${startTime / 1000.0}")
            append("-t")
            append("${(endTime - startTime) / 1000.0}")
            append(path)
        }
        cropSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                MediaUtils.scanFile(mContext, path)
                Toast.makeText(this@CropActivity, "已保存", Toast.LENGTH_SHORT).show()
                // The screen closes only after a successful save; on error it stays open with the
                // selection kept.
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Crop-progress: $progress")
            }

            override fun onCancel() {
                println("Crop-onCancel")
            }

            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(findViewById(R.id.top_bar), "音频有误或已被处理过！")
            }
        }
        // The subscriber is stored before subscribing so that onDestroy can dispose it.
        cropSubscriber?.let { RxFFmpegInvoke.getInstance().runCommandRxJava(cmd.build()).subscribe(it) }
    }

    private fun startTimer() {
        if (timerActive) {
            return
        }
        // Marks the timer as running before stopTimer(false) runs, so stopTimer does not return
        // early; it shuts down any old executor and, because destroy is false, creates a fresh one
        // that the next line uses. stopTimer clears the mark, so it is set again for onDestroy.
        timerActive = true
        stopTimer(false)
        timerActive = true
        // Ticks every 50 ms with no initial delay; each tick only posts message 0, and the handler
        // does the UI work.
        timer!!.scheduleAtFixedRate({
            handler.sendEmptyMessage(0)
        }, 0, 50, TimeUnit.MILLISECONDS)
    }

    /**
     * With destroy false, the old executor is replaced by a fresh two-thread one; with destroy
     * true, it is shut down and left null.
     */
    private fun stopTimer(destroy: Boolean) {
        if (!timerActive) {
            return
        }
        timerActive = false
        try {
            timer?.shutdown()
            timer = null
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            //非销毁时重新创建定时器
            if (!destroy) {
                timer = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        //销毁定时器
        stopTimer(true)
        cropSubscriber?.dispose()
        // Comes after stopTimer, so no new ticks arrive, and before release, so no queued tick
        // reads a released player.
        handler.removeCallbacksAndMessages(null)
        player.release()
    }

    override fun onPause() {
        // The position is saved whether playing or paused, and onResume seeks back to it.
        savedPosition = player.currentPosition
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_play)
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.seekTo(savedPosition)
    }

    /**
     * Called by CropView with new bounds; the player seeks only when start changed, so moving only
     * the end leaves playback where it is.
     */
    override fun onUpdateTime(start: Int, end: Int) {
        if (startTime != start) {
            startTime = start
            player.seekTo(startTime)
        }

        if (endTime != end) {
            endTime = end
        }

        // With start 3000 and end 8000 this shows a 5-second span, and the seek bar max becomes
        // 5000.
        findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(endTime - startTime)
        findViewById<TextView>(R.id.tv_crop).text =
            "已选：${findViewById<TextView>(R.id.tv_time2).text}"
        findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(startTime)}"
        findViewById<SeekBar>(R.id.sb_music).max = endTime - startTime
    }

}
