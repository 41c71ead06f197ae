/*
 * Previews an audio file with one MediaPlayer, lets the user pick a crop range on a CropView and
 * an output format from a grid, then runs FFmpeg through RxFFmpeg to write the cut and converted
 * copy. The MediaModel arrives in the intent or from the picker and goes through preparePlayer,
 * which loads it and wires every control. CropView reports the range through onUpdateTime into
 * startTime and endTime, which the seek bar, the progress handler and the FFmpeg command all read.
 * The confirm button checks the format and length, asks for storage permission and calls
 * showAdIfNeeded, and onAdFinished starts the conversion.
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

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.music.cut.base.BaseAdActivity
import com.music.wortkhjy.cut.App
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.adapter.TransformAdapter
import com.music.wortkhjy.cut.entity.MediaModel
import com.music.wortkhjy.cut.entity.TransformTypeModel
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

import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The class acts as CropView.Listener, so the crop view sends each range change to onUpdateTime.
 */
@SuppressLint("SetTextI18n")
class TransformActivity : BaseAdActivity(), CropView.Listener {

    /**
     * A single player serves every picked file; preparePlayer resets it and onDestroy releases it.
     */
    private val mediaPlayer = MediaPlayer()
    private lateinit var mediaModel: MediaModel
    /**
     * Keeps the prepared-listener setup from running twice for one file; picking a new file clears
     * it.
     */
    private var prepared = false
    private lateinit var subscriber: RxFFmpegSubscriber
    /**
     * True while the user drags the seek bar, so progressHandler skips its ticks and does not move
     * the thumb away from the finger.
     */
    private var seeking = false
    /**
     * Start and end of the crop range in milliseconds of the file; endTime becomes the full
     * duration once the player is prepared.
     */
    private var startTime = 0
    private var endTime = 0
    private var savedPosition = 0
    private lateinit var transformType: TransformTypeModel
    /**
     * Stays null until the first startProgressUpdates; timerRunning tells whether it is running.
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    private var timerRunning = false

    override fun getLayoutId(): Int {
        return R.layout.activity_transform
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("格式转换")
        findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener { finish() }
        val model = intent.getParcelableExtra<MediaModel>("Model")
        // Without a model the activity closes; the return keeps the code below from reading the
        // unset lateinit mediaModel.
        if (model == null) {
            finish()
            return
        }
        mediaModel = model

        preparePlayer()

        // 禁止滑动返回
        val rootView = findViewById<View>(android.R.id.content) as? ViewGroup
        if (rootView?.getChildAt(0) is SwipeBackLayout) {
            val swipeBackLayout =
                (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout
            swipeBackLayout.setEnableSwipeBack(false)
        }

        // Queued with post so refreshView runs after the current layout pass.
        findViewById<CropView>(R.id.crop).post { findViewById<CropView>(R.id.crop).refreshView() }

        // 音频文件选择按钮
        val pickerLauncher = registerForActivityResult(PickerMediaContract()) {
            if (it.isPicker) {
                // Only the first picked item is used; picking the file already loaded changes
                // nothing.
                val pickerModel = it.resultData[0]
                if (mediaModel.path != pickerModel.path) {
                    mediaModel = pickerModel
                    // Cleared so the prepared listener fills the labels and seek bar again for the
                    // new duration.
                    prepared = false
                    preparePlayer()
                }
            }
        }
        findViewById<LinearLayout>(R.id.btn_picker).setOnClickListener(
            AudioPickClickListener(pickerLauncher)
        )

        showBannerAds(findViewById<FrameLayout>(R.id.bannerLayout), findViewById<FrameLayout>(R.id.adView))
    }

    private fun preparePlayer() {
        // reset puts the player back to idle, so setDataSource can be called again after a new
        // file is picked.
        mediaPlayer.reset()
        try {
            mediaPlayer.setDataSource(mediaModel.path)
            mediaPlayer.isLooping = false
            // prepare is synchronous; any failure hands off to closeOnBadMedia and skips all the
            // wiring below.
            mediaPlayer.prepare()
        } catch (e: Exception) {
            closeOnBadMedia()
            return
        }
        mediaPlayer.setOnPreparedListener {
            if (!prepared) {
                val duration = MediaUtils.formatTime(mediaPlayer.duration)
                findViewById<TextView>(R.id.tv_crop).text = "已选：$duration"
                findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                findViewById<TextView>(R.id.tv_all).text = "全部：$duration"
                findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                findViewById<TextView>(R.id.tv_time2).text = duration

                val seekBar = findViewById<SeekBar>(R.id.sb_music)
                // The max starts at the full duration; onUpdateTime later sets it to the length of
                // the range.
                seekBar.max = mediaPlayer.duration
                seekBar.progress = 0

                findViewById<CropView>(R.id.crop).setListener(mediaPlayer.duration, this)

                // With no crop change the range therefore covers the whole file.
                endTime = mediaPlayer.duration
                prepared = true
            }
        }
        // On completion only the icon changes back to play.
        mediaPlayer.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.btn_play)
                .setImageResource(R.mipmap.ic_play)
        }
        findViewById<TextView>(R.id.tv_title).text = mediaModel.name

        // 播放和暂停
        findViewById<QMUIAlphaImageButton>(R.id.btn_play).setOnClickListener {
            if (mediaPlayer.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                // This does nothing while the timer is already running, so pressing play again
                // starts no second timer.
                startProgressUpdates()
            }
        }

        // 播放进度
        findViewById<SeekBar>(R.id.sb_music).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress counts from startTime, so this label shows time within the range.
                findViewById<TextView>(R.id.tv_time1).text = MediaUtils.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seeking = false
                // Progress is an offset into the range: with startTime 5000 and the thumb at 2000
                // the player seeks to 7000.
                mediaPlayer.seekTo(startTime + findViewById<SeekBar>(R.id.sb_music).progress)
            }
        })

        // 转换的类型
        val adapter = TransformAdapter()
        // preparePlayer builds the adapter again on each call, so loading another file resets the
        // format to the adapter's selected item.
        transformType = adapter.selectedItem
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.selectPosition(position)) {
                transformType = adapter.getItem(position)
            }
        }
        findViewById<RecyclerView>(R.id.recycler_transform).layoutManager =
            GridLayoutManager(this, 3)
        (findViewById<RecyclerView>(R.id.recycler_transform).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        findViewById<RecyclerView>(R.id.recycler_transform).adapter = adapter

        // 确定按钮
        findViewById<QMUIAlphaImageButton>(R.id.btn_right).setOnClickListener {
            val extension = mediaModel.path
            // Compared ignoring case, so a path ending in .MP3 matches a type of mp3 and is
            // refused.
            if (extension.endsWith(transformType.type, true)) {
                showWarning(findViewById<QMUITopBarLayout>(R.id.top_bar), "未改变格式，无需转换")
                return@setOnClickListener
            }
            // Example: start 2000 and end 2800 give 800, which is refused with the warning below.
            val duration = endTime - startTime
            // Ranges under 1000 ms are refused.
            if (duration >= 1000) {
                // The conversion goes on only from onGranted, through showAdIfNeeded.
                PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        showAdIfNeeded()
                    }
                }, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                return@setOnClickListener
            }
            showWarning(findViewById<QMUITopBarLayout>(R.id.top_bar), "裁剪时长最短1秒钟")
        }
    }

    override fun onUpdateTime(start: Int, end: Int) {
        // The player seeks only when the start moves, so dragging just the end handle leaves the
        // playback position where it is.
        if (startTime != start) {
            startTime = start
            mediaPlayer.seekTo(start)
        }
        if (endTime != end) {
            endTime = end
        }
        findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(endTime - startTime)
        findViewById<TextView>(R.id.tv_crop).text =
            "已选：" + findViewById<TextView>(R.id.tv_time2).text.toString()
        findViewById<TextView>(R.id.tv_play).text =
            "播放：" + MediaUtils.formatTime(startTime)
        // Example: start 3000 and end 10000 set the max to 7000, matching the range-relative
        // progress.
        findViewById<SeekBar>(R.id.sb_music).max = endTime - startTime
    }

    override fun onAdFinished() {
        super.onAdFinished()
        // Posted to the top bar so startTransform runs on the main thread after this callback
        // returns.
        findViewById<QMUITopBarLayout>(R.id.top_bar).post { startTransform() }
    }

    private fun startTransform() {
        showLoading("转换中")
        // The output goes to the music directory under a generated name, with the format type
        // lowercased as its extension.
        val outPath = App.getContext().getMusicDirPath() +
                "/" +
                FileUtils.createFileName() +
                "." +
                transformType.type.lowercase(Locale.CHINA)
        val command =
            RxFFmpegCommandList().apply {
                append("-i") // 输入设置
                append(mediaModel.path)
                append("-ss") // 设置起始时间
                // Seconds keep the milliseconds. Start 2500 and end 9800 give "-ss 2.5 -t 7.3".
                append("${startTime / 1000.0}")
                append("-t") // 设置时长
                append("${(endTime - startTime) / 1000.0}")
                // Extra options are split on single spaces into separate arguments; a null cmd
                // adds none.
                transformType.cmd?.split(" ")?.forEach {
                    append(it)
                }
                append(outPath)
            }.build()

        // Kept in a field so onDestroy can dispose a conversion that is still running.
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                println("Transform-onFinish")
                hideLoading()
                // The output path goes to MediaUtils.scanFile before the toast, and then the
                // activity closes.
                MediaUtils.scanFile(mContext, outPath)
                Toast.makeText(this@TransformActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onCancel() {
                println("Transform-onCancel")
            }

            // On error the loading view hides and the activity stays open, so the user can try
            // again.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(
                    findViewById<QMUITopBarLayout>(R.id.top_bar),
                    "音频有误或已被处理过！"
                )
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Transform-progress: $progress")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(command).subscribe(subscriber)
    }

    override fun onResume() {
        super.onResume()
        // Restores the position saved in onPause, whether the player was playing or paused.
        mediaPlayer.seekTo(savedPosition)
    }

    override fun onPause() {
        // The position is taken before pausing so onResume can seek back to it; the icon is reset
        // to match the paused player.
        savedPosition = mediaPlayer.currentPosition
        if (mediaPlayer.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_play)
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // finalStoped true keeps stopProgressUpdates from creating a new executor while the
        // activity is being destroyed.
        stopProgressUpdates(true)
        if (::subscriber.isInitialized) {
            subscriber.dispose()
        }
        // Ticks already queued are dropped before release, so none of them reads currentPosition
        // from a released player.
        progressHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
    }

    /**
     * Bound to the main looper, so view updates happen on the UI thread although the executor
     * thread sends the messages.
     */
    private val progressHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (seeking) {
                return
            }
            val currentPosition = mediaPlayer.currentPosition
            // Playback past endTime rewinds to startTime and resets the controls; a pause before it
            // keeps its place. This confines preview to the crop range.
            if (currentPosition < endTime) {
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.formatTime(currentPosition)}"
                // Example: startTime 5000 and position 8200 put the thumb at 3200.
                findViewById<SeekBar>(R.id.sb_music).progress = currentPosition - startTime
            } else {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                }
                mediaPlayer.seekTo(startTime)
                findViewById<QMUIAlphaImageButton>(R.id.btn_play).setImageResource(R.mipmap.ic_play)
                findViewById<TextView>(R.id.tv_play).text =
                    "播放：${MediaUtils.formatTime(startTime)}"
                findViewById<SeekBar>(R.id.sb_music).progress = 0
            }
        }
    }

    private fun startProgressUpdates() {
        if (timerRunning) {
            return
        }
        // The flag is set first so stopProgressUpdates passes its guard. That call shuts any
        // earlier executor and creates the fresh one that executor!! relies on. It clears the
        // flag, which is set again so that onDestroy stops this timer.
        timerRunning = true
        stopProgressUpdates()
        timerRunning = true
        // With no initial delay and a 50 ms period, the handler gets about twenty ticks a second
        // while the timer runs.
        executor!!.scheduleAtFixedRate({
            progressHandler.sendEmptyMessage(0)
        }, 0, 50, TimeUnit.MILLISECONDS)
    }

    private fun stopProgressUpdates(finalStoped: Boolean = false) {
        // A second stop, or a stop before any start, returns here and leaves the executor
        // untouched.
        if (!timerRunning) {
            return
        }
        timerRunning = false
        try {
            executor?.apply {
                // shutdown stops later periodic runs, and the field is cleared before a
                // replacement is made.
                shutdown()
                executor = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (!finalStoped) {
                // A fresh executor is created on every stop except the final one, ready for the
                // next startProgressUpdates.
                executor = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    companion object {
        /**
         * A null context starts nothing; the model goes under the "Model" key that initViews
         * reads.
         */
        fun start(context: Context?, model: MediaModel) {
            context?.startActivity<TransformActivity>("Model" to model)
        }
    }

}
