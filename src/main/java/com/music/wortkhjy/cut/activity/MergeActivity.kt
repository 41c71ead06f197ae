/*
 * Lets the user pick up to two audio clips, trim each with a CropView, set its volume and preview
 * it, then joins the trimmed clips into one MP3. Each picked MediaModel is wrapped in a MergeModel
 * that holds its trim range, volume and MediaPlayer. mediaList, mergeList and the rows of
 * ll_music_list share indices. Saving checks every range, asks for storage permission, and starts
 * the merge only from onAdFinished. FFmpeg cuts each clip to a temp MP3 one after another,
 * collecting the paths in pathList, and a final concat run writes the result to the music
 * directory and deletes the temp files.
 */
package com.music.wortkhjy.cut.activity

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast
import com.music.cut.base.BaseAdActivity
import com.music.wortkhjy.cut.App
import com.music.wortkhjy.cut.R
import com.music.wortkhjy.cut.entity.MediaModel
import com.music.wortkhjy.cut.entity.MergeModel
import com.music.wortkhjy.cut.entity.PickerMediaParameter
import com.music.wortkhjy.cut.entity.PickerMediaResult
import com.music.wortkhjy.cut.util.FileUtils
import com.music.wortkhjy.cut.util.MediaUtils
import com.music.wortkhjy.cut.util.PermissionUtils
import com.music.wortkhjy.cut.view.CropView
import com.music.wortkhjy.cut.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlinx.android.synthetic.main.activity_merge.*
import kotlinx.android.synthetic.main.item_music.view.*
import kotlin.concurrent.thread

@SuppressLint("SetTextI18n")
class MergeActivity : BaseAdActivity() {

    //选择的音乐
    private val mediaList = ArrayList<MediaModel>()
    /**
     * Holds one MergeModel per entry of mediaList, in the same order. Each row in ll_music_list
     * and each temp file index follows this order.
     */
    private val mergeList = ArrayList<MergeModel>()

    /**
     * 音频片段的地址
     */
    private val pathList = ArrayList<String>()

