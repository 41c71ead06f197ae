/*
 * Plays one audio file, lets the user choose a trimmed range and an output sample rate and
 * bitrate, then re-encodes that range into a new mp3 with RxFFmpeg. The MediaModel arrives as an
 * intent extra, and preparePlayer loads it into the shared MediaPlayer and wires every control.
 * CropView reports the range through onUpdateTime into startTime and endTime, in milliseconds of
 * the source. While playing, a 50 ms executor posts to PlayHandler on the main thread, which moves
 * the seek bar (relative to startTime) and rewinds at endTime. Saving checks the length, asks for
 * storage permission and calls showAdIfNeeded, and onAdFinished queues startCutting.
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

import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.music.wortkhjy.cut.App
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.adapter.AdjustAdapter
import com.music.cut.base.BaseAdActivity
import com.music.wortkhjy.cut.entity.MediaModel
import com.music.wortkhjy.cut.entity.PickerMediaParameter
import com.music.wortkhjy.cut.util.FileUtils
import com.music.wortkhjy.cut.util.MediaUtils
import com.music.wortkhjy.cut.util.PermissionUtils
import com.music.wortkhjy.cut.view.CropView
import com.music.wortkhjy.cut.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import org.jetbrains.anko.internals.AnkoInternals

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Silences the lint warning about setting concatenated text, which most labels here use.
 */
@SuppressLint("SetTextI18n")
class AdjustActivity : BaseAdActivity(), CropView.Listener {

    companion object {
        /**
         * A null context does nothing; the model is stored under the "Model" key that initViews
         * reads back with getParcelableExtra.
         */
        fun start(context: Context?, model: MediaModel) {
            if (context != null) {
                AnkoInternals.internalStartActivity(
                        context,
                        AdjustActivity::class.java,
                        arrayOf("Model" to model)
                )
            }
        }
    }

    /**
     * Set in initViews before preparePlayer runs, and replaced when the picker returns a file with
     * a different path.
     */
    private lateinit var mMediaModel: MediaModel

    /**
     * Each dialog is built on its first open and then reused, so its adapter and listeners are
     * created once.
     */
    private var mArDialog: BottomSheetDialog? = null
    private var mAbDialog: BottomSheetDialog? = null

    /**
     * These are positions in the dialog lists, so 1 is "44100" and 2 is "64 kbit/s"; they only
     * restore the highlighted row, while startCutting reads the option labels.
     */
    private var sampleRateIndex: Int = 1
    private var bitrateIndex: Int = 2

    /**
     * Lets the prepared listener fill the labels and range only once per file; the picker callback
     * clears it before preparing a new file.
     */
    private var isPrepared = false
    /**
     * True while the user drags the seek bar, so PlayHandler does not move the thumb under the
     * finger.
     */
    private var isSeeking = false
    private var startTime = 0
    private var endTime = 0

    private val mediaPlayer = MediaPlayer()

    /**
     * Together these hold the progress timer: isScheduled stops a second timer from starting, and
     * timerExecutor is the pool that runs it.
     */
    private var isScheduled: Boolean = false
    private var pausePosition: Int = 0
    private var timerExecutor: ScheduledThreadPoolExecutor? = null

    /**
     * Kept so onDestroy can dispose of a conversion that is still running.
     */
    private var cutSubscriber: RxFFmpegSubscriber? = null

    /**
     * Built on the main looper, so messages sent from the timer thread update views on the UI
     * thread.
     */
    private val playHandler = PlayHandler()

    /**
     * Each view property calls findViewById on every access; nothing is cached.
     */
    private val mTopBar: QMUITopBarLayout
        get() = findViewById(R.id.topBar)

    private val mCropView: CropView
        get() = findViewById(R.id.cropView)

    private val mLayoutOutputAudio: LinearLayout
        get() = findViewById(R.id.ll_audio)

    private val mBannerContainerMax: FrameLayout
        get() = findViewById(R.id.banner_container1)

    private val mBannerContainerPangle: FrameLayout
        get() = findViewById(R.id.banner_container2)

