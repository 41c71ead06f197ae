/*
 * Lets the user apply a voice effect to one audio file, preview it, trim it and save the result as
 * a WAV file. The MediaModel comes in the intent and is played by a single MediaPlayer. A 50 ms
 * timer posts to a main-thread Handler, which moves the SeekBar within the crop range that
 * CropView reports through onUpdateTime. Choosing an effect runs an FFmpeg filter on the original
 * file into a temporary WAV that becomes the player's source; saving runs the same filter again on
 * the original with the crop offsets. startTime, endTime, outputPath and the adapter's selection
 * are shared by these paths, and saving goes through permission, then the ad, then saveAudio in
 * that order.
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
import android.widget.SeekBar
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.music.cut.base.BaseAdActivity
import com.music.wortkhjy.cut.App
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.adapter.TransformAdapter
import com.music.wortkhjy.cut.entity.MediaModel
import com.music.wortkhjy.cut.util.FileUtils
import com.music.wortkhjy.cut.util.MediaUtils
import com.music.wortkhjy.cut.util.PermissionUtils
import com.music.wortkhjy.cut.util.TransformSource
import com.music.wortkhjy.cut.view.CropView
import com.music.wortkhjy.cut.view.PickerMediaContract
import com.qmuiteam.qmui.arch.SwipeBackLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import kotlinx.android.synthetic.main.activity_voice.*

import org.jetbrains.anko.startActivity

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Implements CropView.Listener so the crop bar reports its range, in the same milliseconds the
 * player seeks by, through onUpdateTime.
 */
@SuppressLint("SetTextI18n")
class VoiceActivity : BaseAdActivity(), CropView.Listener {

    /**
     * Only the most recent FFmpeg job's subscriber is kept, because each run overwrites it;
     * onDestroy disposes whichever one is held.
     */
    private var subscriber: RxFFmpegSubscriber? = null
    // 变声
    private var outputPath = ""
    // 选择的模型
    private var selectedPosition = 0