    /**
     * Holds only the subscriber of the FFmpeg run in progress, because each step replaces it.
     * onDestroy disposes whichever run is current.
     */
    private var subscriber: RxFFmpegSubscriber? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_merge
    }

    override fun initViews() {
        topBarLayout.setTitle("合并")
        topBarLayout.addLeftBackImageButton().setOnClickListener { finish() }
        (findViewById<View>(android.R.id.content) as? ViewGroup)?.run {
            (getChildAt(0) as? SwipeBackLayout)?.setEnableSwipeBack(false)
        }
        // The result launcher is registered here, during view setup, because
        // registerForActivityResult must be called before the activity reaches STARTED.
        initListeners()

        //显示Banner广告
        showBannerAds(bannerContainer, bannerContainer2)
    }

    private fun initListeners() {
        // Only a confirmed pick (isPicker) changes anything. The returned list replaces mediaList
        // entirely, so all rows are rebuilt rather than appended.
        val pickMediaLauncher = registerForActivityResult(PickerMediaContract()) { result: PickerMediaResult ->
            if (result.isPicker) {
                mediaList.clear()
                mediaList.addAll(result.resultData)
                // The old rows' players go with their rows.
                mergeList.forEach { it.mediaPlayer?.release() }
                mergeList.clear()
                for (mediaModel in mediaList) {
                    mergeList.add(MergeModel(mediaModel))
                }
                refreshMusicList()
            }
        }

        addLayout.setOnClickListener {
            // The current selection is passed to the picker, and at most two audio files can be
            // chosen.
            pickMediaLauncher.launch(PickerMediaParameter().audio().max(2).pickerData(mediaList))
        }

        qib_save.setOnClickListener {
            // isCrop stays true only if no row fails the length check. For example, a row trimmed
            // to 2000–2800 ms (800 ms) blocks saving.
            var isCrop = true
            mergeList.forEach {
                // Every segment must be at least 1000 ms long.
                if ((it.endTime - it.startTime) < 1000) {
                    isCrop = false
                }
            }
            if (isCrop) {
                PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        // The merge does not start here; it runs from onAdFinished.
                        showAdIfNeeded()
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            } else {
                showWarning(topBarLayout, "裁剪时长最短1秒钟")
            }
        }
    }

    override fun onAdFinished() {
        super.onAdFinished()
        // Posting to topBarLayout defers startMerge to the main thread's queue, after the ad
        // callback has returned.
        topBarLayout.post {
            //开始合并
            startMerge()
        }
    }

    /**
     * 合并文件(先将所有导入的音频分别导出，再合并)
     */
    private fun startMerge() {
        showLoading("合并中")
        // Old paths are cleared so a repeated save does not concatenate files left from an earlier
        // run.
        pathList.clear()
        //异步解码导出
        convertSegment(0)
    }

    /**
     * Cuts mergeList[position] from startTime for the chosen length into temp<position>.mp3,
     * applying its volume as an audio filter. Runs are chained: each onFinish starts the next
     * index, so only one FFmpeg job runs at a time and pathList stays in list order. With two
     * rows, temp0.mp3 finishes, then temp1.mp3, and then mergeAllSegments runs.
     */
    private fun convertSegment(position: Int) {
        val mp3Path = App.getContext().tempPath + "/temp" + position + ".mp3"
        val mergeModel = mergeList[position]
        //截取音频
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(mergeModel.mediaModel.path)
        commands.append("-ss")
        // Seconds keep the milliseconds: a startTime of 2500 gives "-ss 2.5", and with an endTime
        // of 7800 the "-t" value is (7800 - 2500) / 1000.0 = 5.3.
        commands.append("${mergeModel.startTime / 1000.0}")
        commands.append("-t")
        commands.append("${(mergeModel.endTime - mergeModel.startTime) / 1000.0}")
        commands.append("-af")
        commands.append("volume=" + mergeModel.volume)
        commands.append(mp3Path)
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                pathList.add(mp3Path)
                // position + 1 >= size marks the last row. The path is added before this check so
                // that the merge sees every segment.
                if (position + 1 >= mergeList.size) {
                    //开始合并
                    mergeAllSegments()
                } else {
                    convertSegment(position + 1)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-change-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-change-onCancel")
            }

            // An error ends the chain: later segments are not cut and no merge runs.
            override fun onError(errorMessage: String) {
                hideLoading()
                showErrorTip(topBarLayout, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commands.build())
            .subscribe(subscriber!!)
    }

    /**
     * Joins the temp files with FFmpeg's concat: input and -acodec copy, so the segments are
     * appended without re-encoding. The output gets a name from FileUtils.createFileName in the
     * music directory.
     */
    private fun mergeAllSegments() {
        val mp3Path = App.getContext().musicDirPath + "/" + FileUtils.createFileName() + ".mp3"
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        val input = java.lang.StringBuffer("concat:")
        for (s in pathList) {
            input.append(s).append("|")
        }
        val str = input.toString()
        // The loop leaves a trailing "|", which is cut off here. For temp0.mp3 and temp1.mp3 the
        // input becomes concat:…/temp0.mp3|…/temp1.mp3.
        commands.append(str.substring(0, str.length - 1))
        commands.append("-acodec")
        commands.append("copy")
        commands.append(mp3Path)

        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // The temp files are deleted on a background thread. UI work then returns to the
                // main thread through runOnUiThread.
                thread {
                    pathList.forEach {
                        FileUtils.deleteFile(it)
                    }
                    runOnUiThread {
                        hideLoading()
                        // The new file is passed to MediaUtils.scanFile before the screen closes.
                        MediaUtils.scanFile(mContext, mp3Path)
                        val toast = Toast.makeText(this@MergeActivity, "已保存", Toast.LENGTH_SHORT)
                        toast.show()
                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-onCancel")
            }

            override fun onError(errorMessage: String) {
                // The temp files are also removed on failure, on their own thread, while the
                // loading view is hidden and the error is shown at once.
                thread {
                    pathList.forEach {
                        FileUtils.deleteFile(it)
                    }
                }
                hideLoading()
                showErrorTip(topBarLayout, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commands.build())
            .subscribe(subscriber!!)
    }

    /**
     * Rebuilds every row from mergeList. It inflates item_music, creates a MediaPlayer for the
     * clip, and wires the trim, delete, play and volume controls to that row's MergeModel.
     */
    private fun refreshMusicList() {
        ll_music_list.removeAllViews()
        for ((index, mergeModel) in mergeList.withIndex()) {
            val view = LayoutInflater.from(this).inflate(R.layout.item_music, ll_music_list, false)
            val cropView1: CropView = view.findViewById(R.id.cropView)
            // Odd-indexed rows get the second set of slider images and colour; even rows keep the
            // CropView defaults.
            if (index % 2 == 1) {
                cropView1.apply {
                    setCropMusicResource(R.mipmap.ic_crop_music2)
                    setCropLeftResource(R.mipmap.ic_crop_slider_left2)
                    setCropRightResource(R.mipmap.ic_crop_slider_right2)
                    setViewColor(Color.parseColor("#FB476A"))
                }
            }
            // refreshView is posted, so it runs on a later pass of the main loop, after the row
            // has been added below.
            cropView1.post {
                cropView1.refreshView()
            }
            view.tv_title1.text = mergeModel.mediaModel.name
            // 音乐
            val player = MediaPlayer()
            try {
                player.setDataSource(mergeModel.mediaModel.path)
                player.isLooping = false
                // prepare() is synchronous, so the player is ready when it returns.
                player.prepare()
            } catch (e: Exception) {
                // A clip the player cannot open cannot be merged, so the screen closes.
                player.release()
                closeOnBadMedia()
                // The return leaves the whole loop, so rows after a failing clip are not built.
                return
            }
            player.setOnPreparedListener {
                // isPrepared makes the CropView setup and the full-length endTime happen once per
                // MergeModel, so a later call does not reset a trim the user has made.
                if (!mergeModel.isPrepared) {
                    view.apply {
                        tv_time1.text = "00:00:00"
                        tv_time2.text = MediaUtils.formatTime(it.duration)
                        cropView.setListener(it.duration, object : CropView.Listener {
                            override fun onUpdateTime(startTime: Int, endTime: Int) {
                                // Only a changed start moves the player, so dragging the end
                                // slider does not seek playback.
                                if (mergeModel.startTime != startTime) {
                                    mergeModel.startTime = startTime
                                    mergeModel.mediaPlayer?.seekTo(startTime)
                                }
                                if (mergeModel.endTime != endTime) {
                                    mergeModel.endTime = endTime
                                }
                                tv_time1.text = MediaUtils.formatTime(startTime)
                                tv_time2.text = MediaUtils.formatTime(endTime)
                            }
                        })
                        // Until the user trims, the end of the range is the player's full duration
                        // in ms.
                        mergeModel.endTime = it.duration
                        mergeModel.isPrepared = true
                    }
                }
            }
            player.setOnCompletionListener {
                view.playBtn.setImageResource(R.mipmap.ic_play1)
            }
            mergeModel.mediaPlayer = player

            view.deleteBtn.setOnClickListener {
                if (mergeModel.mediaPlayer != null && mergeModel.mediaPlayer!!.isPlaying) {
                    mergeModel.mediaPlayer!!.pause()
                }
                mergeModel.mediaPlayer?.release()
                // The row's position is looked up at click time, because earlier deletions shift
                // indices. The same index is removed from mediaList, mergeList and the row
                // container to keep them aligned.
                val position = mergeList.indexOf(mergeModel)
                mediaList.removeAt(position)
                mergeList.removeAt(position)
                ll_music_list.removeViewAt(position)
                // With fewer than two rows there is nothing to merge, so the save button is
                // hidden.
                if (ll_music_list.childCount < 2) {
                    qib_save.visibility = View.GONE
                }
            }

            view.playBtn.setOnClickListener {
                // Other playing rows are paused first, so only this row can be playing afterwards.
                // The child at mIndex is that row because the lists and the container share
                // indices.
                mergeList.forEachIndexed { mIndex, it ->
                    if (it != mergeModel && it.mediaPlayer != null && it.mediaPlayer!!.isPlaying) {
                        it.mediaPlayer!!.pause()
                        ll_music_list.getChildAt(mIndex).findViewById<QMUIAlphaImageButton>(R.id.playBtn)
                            .setImageResource(R.mipmap.ic_play1)
                    }
                }
                if (mergeModel.mediaPlayer != null && mergeModel.mediaPlayer!!.isPlaying) {
                    mergeModel.mediaPlayer!!.apply {
                        pause()
                        view.playBtn.setImageResource(R.mipmap.ic_play1)
                    }
                } else {
                    // start() plays from the player's current position, which onUpdateTime moves
                    // to startTime whenever the start slider changes.
                    mergeModel.mediaPlayer?.start()
                    view.playBtn.setImageResource(R.mipmap.ic_pause1)
                }
            }
            view.volumeSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // For example, progress 80 stores volume 0.8, which convertSegment passes to
                    // FFmpeg as volume=0.8.
                    mergeModel.volume = progress / 100.0f
                    view.tv_volume_p1.text = "$progress%"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })
            ll_music_list.addView(view)
        }
        // The save button is shown only with two or more rows. Given the picker's limit of two,
        // that means exactly two.
        qib_save.visibility = if (ll_music_list.childCount >= 2) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the current subscriber stops the callbacks of a running cut or merge once the
        // screen is gone. Every row's player is then released.
        subscriber?.dispose()
        mergeList.forEach { it.mediaPlayer?.release() }
    }

    override fun onPause() {
        super.onPause()
        // Playing clips are paused and their buttons reset to the play icon when the screen leaves
        // the foreground.
        mergeList.forEachIndexed { index, it ->
            if (it.mediaPlayer != null && it.mediaPlayer!!.isPlaying) {
                it.mediaPlayer!!.pause()
                ll_music_list.getChildAt(index).findViewById<QMUIAlphaImageButton>(R.id.playBtn)
                    .setImageResource(R.mipmap.ic_play1)
            }
        }
    }
}