    private val mPlayDuration: TextView
        get() = findViewById(R.id.tv_play)

    private val mSeekMusic: SeekBar
        get() = findViewById(R.id.sb_music)

    private val mMediaPlay: QMUIAlphaImageButton
        get() = findViewById(R.id.qib_play)

    private val mTrimDuration: TextView
        get() = findViewById(R.id.tv_crop)

    private val mTotalDuration: TextView
        get() = findViewById(R.id.tv_all)

    private val mStartTrimTime: TextView
        get() = findViewById(R.id.tv_time1)

    private val mEndTrimTime: TextView
        get() = findViewById(R.id.tv_time2)

    private val mMediaName: TextView
        get() = findViewById(R.id.tv_title)

    private val mOptionSampleRate: QMUIAlphaTextView
        get() = findViewById(R.id.qtv_ar)

    private val mOptionBitrate: QMUIAlphaTextView
        get() = findViewById(R.id.qtv_ab)

    private val mSaveMusic: QMUIAlphaImageButton
        get() = findViewById(R.id.qib_save)

    override fun getLayoutId(): Int {
        return R.layout.activity_adjust
    }

    override fun initViews() {
        mTopBar.setTitle("参数调整")
        mTopBar.addLeftBackImageButton().setOnClickListener { finish() }

        // mMediaModel is lateinit, so it must be set before preparePlayer; a missing extra closes
        // the screen.
        val model = intent.getParcelableExtra<MediaModel>("Model")
        if (model == null) {
            finish()
            return
        }

        mMediaModel = model

        preparePlayer()

        val content = findViewById<View>(android.R.id.content) as? ViewGroup
        // Turns off swipe-back only when the content root is a SwipeBackLayout.
        if (content?.getChildAt(0) is SwipeBackLayout) {
            val layout = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
            (layout as SwipeBackLayout).setEnableSwipeBack(false)
        }

        // Queued on the view so refreshView runs after initViews returns rather than inside it.
        mCropView.post(Runnable { mCropView.refreshView() })

        // The Activity Result API requires registration before the activity is started, so this is
        // done here and not in the click handler; only the first picked item is used, and the same
        // path again changes nothing.
        val registerResult = registerForActivityResult(PickerMediaContract()) {
            if (it.isPicker) {
                val data = it.getResultData().get(0)
                if (mMediaModel.path != data.path) {
                    mMediaModel = data
                    isPrepared = false
                    preparePlayer()
                }
            }
        }
        mLayoutOutputAudio.setOnClickListener(AudioPickClickListener(registerResult))

        showBannerAds(mBannerContainerMax, mBannerContainerPangle)
    }

    override fun onAdFinished() {
        super.onAdFinished()
        // startCutting is posted to the top bar's queue instead of running inside the ad callback.
        mTopBar.post(Runnable { startCutting() })
    }

    // Updates the play progress; once the end of the selected range is reached, rewinds to its start
    private inner class PlayHandler : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            if (isSeeking) return

            val currentPosition = mediaPlayer.currentPosition
            // Reaching endTime, where playback may also have stopped on its own, pauses the player,
            // rewinds to startTime and resets the UI; a pause before it keeps its place.
            if (currentPosition < endTime) {

                mPlayDuration.text = "播放：" + MediaUtils.formatTime(currentPosition)

                // The seek bar counts from the range start: startTime 2000 and position 5000 give
                // progress 3000.
                mSeekMusic.setProgress(currentPosition - startTime)
            } else {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                }

                mediaPlayer.seekTo(startTime)
                mMediaPlay.setImageResource(R.mipmap.ic_play)