    /**
     * One MediaPlayer serves the whole screen: it is reset and given a new source for the original
     * file, for each preview and for a newly picked file, and it is released only in onDestroy.
     */
    private val player = MediaPlayer()
    /**
     * Guards the prepared listeners so their UI setup runs once per load; the picker path and
     * loadOutputFile clear it before loading.
     */
    private var prepared = false
    // 模型列表
    private lateinit var mAdapter: TransformAdapter
    // 选择的媒资
    private lateinit var mMediaModel: MediaModel
    // 开始时间
    private var startTime = 0
    // 结束时间
    private var endTime = 0
    // 计时器
    private var timer: ScheduledThreadPoolExecutor? = null
    // 计时器是否运行
    private var timerRunning = false
    // seekBar是否滑动
    private var seeking = false
    // 进度条
    private val progressHandler = @SuppressLint("HandlerLeak")
    /**
     * Runs on the main looper, so each empty message from the timer thread becomes a UI update
     * here that samples player.currentPosition.
     */
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Skipped while the SeekBar is being dragged, so the thumb is not pulled back to the
            // playing position under the finger.
            if (!seeking) {
                val currentPosition = player.currentPosition
                // Playback stops at endTime, the right edge of the crop range; at or past it the
                // player rewinds to startTime and the UI resets. A pause before it keeps its place.
                if (currentPosition < endTime) {
                    tv_play.text = "播放：${MediaUtils.formatTime(currentPosition)}"
                    // The bar counts from the crop start: position 5200 with startTime 2000 puts
                    // the thumb at 3200.
                    sb_music.progress = currentPosition - startTime
                } else {
                    if (player.isPlaying)
                        player.pause()
                    player.seekTo(startTime)
                    ibPlay.setImageResource(R.mipmap.ic_play)
                    tv_play.text = "播放：${MediaUtils.formatTime(startTime)}"
                    sb_music.progress = 0
                }
            }
        }
    }
    // 上次位置
    private var pausePosition = 0

    companion object {

        /**
         * A null context is ignored; the extra key Model must match the one initViews reads, or
         * the screen closes at once.
         */
        fun start(context: Context?, model: MediaModel) {
            if (context == null)
                return
            context.startActivity<VoiceActivity>("Model" to model)
        }
    }

    override fun getLayoutId() = R.layout.activity_voice

    override fun initViews() {
        tbMusicTrim.setTitle("变声")
        tbMusicTrim.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        val model = intent.getParcelableExtra<MediaModel>("Model")
        // Without a MediaModel extra there is nothing to play, so the screen closes before any
        // player or listener setup.
        if (model == null) {
            finish()
            return
        }
        mMediaModel = model
        // 初始化
        initPlayer()
        // 配置监听器
        setupListeners()
        val mContentView = findViewById<View>(android.R.id.content) as? ViewGroup
        // When the content's first child is a SwipeBackLayout, its swipe-back gesture is turned
        // off for this screen.
        if (mContentView?.getChildAt(0) is SwipeBackLayout) {
            (mContentView.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }
        // refreshView is posted rather than called directly, so it runs on a later main-thread
        // pass after the rest of this setup.
        cvVideoTrimBar.post {
            cvVideoTrimBar.refreshView()
        }
        // Only a pick with a different path replaces the media, reloads the player and returns the
        // effect list to item 0; picking the same file changes nothing.
        val launcher = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                val pickerModel = result.resultData[0]
                if (mMediaModel.path != pickerModel.path) {
                    // The result belongs to the old file, which may be outputPath itself; forgetting
                    // it keeps a later effect or save from deleting that file.
                    outputPath = ""
                    mMediaModel = pickerModel
                    // Cleared before initPlayer so its prepared listener redoes the labels and the
                    // crop binding for the new file.
                    prepared = false
                    initPlayer()
                    // Only the list's highlight is reset; selectedPosition keeps its old value,
                    // and ibSave refuses to save while the adapter's selection is 0.
                    mAdapter.selectPosition(0)
                }
            }
        }
        libMusictrimChooseA.setOnClickListener(AudioPickClickListener(launcher))
        showBannerAds(adMusicContent, adContainer)
    }

    /**
     * Loads mMediaModel.path synchronously; if setDataSource or prepare throws, closeOnBadMedia is
     * called and no listeners are attached.
     */
    private fun initPlayer() {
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
                val duration = MediaUtils.formatTime(player.duration)
                tv_crop.text = "已选：$duration"
                tv_play.text = "播放：00:00:00"
                tv_all.text = "全部：$duration"
                tv_time1.text = "00:00:00"
                tv_time2.text = duration
                sb_music.max = player.duration
                sb_music.progress = 0
                /**
                 * 绑定SeekBar到CropView
                 */
                cvVideoTrimBar.setListener(player.duration, this)
                // endTime starts at the full length, so the first crop range is the whole file;
                // startTime is left as is here, while loadOutputFile also resets it to 0.
                endTime = player.duration
                prepared = true
            }
        }
        player.setOnCompletionListener {
            ibPlay.setImageResource(R.mipmap.ic_play)
        }
        tv_title.text = mMediaModel.name
    }

    /**
     * 配置监听器：
     *
     *
     * 播放器按钮
     * SeekBar滑动监听
     * Adapter点击监听
     */
    private fun setupListeners() {
        //点击播放/暂停
        ibPlay.setOnClickListener {
            // The button follows the player's actual state; each start also calls
            // startProgressTimer, which builds the timer only once.
            if (player.isPlaying) {
                ibPlay.setImageResource(R.mipmap.ic_play)
                player.pause()
            } else {
                ibPlay.setImageResource(R.mipmap.ic_pause)
                player.start()
                startProgressTimer()
            }
        }
        //SeekBar滑动监听
        sb_music.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // progress is relative to the crop start, so this label shows the offset into the
            // range, not the position in the file.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tv_time1.text = MediaUtils.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                // Converts back to a file position: progress 3000 with startTime 2000 seeks to
                // 5000.
                player.seekTo(sb_music.progress + startTime)
            }
        })
        mAdapter = TransformAdapter(TransformSource.getVoiceTypes())
        // Playback is paused first, since the preview that follows resets the player.
        mAdapter.setOnItemClickListener { _, _, position ->
            if (player.isPlaying) {
                ibPlay.setImageResource(R.mipmap.ic_play)
                player.pause()
            }
            // Item 0 means no effect, so the original file is reloaded as the preview; any other
            // item renders a new preview with changeVoice. Nothing happens when selectPosition
            // returns false.
            if (mAdapter.selectPosition(position)) {
                if (position != 0) {
                    selectedPosition = position
                    changeVoice()
                } else {
                    // outputPath now names the original file, which is why the cleanup in both
                    // FFmpeg callbacks compares it with mMediaModel.path before deleting.
                    outputPath = mMediaModel.path
                    loadOutputFile()
                }
            }
        }
        recycler_voice.layoutManager = GridLayoutManager(this, 4)
        (recycler_voice.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_voice.adapter = mAdapter

        ibSave.setOnClickListener {
            // Checks the adapter's selection, not selectedPosition, then requires at least 1000 ms
            // between crop start and end: a range from 2500 to 3400 is 900 ms and is refused.
            if (mAdapter.selectedPosition == 0) {
                showWarning(tbMusicTrim, "没有变声，无需保存")
            } else if (endTime - startTime < 1000) {
                showWarning(tbMusicTrim, "裁剪时长最短1秒钟")
            } else {
                // Saving continues only through onGranted and then the ad flow; onAdFinished
                // starts the actual export.
                PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        showAdIfNeeded()
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
            }
        }
    }

    override fun onAdFinished() {
        super.onAdFinished()
        // saveAudio is posted to the toolbar's queue so it runs on the main thread as a separate
        // step, not inside the ad callback.
        tbMusicTrim.post {
            saveAudio()
        }
    }

    /**
     * 开始计时器
     */
    private fun startProgressTimer() {
        // The flag is set first because stopTimer only acts while it is true; that call shuts down
        // any old executor and puts a fresh one in timer, and the flag, which stopTimer clears, is
        // set again before scheduling.
        if (!timerRunning) {
            timerRunning = true
            // 重建计时器，stopTimer 会清除运行标记，需重新置位以便销毁时能停止
            stopTimer(false)
            timerRunning = true
            // Ticks every 50 ms starting at once; pausing never stops the timer, so ticks continue
            // until onDestroy calls stopTimer(true).
            timer!!.scheduleAtFixedRate({ progressHandler.sendEmptyMessage(0) }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * 停止计时器
     */
    private fun stopTimer(destroy: Boolean) {
        // Does nothing when no timer is marked running. With destroy true it only shuts down; with
        // false it also puts a new two-thread executor in timer for startProgressTimer to schedule
        // on.
        if (timerRunning) {
            timerRunning = false
            try {
                if (timer != null) {
                    timer!!.shutdown()
                    timer = null
                }
                if (destroy) return

            } catch (e: Exception) {
                e.printStackTrace()
                if (destroy) return
            }
            timer = ScheduledThreadPoolExecutor(2)
        }
    }

    /**
     * 变声
     */
    private fun changeVoice() {
        // The input is always the original mMediaModel.path, so effects never stack on an earlier
        // preview; each run writes a new WAV in the temp directory.
        showLoading("变声中")
        val outputFile = "${App.getContext().getTempPath()}/${FileUtils.createFileName()}.wav"
        val command = RxFFmpegCommandList()
        command.append("-i")
        command.append(mMediaModel.path)
        val transformType = mAdapter.getItem(selectedPosition)
        val cmd = transformType.cmd
        // A voice type with a null or empty cmd gives a plain conversion to WAV with no filter.
        if (!cmd.isNullOrEmpty()) {
            command.append("-filter_complex")
            command.append(cmd)
        }
        command.append(outputFile)
        subscriber = object : RxFFmpegSubscriber() {

            override fun onFinish() {
                println("Voice-change-onFinish")
                hideLoading()
                // The previous preview is deleted once the new one exists, but never when
                // outputPath is empty or points at the original file.
                if (outputPath.isNotEmpty() && outputPath != mMediaModel.path) {
                    FileUtils.deleteFile(outputPath)
                }
                outputPath = outputFile
                loadOutputFile()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Voice-change-progress: $progress")
            }

            // On failure outputPath and the player stay on the previous source.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(tbMusicTrim, "音频有误或已被处理过！")
            }

            override fun onCancel() {
                println("Voice-change-onCancel")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(command.build()).subscribe(subscriber)
    }

    private fun saveAudio() {
        showLoading("保存中")
        // Writes into the music directory rather than the temp one, and runs the filter again on
        // the original file instead of copying the preview.
        val outputFile = "${App.getContext().getMusicDirPath()}/${FileUtils.createFileName()}.wav"
        val command = RxFFmpegCommandList()
        command.append("-i")
        command.append(mMediaModel.path)
        command.append("-ss")
        // Seconds keep the milliseconds: startTime 2500 and endTime 7900 give -ss 2.5 and -t 5.4.
        command.append((startTime / 1000.0).toString())
        command.append("-t")
        command.append(((endTime - startTime) / 1000.0).toString())
        val transformType = mAdapter.getItem(selectedPosition)
        val cmd = transformType.cmd
        if (!cmd.isNullOrEmpty()) {
            command.append("-filter_complex")
            command.append(cmd)
        }
        command.append(outputFile)
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                println("Voice-save-onFinish")
                hideLoading()
                // outputPath may be the original file when item 0 was chosen after another effect;
                // only a preview is deleted, as in changeVoice.
                if (outputPath != mMediaModel.path) {
                    FileUtils.deleteFile(outputPath)
                }
                MediaUtils.scanFile(mContext, outputFile)
                Toast.makeText(this@VoiceActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Voice-save-progress: $progress")
            }

            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(tbMusicTrim, "音频有误或已被处理过！")
            }

            override fun onCancel() {
                println("Voice-save-onCancel")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(command.build()).subscribe(subscriber)
    }

    /**
     * Replaces the player's source with outputPath and, once prepared, resets the labels, the crop
     * binding and the range to the whole new file.
     */
    private fun loadOutputFile() {
        prepared = false
        player.reset()
        player.setDataSource(outputPath)
        player.isLooping = false
        player.setOnPreparedListener {
            if (!prepared) {
                val duration = MediaUtils.formatTime(player.duration)
                tv_crop.text = "已选：$duration"
                tv_play.text = "播放：00:00:00"
                tv_all.text = "全部：$duration"
                tv_time1.text = "00:00:00"
                tv_time2.text = duration
                sb_music.max = player.duration
                sb_music.progress = 0
                /**
                 * 绑定SeekBar到CropView
                 */
                cvVideoTrimBar.setListener(player.duration, this)
                // The crop range goes back to 0 through the full duration, so an earlier range
                // never carries over to the new source.
                startTime = 0
                endTime = player.duration
                prepared = true
                // performClick starts playback through the same handler a tap uses, which also
                // starts the progress timer.
                ibPlay.performClick()
            }
        }
        player.setOnCompletionListener {
            ibPlay.setImageResource(R.mipmap.ic_play)
        }
        player.prepare()
    }

    /**
     * The timer is stopped, the FFmpeg subscriber disposed and queued messages dropped before the
     * player is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTimer(true)
        subscriber?.dispose()
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
    }

    override fun onPause() {
        // The position is kept so onResume can seek back to where playback stopped or was paused.
        pausePosition = player.currentPosition
        if (player.isPlaying) {
            ibPlay.setImageResource(R.mipmap.ic_play)
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.seekTo(pausePosition)
    }

    /**
     * Called by CropView with the new range; only a changed start seeks the player there. The
     * SeekBar max becomes the range length, so start 2000 and end 9000 give 7000, and tv_crop
     * repeats the formatted length from tv_time2.
     */
    override fun onUpdateTime(start: Int, end: Int) {
        if (startTime != start) {
            startTime = start
            player.seekTo(startTime)
        }
        if (endTime != end) {
            endTime = end
        }
        tv_time2.text = MediaUtils.formatTime(endTime - startTime)
        tv_crop.text = "已选：${tv_time2.text}"
        tv_play.text = "播放：" + MediaUtils.formatTime(startTime)
        sb_music.max = endTime - startTime
    }
}
