/*
 * Plays a chosen audio file, lets the user mark a range on a CropView, cuts that range with FFmpeg
 * into a temporary mp3, sends it out in a request and writes the returned text into an editable
 * box that can be copied. The cut path runs cut button, permission, showAdIfNeeded, then
 * onAdFinished to cutAudio, whose finish handler either sends the file bytes directly or uploads
 * the file first and sends the URL; the callback c then fills the box and deletes the temporary
 * file. Playback shares one MediaPlayer with a 50 ms scheduler whose ticks reach PlaybackHandler
 * on the main thread. That handler keeps the seek bar relative to startTime and rewinds once
 * endTime is reached, while onUpdateTime moves both bounds as the crop handles change.
 */
package com.music.wortkhjy.cut.activity

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import com.music.cut.base.AdConfig
import com.music.cut.base.BaseAdActivity
import com.music.wortkhjy.cut.App
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.entity.MediaModel
import com.music.wortkhjy.cut.entity.PickerMediaResult
import com.music.wortkhjy.cut.entity.TextModel
import com.music.wortkhjy.cut.util.FileUtils
import com.music.wortkhjy.cut.util.MediaUtils
import com.music.wortkhjy.cut.util.PermissionUtils
import com.music.wortkhjy.cut.oss.OssUploader
import com.music.wortkhjy.cut.oss.UploadCallback
import com.music.wortkhjy.cut.view.CropView
import com.music.wortkhjy.cut.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import org.jetbrains.anko.startActivity
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@SuppressLint("SetTextI18n")
class TextActivity : BaseAdActivity(), CropView.Listener, f.d.a.a.d.c {
    /**
     * One player serves every picked file: preparePlayer resets it for each new path and onDestroy
     * releases it.
     */
    private val mediaPlayer = MediaPlayer()
    private val playbackHandler = PlaybackHandler()
    private lateinit var mMediaModel: MediaModel
    /**
     * Lets the prepared listener fill the labels once per file; picking a different file clears it
     * so they are filled again.
     */
    private var mediaReady = false
    private var scheduler: ScheduledThreadPoolExecutor? = null
    /**
     * resetScheduler does nothing unless this is true, and startPlaybackTimer starts no new timer
     * while it is true.
     */
    private var timerRunning = false
    private var resumePosition = 0
    /**
     * True while the user drags the seek bar, so PlaybackHandler skips its ticks rather than
     * pulling the thumb back under the finger.
     */
    private var seeking = false
    /**
     * Selection bounds in milliseconds, set by onUpdateTime from the CropView; endTime begins as
     * the full duration once the player is prepared.
     */
    private var startTime = 0
    private var endTime = 0
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Set by cutAudio and read later by the FFmpeg, upload, request and result callbacks, which
     * delete the file when they finish with it.
     */
    private lateinit var outputPath: String

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("提取文字")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // Without a model the activity finishes and returns here, so mMediaModel is never read
        // before it is assigned.
        val temMediaModel =
            intent.getParcelableExtra<MediaModel>("Model") ?: return finish()
        mMediaModel = temMediaModel
        preparePlayer()
        val swipeBackLayout = (findViewById<View>(android.R.id.content) as? ViewGroup?)?.getChildAt(0)
        if (swipeBackLayout != null && swipeBackLayout is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup?)?.getChildAt(0) as SwipeBackLayout)
                .setEnableSwipeBack(false)
        }
        // Posting defers the refresh to a later pass of the UI thread, after the view has been
        // attached and measured.
        findViewById<CropView>(R.id.viewCrop).post { findViewById<CropView>(R.id.viewCrop).refreshView() }
        val pickerMedia = registerForActivityResult(
            PickerMediaContract(), ActivityResultCallback<PickerMediaResult?> { result ->
                if (result?.isPicker == true) {
                    val pickerModel = result.resultData[0]
                    // Picking the same path again changes nothing; a new path clears mediaReady so
                    // the prepared listener refreshes every label for the new duration.
                    if (mMediaModel.path != pickerModel.path) {
                        mMediaModel = pickerModel
                        mediaReady = false
                        preparePlayer()
                    }
                }
            })
        findViewById<LinearLayout>(R.id.llOpen).setOnClickListener(PickerLaunchListener(pickerMedia))
        showBannerAds(findViewById<FrameLayout>(R.id.llAd), findViewById<FrameLayout>(R.id.llAd2))
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun preparePlayer() {
        // reset puts the player back in the idle state, which setDataSource needs when a second
        // file is loaded into the same player.
        mediaPlayer.reset()
        try {
            mediaPlayer.setDataSource(mMediaModel.path)
            mediaPlayer.isLooping = false
            mediaPlayer.prepare()
        } catch (e: Exception) {
            // A failed load returns here, before any of the listeners below are attached.
            closeOnBadMedia()
            return
        }
        mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mediaPlayer: MediaPlayer) {
                if (!mediaReady) {
                    val len = MediaUtils.formatTime(mediaPlayer.duration)
                    findViewById<TextView>(R.id.tv_crop).text = "已选：$len"
                    findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                    findViewById<TextView>(R.id.tv_all).text = "全部：$len"
                    findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                    findViewById<TextView>(R.id.tv_time2).text = len
                    // The seek bar starts out spanning the whole file, and onUpdateTime later
                    // narrows its max to the selected length.
                    findViewById<SeekBar>(R.id.sb_music).max = mediaPlayer.duration
                    findViewById<SeekBar>(R.id.sb_music).progress = 0
                    findViewById<CropView>(R.id.viewCrop).setListener(mediaPlayer.duration, this@TextActivity)
                    endTime = mediaPlayer.duration
                    mediaReady = true
                }
            }
        })
        mediaPlayer.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.iBtnPlay).setImageResource(R.mipmap.ic_play)
        }
        findViewById<TextView>(R.id.tv_title).text = mMediaModel.name
        findViewById<QMUIAlphaImageButton>(R.id.iBtnPlay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mediaPlayer.isPlaying) {
                    findViewById<QMUIAlphaImageButton>(R.id.iBtnPlay).setImageResource(R.mipmap.ic_play)
                    mediaPlayer.pause()
                } else {
                    findViewById<QMUIAlphaImageButton>(R.id.iBtnPlay).setImageResource(R.mipmap.ic_pause)
                    mediaPlayer.start()
                    // startPlaybackTimer starts a timer only if none is running, so pressing play
                    // again after a pause reuses the existing ticks.
                    startPlaybackTimer()
                }
            }
        })
        findViewById<SeekBar>(R.id.sb_music)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    findViewById<TextView>(R.id.tv_time1).text = MediaUtils.formatTime(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    seeking = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seeking = false
                    // Progress counts from the selection start, so with startTime 2000 a thumb
                    // released at 1500 seeks the player to 3500 ms.
                    mediaPlayer.seekTo(findViewById<SeekBar>(R.id.sb_music).progress + startTime)
                }
            })
        findViewById<QMUIAlphaImageButton>(R.id.iBtnCut).setOnClickListener {
            // Selections under 1000 ms are refused.
            if (endTime - startTime >= 1000) {
                // Once permission is granted only showAdIfNeeded is called here; the cut itself is
                // started from onAdFinished.
                PermissionUtils.requestPermission(this@TextActivity, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        showAdIfNeeded()
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
            } else {
                showWarning(findViewById<QMUITopBarLayout>(R.id.topBar), "裁剪时长最短1秒钟")
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.iBtnCopy).setOnClickListener {
            val str = findViewById<EditText>(R.id.et_content).text.toString()
            if (str.isEmpty()) {
                showWarning(findViewById<QMUITopBarLayout>(R.id.topBar), "无可复制内容")
            } else {
                App.getContext().copyToClipboard(str)
                showSuccess(findViewById<QMUITopBarLayout>(R.id.topBar), "复制成功")
            }
        }
        // Keep the parent from stealing vertical drags while the text itself can scroll
        findViewById<EditText>(R.id.et_content).setOnTouchListener { v, event ->
            if (computeTextScrollable()) {
                findViewById<EditText>(R.id.et_content).parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    findViewById<EditText>(R.id.et_content).parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false leaves the EditText to handle the touch itself, so its own scrolling
            // and cursor placement still work.
            false
        }
    }

    /**
     * range is the text layout height minus the visible content height. With a layout of 800, a
     * view of 500 and 20 of padding at top and bottom, range is 340, and offset 0 gives true
     * because 0 < 339. With a layout of 300, range is -160 and offset 0 gives false.
     */
    private fun computeTextScrollable(): Boolean {
        val offset = findViewById<EditText>(R.id.et_content).scrollY
        val height = findViewById<EditText>(R.id.et_content).layout.height
        val viewHeight = findViewById<EditText>(R.id.et_content).height
        val paddingTop = findViewById<EditText>(R.id.et_content).compoundPaddingTop
        val range = height - (viewHeight -paddingTop- findViewById<EditText>(R.id.et_content).compoundPaddingBottom)
        return if (range == 0) {
            false
        } else offset > 0 || offset < range - 1
    }

    /**
     * Status 2 shows result as text, 3 shows a fixed message and -1 shows an error message read
     * from result. Each of these hides the loading indicator and deletes outputPath first. Any
     * other status returns without touching the UI or the file.
     */
    override fun c(recognizer: f.d.a.a.d.b?, requestId: Long, result: String?, rawStatusCode: Int, exceptionCause: Exception?) {
        when (rawStatusCode) {
            2 -> {
                hideLoading()
                FileUtils.deleteFile(outputPath)
                findViewById<EditText>(R.id.et_content).setText(result)
                return
            }
            3 -> {
                hideLoading()
                FileUtils.deleteFile(outputPath)
                findViewById<EditText>(R.id.et_content).setText("暂未未识别出有效文字")
                return
            }
            -1 -> {
                hideLoading()
                FileUtils.deleteFile(outputPath)
                // A null parse leaves the text box as it was, although the file has already been
                // deleted.
                val resultModel = TextModel.getGsonModel(result)
                resultModel?.let {
                    findViewById<EditText>(R.id.et_content).setText(it.response.error.message)
                }
                return
            }
            else -> return
        }
    }

    private fun cutAudio() {
        showLoading("裁剪中")
        // Each cut writes a newly named mp3 into the app's temp directory, and outputPath is
        // repointed at that file.
        outputPath = "${App.getContext().tempPath}/${FileUtils.createFileName()}.mp3"
        val builder = RxFFmpegCommandList()
        builder.append("-i")
        builder.append(mMediaModel.path)
        builder.append("-ss")
        // Both values keep the milliseconds, so a selection from 1500 to 3900 ms becomes -ss 1.5
        // -t 2.4.
        builder.append((startTime / 1000.0).toString())
        builder.append("-t")
        builder.append(((endTime - startTime) / 1000.0).toString())
        builder.append(outputPath)
        // The subscriber is kept in a field so that onDestroy can dispose it while FFmpeg is still
        // running.
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "音频有误或已被处理过！")
            }

            override fun onFinish() {
                hideLoading()
                // The loading indicator is swapped rather than kept up, and it stays up until c or
                // an upload failure hides it.
                showLoading("识别中")
                val file = File(outputPath)
                // Files up to 5 MB are sent inline, larger ones are uploaded first and passed by URL
                if ((FileUtils.getFileSize(file)) <= (5 * 1048576).toLong()) {
                    sendRecognitionRequest(null)
                } else {
                    uploadAudio()
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                System.out.println("Text-progress: $progress")
            }

            override fun onCancel() {
                System.out.println("Text-onCancel")
            }
        }
        // runCommandRxJava runs the built command line: input path, -ss start, -t length, output
        // path.
        RxFFmpegInvoke.getInstance().runCommandRxJava(builder.build()).subscribe(ffmpegSubscriber)
    }

    private fun uploadAudio() {
        // On success the URL is passed on and sent instead of the file bytes. On failure the
        // temporary file is deleted only when the dialog's button is pressed.
        OssUploader.getInstance().upload(outputPath, object : UploadCallback {
            override fun onSuccess(url: String) {
                sendRecognitionRequest(url)
            }

            override fun onFailure() {
                hideLoading()
                val dialogBuilder = QMUIDialog.MessageDialogBuilder(mContext)
                dialogBuilder.setMessage("文件上传失败了！")
                dialogBuilder.addAction("确定") { dialog, _ ->
                    dialog.dismiss()
                    FileUtils.deleteFile(outputPath)
                }
                dialogBuilder.show()
            }
        })
    }

    private fun sendRecognitionRequest(fileUrl: String?) {
        // The request goes out only when AdConfig.pagePawn is "1" or ads are disabled; otherwise
        // this returns with the loading indicator still showing.
        if ("1" != AdConfig.pagePawn && !AdConfig.adsDisabled) {
            return
        }
        val asrClient = f.d.a.a.d.b("YOUR_APP_ID", "YOUR_SECRET_ID", "YOUR_SECRET_KEY")
        asrClient.p(this)
        val request = f.d.a.a.b.c.x()
        // A null or empty URL means the file stayed under the size limit, so its bytes are read
        // from outputPath into memory and sent.
        if (fileUrl.isNullOrEmpty()) {
            val inputStream = FileInputStream(outputPath)
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            request.O(buffer)
            request.U(f.d.a.a.a.b.QCloudSourceTypeData)
        } else {
            request.V(fileUrl)
            request.U(f.d.a.a.a.b.QCloudSourceTypeUrl)
        }
        request.Q(2)
        request.R(0)
        request.N(1)
        request.S("")
        asrClient.o(request)
    }

    /**
     * The cut is posted to the top bar's queue, so it starts on a later pass of the UI thread
     * rather than inside the ad callback.
     */
    override fun onAdFinished() {
        super.onAdFinished()
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            cutAudio()
        }
    }

    override fun onPause() {
        // Position is saved whether playing or paused; onResume seeks back to it.
        resumePosition = mediaPlayer.currentPosition
        if (mediaPlayer.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.iBtnPlay).setImageResource(R.mipmap.ic_play)
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first, when resumePosition is still 0.
        mediaPlayer.seekTo(resumePosition)
    }

    override fun onDestroy() {
        super.onDestroy()
        // With true, the scheduler is shut down and not replaced; nothing happens if no timer was
        // started.
        resetScheduler(true)
        ffmpegSubscriber?.dispose()
        // Ticks still queued are dropped here, so the handler cannot call currentPosition on the
        // player after it is released on the next line.
        playbackHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_text
    }

    // Shuts down the current scheduler; unless stopping, a fresh one replaces it
    private fun resetScheduler(stop: Boolean) {
        // When stop is false, the finally block creates the new two-thread executor even after the
        // shutdown path has run.
        if (timerRunning) {
            timerRunning = false
            try {
                scheduler?.let {
                    it.shutdown()
                    scheduler = null
                }
                if (stop) {
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (stop) {
                    return
                }
            } finally {
                if (!stop) {
                    scheduler = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    /**
     * The player seeks only when the left bound moves. With left 1000 and right 6000, the labels
     * show formatTime(5000) as the selected length, and the seek bar max becomes 5000.
     */
    override fun onUpdateTime(left: Int, right: Int) {
        if (startTime != left) {
            startTime = left
            mediaPlayer.seekTo(startTime)
        }
        if (endTime != right) {
            endTime = right
        }
        findViewById<TextView>(R.id.tv_time2).text = MediaUtils.formatTime(endTime - startTime)
        findViewById<TextView>(R.id.tv_crop).text = "已选：${findViewById<TextView>(R.id.tv_time2).text}"
        findViewById<TextView>(R.id.tv_play).text = "播放：" + MediaUtils.formatTime(startTime)
        findViewById<SeekBar>(R.id.sb_music).max = endTime - startTime
    }

    /**
     * Handles the 50 ms ticks from the scheduler on the main looper, so the player and the views
     * are only touched from the UI thread.
     */
    private inner class PlaybackHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (seeking) {
                return
            }
            val position = mediaPlayer.currentPosition
            // Reaching endTime, where playback may also have stopped on its own, rewinds to the
            // selection start and resets the controls; a pause before it keeps its place.
            if (position >= endTime) {
                // Ticks keep coming after playback stops, so each later tick lands here again and
                // re-seeks the player to startTime.
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                }
                mediaPlayer.seekTo(startTime)
                findViewById<QMUIAlphaImageButton>(R.id.iBtnPlay).setImageResource(R.mipmap.ic_play)
                findViewById<TextView>(R.id.tv_play).text = "播放：" + MediaUtils.formatTime(startTime)
                findViewById<SeekBar>(R.id.sb_music).progress = 0
            } else {
                findViewById<TextView>(R.id.tv_play).text = "播放：" + MediaUtils.formatTime(position)
                // The bar shows the offset into the selection: with startTime 2000 and position
                // 4500, progress is 2500.
                findViewById<SeekBar>(R.id.sb_music).progress = (position - startTime)
            }
        }
    }

    private fun startPlaybackTimer() {
        if (!timerRunning) {
            // The flag must be set before the call because resetScheduler only builds a new
            // executor when it finds timerRunning true.
            timerRunning = true
            resetScheduler(false)
            // resetScheduler clears the flag; it is set again so that onDestroy stops this timer.
            timerRunning = true
            scheduler?.scheduleAtFixedRate(
                Runnable { playbackHandler.sendEmptyMessage(0) },
                0L,
                50L,
                TimeUnit.MILLISECONDS
            )
        }
    }

    companion object Launcher {
        /**
         * The model goes under the "Model" key that initViews reads. A null context starts
         * nothing.
         */
        fun start(context: Context?, model: MediaModel) {
            context?.let {
                it.startActivity<TextActivity>("Model" to model)
            }
        }
    }
}