                mPlayDuration.text = "播放：" + MediaUtils.formatTime(startTime)
                mSeekMusic.setProgress(0)
            }
        }
    }

    // Stops the progress timer; unless the activity is being destroyed, a fresh executor is prepared
    private fun shutdownTimer(isDestroy: Boolean) {
        // Does nothing unless a timer is marked scheduled; the finally block builds the new
        // two-thread executor even if shutdown threw.
        if (isScheduled) {
            isScheduled = false

            try {
                if (timerExecutor != null) {
                    timerExecutor!!.shutdown()
                    timerExecutor = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!isDestroy) {
                    timerExecutor = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    private fun preparePlayer() {
        // reset lets this run again for a newly picked file; on a load failure closeOnBadMedia is
        // called and no listeners are wired.
        mediaPlayer.reset()
        try {
            mediaPlayer.setDataSource(mMediaModel.path)
            mediaPlayer.isLooping = false
            mediaPlayer.prepare()
        } catch (e: Exception) {
            closeOnBadMedia()
            return
        }
        mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {

            override fun onPrepared(mp: MediaPlayer) {
                if (!isPrepared) {
                    // The seek bar max and endTime are set to the full duration here; startTime is
                    // left as it was.
                    val duration = MediaUtils.formatTime(mediaPlayer.duration)
                    mTrimDuration.text = "已选：$duration"
                    mPlayDuration.text = "播放：00:00:00"
                    mTotalDuration.text = "全部：$duration"
                    mStartTrimTime.text = "00:00:00"
                    mEndTrimTime.text = duration
                    mSeekMusic.setMax(mediaPlayer.duration)
                    mSeekMusic.setProgress(0)

                    // Gives CropView the duration and makes this activity the receiver of its
                    // onUpdateTime calls.
                    mCropView.setListener(mediaPlayer.duration, this@AdjustActivity)
                    endTime = mediaPlayer.duration

                    isPrepared = true
                }
            }
        })

        // Completion only restores the play icon; PlayHandler does the rewind to startTime.
        mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                mMediaPlay.setImageResource(R.mipmap.ic_play)
            }
        })

        mMediaName.text = mMediaModel.name
        // Pausing leaves the timer running, and starting again calls startProgressTimer, which
        // returns at once if a timer is already scheduled.
        mMediaPlay.setOnClickListener {
            if (mediaPlayer.isPlaying) {
                mMediaPlay.setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
            } else {
                mMediaPlay.setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                startProgressTimer()
            }
        }

        mSeekMusic.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                mStartTrimTime.text = MediaUtils.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isSeeking = true
            }

            // Turns the relative progress back into a source position: progress 3000 with
            // startTime 2000 seeks to 5000.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isSeeking = false
                mediaPlayer.seekTo(mSeekMusic.getProgress() + startTime)
            }
        })

        mOptionSampleRate.setOnClickListener {
            showSampleRateDialog()
        }

        mOptionBitrate.setOnClickListener {
            showBitrateDialog()
        }

        mSaveMusic.setOnClickListener {
            // Selections shorter than one second are refused before any permission or ad step.
            if (endTime - startTime < 1000) {
                showWarning(mTopBar, "裁剪时长最短1秒钟")
            } else {
                // Only the granted case is handled, so a refusal leaves the screen as it is.
                PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        showAdIfNeeded()
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
            }
        }
    }

    private fun startProgressTimer() {
        // isScheduled is set before shutdownTimer is called, so shutdownTimer shuts down any old
        // executor and creates the new one used below; without that the executor would be null.
        // shutdownTimer clears it, so it is set again for onDestroy to stop this timer.
        if (!isScheduled) {
            isScheduled = true

            shutdownTimer(false)
            isScheduled = true
            // The task runs on the executor thread with no delay at first and then every 50 ms; it
            // only posts a message, and PlayHandler does the work.
            timerExecutor!!.scheduleAtFixedRate(object : Runnable {
                override fun run() {
                    playHandler.sendEmptyMessage(0)
                }
            }, 0L, 50L, TimeUnit.MILLISECONDS)
        }
    }

    private fun showSampleRateDialog() {
        // Confirm commits the highlighted row to sampleRateIndex and the option label; cancel
        // commits nothing.
        if (mArDialog == null) {
            mArDialog = BottomSheetDialog(this, R.style.CustomDialog)
            mArDialog!!.setContentView(R.layout.dialog_adjust)

            mArDialog!!.findViewById<TextView>(R.id.tv_title)!!.text = "音频采样率"

            // The chosen string is passed unchanged as the ffmpeg -ar value.
            val sampleRateAdapter = AdjustAdapter(
                    listOf("48000", "44100", "32000", "24000", "22050", "16000", "12000", "8000"))
            sampleRateAdapter.setOnItemClickListener(SampleRateClickListener(sampleRateAdapter))

            mArDialog!!.findViewById<RecyclerView>(R.id.recycler_adjust)!!.layoutManager =
                    LinearLayoutManager(this)
            mArDialog!!.findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter = sampleRateAdapter

            mArDialog!!.setDismissWithAnimation(true)

            mArDialog!!.findViewById<QMUIAlphaImageButton>(R.id.arg_cancel)!!.setOnClickListener {
                if (mArDialog!!.isShowing) mArDialog!!.cancel()
            }
            mArDialog!!.findViewById<QMUIAlphaImageButton>(R.id.arg_confirm)!!.setOnClickListener {
                if (mArDialog!!.isShowing) {
                    mArDialog!!.cancel()

                    sampleRateIndex = sampleRateAdapter.getSelectedPosition()
                    mOptionSampleRate.text = sampleRateAdapter.getSelectedItem()
                }
            }
        }

        // Reopening re-highlights the last confirmed row, which drops taps made before a cancel.
        if (!mArDialog!!.isShowing) {
            mArDialog!!.show()

            val adapter = mArDialog!!.findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter
            (adapter as AdjustAdapter).selectPosition(sampleRateIndex)
        }
    }

    private fun showBitrateDialog() {
        // Works like showSampleRateDialog, but commits to bitrateIndex and the bitrate label.
        if (mAbDialog == null) {
            mAbDialog = BottomSheetDialog(this, R.style.CustomDialog)
            mAbDialog!!.setContentView(R.layout.dialog_adjust)

            mAbDialog!!.findViewById<TextView>(R.id.tv_title)!!.text = "音频比特率"

            // Every label ends in " kbit/s", the suffix startCutting rewrites.
            val bitrateAdapter = AdjustAdapter(listOf(
                    "16 kbit/s", "32 kbit/s", "64 kbit/s", "96 kbit/s",
                    "128 kbit/s", "160 kbit/s", "192 kbit/s", "256 kbit/s"))
            bitrateAdapter.setOnItemClickListener(BitrateClickListener(bitrateAdapter))

            mAbDialog!!.findViewById<RecyclerView>(R.id.recycler_adjust)!!.layoutManager =
                    LinearLayoutManager(this)
            mAbDialog!!.findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter = bitrateAdapter

            mAbDialog!!.setDismissWithAnimation(true)

            mAbDialog!!.findViewById<QMUIAlphaImageButton>(R.id.arg_cancel)!!.setOnClickListener {
                if (mAbDialog!!.isShowing) mAbDialog!!.cancel()
            }
            mAbDialog!!.findViewById<QMUIAlphaImageButton>(R.id.arg_confirm)!!.setOnClickListener {
                if (mAbDialog!!.isShowing) {
                    mAbDialog!!.cancel()

                    bitrateIndex = bitrateAdapter.getSelectedPosition()
                    mOptionBitrate.text = bitrateAdapter.getSelectedItem()
                }
            }
        }

        if (!mAbDialog!!.isShowing) {
            mAbDialog!!.show()

            val adapter = mAbDialog!!.findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter
            (adapter as AdjustAdapter).selectPosition(bitrateIndex)
        }
    }

    override fun onPause() {
        // The position is saved, playing or paused, so onResume can seek back to it.
        pausePosition = mediaPlayer.currentPosition
        if (mediaPlayer.isPlaying) {
            mMediaPlay.setImageResource(R.mipmap.ic_play)

            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // pausePosition is 0 until the first onPause saves a position.
        mediaPlayer.seekTo(pausePosition)
    }

    /**
     * The timer is stopped with isDestroy true so no new executor is built, the conversion is
     * disposed of, and queued progress messages are removed before the player is released, so none
     * reaches a released player.
     */
    override fun onDestroy() {
        super.onDestroy()
        shutdownTimer(true)

        cutSubscriber?.dispose()
        playHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
    }

    override fun onUpdateTime(start: Int, end: Int) {
        // Seeks only when the start moved, so changing just the end does not interrupt playback.
        if (startTime != start) {
            startTime = start
            mediaPlayer.seekTo(start)
        }

        if (endTime != end) {
            endTime = end
        }

        // The end label shows the range length, not the end position: start 2000 and end 9000 give
        // the formatted 7000 ms.
        mEndTrimTime.text = MediaUtils.formatTime(endTime - startTime)
        mTrimDuration.text = "已选：${mEndTrimTime.text}"

        mPlayDuration.text = "播放：" + MediaUtils.formatTime(startTime)
        // The seek bar spans only the range, 7000 in the example above, which matches the relative
        // progress PlayHandler sets.
        mSeekMusic.setMax(endTime - startTime)
    }

    /**
     * Row taps only move the highlight; the dialog's confirm button commits the choice.
     */
    private class SampleRateClickListener(val sampleRateAdapter: AdjustAdapter) :
            OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            sampleRateAdapter.selectPosition(position)
        }
    }

    private class BitrateClickListener(val bitrateAdapter: AdjustAdapter) :
            OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            bitrateAdapter.selectPosition(position)
        }
    }

    private class AudioPickClickListener(val launcher: ActivityResultLauncher<PickerMediaParameter>) :
            View.OnClickListener {

        override fun onClick(v: View) {
            // Asks the picker for audio; the result goes to the callback registered in initViews.
            val parameter = PickerMediaParameter().audio()
            launcher.launch(parameter)
        }
    }

    private fun startCutting() {
        showLoading("调整中")

        // The output goes to the app's music directory under a name from FileUtils.createFileName,
        // always with an mp3 extension.
        val path =
                App.getContext().musicDirPath + "/" + FileUtils.createFileName() + ".mp3"

        val builder = RxFFmpegCommandList()
        builder.append("-i")
        builder.append(mMediaModel.path)
        // With -ss after -i, ffmpeg seeks on the output side: it decodes the input and discards
        // audio before the start.
        builder.append("-ss")
        // FFmpeg gets seconds with the milliseconds kept, so a start of 2500 ms becomes "-ss 2.5".
        builder.append((startTime / 1000.0).toString())
        builder.append("-t")
        // The length too: a 1999 ms selection gives "-t 1.999".
        builder.append(((endTime - startTime) / 1000.0).toString())
        builder.append("-ar")
        // Uses the label text, so the committed sample rate reaches ffmpeg without looking up
        // sampleRateIndex.
        builder.append(mOptionSampleRate.text.toString())
        builder.append("-ab")
        // The bitrate labels end in " kbit/s"; ffmpeg reads a bare number as bit/s, so the suffix
        // becomes "k": "128 kbit/s" gives "128k".
        builder.append(mOptionBitrate.text.toString().replace(" kbit/s", "k"))
        builder.append(path)

        cutSubscriber = object : RxFFmpegSubscriber() {

            // On success the new file goes to MediaUtils.scanFile, a toast is shown and the screen
            // closes.
            override fun onFinish() {
                hideLoading()

                MediaUtils.scanFile(mContext, path)
                val toast = Toast.makeText(this@AdjustActivity, "已保存", Toast.LENGTH_SHORT)
                toast.show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                System.out.println("Adjust-progress: $progress")
            }

            override fun onCancel() {
                System.out.println("Adjust-onCancel")
            }

            // On failure the loading view is hidden and the screen stays open, so the user can
            // change the options and save again.
            override fun onError(message: String) {
                hideLoading()
                showErrorTip(mTopBar, "音频有误或已被处理过！")
            }
        }

        // Stored in cutSubscriber before subscribing, so onDestroy can dispose of the running
        // command.
        RxFFmpegInvoke.getInstance().runCommandRxJava(builder.build()).subscribe(cutSubscriber!!)
    }
}
