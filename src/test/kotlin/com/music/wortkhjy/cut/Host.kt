package com.music.wortkhjy.cut

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.music.cut.base.AdConfig
import com.music.cut.base.BaseAdActivity
import com.music.wortkhjy.cut.activity.MainActivity
import com.music.wortkhjy.cut.adapter.MediaPickerAdapter
import com.music.wortkhjy.cut.entity.MediaModel
import com.music.wortkhjy.cut.view.PickerMediaActivity
import com.qmuiteam.qmui.qqface.QMUIQQFaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * The host around the app under test: the stub server, the device's media (files in the public
 * Music and Movies folders, with their real durations), the main looper and the screens.
 */
object Host {
    /**
     * The parent of the working directory. Stub data is looked up under it.
     */
    val root: File = File("..").canonicalFile
    private var server: StubServer? = null
    /**
     * Durations are cached by path, because each costs an ffprobe run. A file rewritten under the
     * same path keeps its first duration.
     */
    private val durations = HashMap<String, Int>()

    /** (Re)starts the stub server on the settings' port with the given config data. */
    fun startServer(data: File = File(root, "stubs/stubserver/config.json")) {
        // The old server is stopped first so the port is free again.
        server?.stop()
        // The port comes from the app's own server_url, so the app reaches this server.
        val port = URL(app().getString(R.string.server_url)).port
        server = StubServer(port, data).apply { start() }
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    fun app(): App = RuntimeEnvironment.getApplication() as App

    fun run(vararg command: String): String {
        // stderr is merged into the output. A non-zero exit fails the test with that output.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) fail("${command.joinToString(" ")} failed: $out")
        return out
    }

    /** One ffprobe entry of the file, e.g. probe(f, "stream=sample_rate"). */
    fun probe(file: File, entry: String): String =
        run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", file.path).trim().lines().first()

    fun durationMs(file: File): Int =
        durations.getOrPut(file.path) { (probe(file, "format=duration").toDouble() * 1000).toInt() }

    /** A sine tone of the given length in the public Music folder (or Movies with a picture, as a video). */
    fun media(name: String, seconds: Int, frequency: Int = 440, video: Boolean = false): File {
        val dir = Environment.getExternalStoragePublicDirectory(if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_MUSIC)
        val file = File(dir.apply { mkdirs() }, name)
        val tone = "sine=frequency=$frequency:duration=$seconds:sample_rate=44100"
        if (video) {
            // -shortest ends the video with the shorter input. Both inputs last the given seconds.
            run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", tone, "-f", "lavfi", "-i", "color=c=blue:s=64x64:d=$seconds",
                "-shortest", "-c:v", "mpeg4", file.path)
        } else {
            run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", tone, file.path)
        }
        return file
    }

    /** Runs the main looper, the clock going on by step each turn, until the condition holds. */
    fun waitUntil(what: String, step: Duration = Duration.ofMillis(50), condition: () -> Boolean) {
        // The deadline is wall-clock time, 60 s, apart from the looper's clock.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            // idleFor moves the looper's clock on by step. The sleep gives background threads
            // (network, ffmpeg) real time.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the activity that the app asked for last, as Android would. */
    fun nextActivity(): Activity {
        // nextStartedActivity takes the intent off the queue, so each started activity is consumed
        // once.
        val intent: Intent = shadowOf(app()).nextStartedActivity ?: fail("no activity was started") as Nothing
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** The first view under root showing this text. */
    fun findText(root: View, text: String): View? = when {
        (root as? TextView)?.text?.toString() == text -> root
        // The search is depth-first in child order.
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }

    /** Runs the media picker that `from` opened: lets check see it, taps the named items, confirms, hands the choice back. */
    fun pick(from: Activity, vararg names: String, check: (PickerMediaActivity) -> Unit = {}) {
        // The source's own request is used so the result comes back under its request code.
        val request = shadowOf(from).nextStartedActivityForResult
        val controller = Robolectric.buildActivity(PickerMediaActivity::class.java, request.intent).setup()
        val picker = controller.get()
        val list = picker.findViewById<RecyclerView>(R.id.recycler_media)
        // The adapter is set only once the media query has answered.
        waitUntil("the device's media") { list.adapter != null }
        idle()
        val adapter = list.adapter as MediaPickerAdapter
        for (name in names) {
            // A name not in the list gives index -1 and no view holder, so the test fails here.
            list.findViewHolderForAdapterPosition(adapter.data.indexOfFirst { it.name == name })!!.itemView.performClick()
        }
        idle()
        check(picker)
        picker.findViewById<View>(R.id.picker_confirm).performClick()
        // The result is handed back by hand, because the two activities were built separately.
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        controller.pause().stop().destroy()
        idle()
    }

    /** From the Home tab: taps the tool, picks the file (if the tool picks first), returns the tool's screen. */
    fun openTool(tool: Int, vararg names: String, check: (PickerMediaActivity) -> Unit = {}): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<View>(tool).performClick()
        // Tools that pick first are given names. Without names the tool's screen is taken as
        // started.
        if (names.isNotEmpty()) pick(main, *names, check = check)
        return nextActivity().also { idle() }
    }

    /** The tool's screen for the file, started as the Home tab starts it. */
    fun <T : Activity> tool(type: Class<T>, file: File, flag: Int = 1): T = Robolectric.buildActivity(type,
        Intent(app(), type).putExtra("Model", MediaModel(file.name, file.path, flag, ""))).setup().get().also { idle() }

    /** Drags the crop view's handles to the span [startMs, endMs] of a clip of durationMs. */
    fun span(cropView: View, startMs: Int, endMs: Int, durationMs: Int) {
        // The handles are 16 dp wide each, and the track lies between them. At density 1 and width
        // 400: handle 16, track 368. For 1000 of 2000 ms, x = 16 + 368 × 1000.5 / 2000 ≈ 200.1.
        val handle = 16 * cropView.resources.displayMetrics.density
        val track = cropView.width - 2 * handle
        fun drag(from: Float, to: Float) {
            val time = SystemClock.uptimeMillis()
            for ((action, x) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
                cropView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, cropView.height / 2f, 0))
            }
        }
        // half a millisecond past each mark, so that rounding does not land it just short of it
        fun x(ms: Int) = handle + track * minOf(ms + 0.5f, durationMs.toFloat()) / durationMs
        // The start handle rests at the track's left end and the end handle at its right end.
        drag(handle, x(startMs))
        drag(handle + track, x(endMs))
    }

    /** Waits for the tool to save and close with its toast; returns the file it announced to the media scanner. */
    fun saved(tool: Activity): File {
        // Paths known before are removed so only this save's path is left. single() fails on none
        // or on several.
        val before = ShadowMediaScannerConnection.getSavedPaths().toSet()
        waitUntil("the save") { tool.isFinishing }
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        return File((ShadowMediaScannerConnection.getSavedPaths() - before).single())
    }

    /** The tip or dialog text shown last. */
    fun tipShown(text: String) = latestDialog()?.let { findText(it.window!!.decorView, text) } != null

    /** The decoded samples (mono, 44.1 kHz) of the file, or of a part of it from a second for some seconds. */
    fun samples(file: File, from: Double = 0.0, seconds: Double = 3600.0): ShortArray {
        // Decoded as mono 16-bit little-endian at 44.1 kHz to stdout, the format that frequency()
        // and rms() expect.
        val process = ProcessBuilder("ffmpeg", "-v", "error", "-i", file.path, "-ss", "$from", "-t", "$seconds",
            "-ac", "1", "-ar", "44100", "-f", "s16le", "-").start()
        val buffer = ByteBuffer.wrap(process.inputStream.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(buffer.limit()).also { buffer.get(it) }
    }

    /** The main frequency of a tone, from the zero crossings of its samples. */
    fun frequency(samples: ShortArray): Double =
        (1 until samples.size).count { (samples[it - 1] < 0) != (samples[it] < 0) } / 2.0 / (samples.size / 44100.0)

    fun frequency(file: File) = frequency(samples(file))

    /** The loudness of the samples (root mean square). */
    fun rms(samples: ShortArray): Double = Math.sqrt(samples.sumOf { it.toDouble() * it } / samples.size)

    /** A finger's tap (down, then up) in the middle of the view, for views that read touches rather than clicks. */
    fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, 0))
        // The looper gets 500 ms after the tap, so work the tap posts with a delay has run before
        // the caller checks.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    fun click(root: View, text: String) = (findText(root, text) ?: fail("no \"$text\" on screen") as Nothing).performClick()

    /** Writes config data for the stub server and starts it with them. */
    fun serveConfig(json: String) = startServer(File.createTempFile("config", ".json").apply { writeText(json) })

    /** The screen as a tree: class, id name, text and visibility of each view. */
    fun printScreen(title: String, root: View) {
        println("== $title")
        fun walk(view: View, depth: Int) {
            // Ids with a zero top byte are not resource ids, e.g. generated ones. Looking up their
            // names would throw.
            val id = if (view.id != View.NO_ID && view.id ushr 24 != 0) " #" + view.resources.getResourceEntryName(view.id) else ""
            val shown = (view as? TextView)?.text ?: (view as? QMUIQQFaceView)?.text
            val text = shown?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
            val visibility = when (view.visibility) { View.GONE -> " (gone)"; View.INVISIBLE -> " (invisible)"; else -> "" }
            println("  ".repeat(depth) + view.javaClass.simpleName + id + text + visibility)
            // Children of gone or invisible groups are left out.
            if (view is ViewGroup && view.visibility == View.VISIBLE) {
                for (i in 0 until view.childCount) walk(view.getChildAt(i), depth + 1)
            }
        }
        walk(root, 1)
    }

    fun printScreen(activity: Activity) = printScreen(activity.javaClass.simpleName, activity.findViewById(android.R.id.content))

    /** The device's media store: the audio of Music and the videos of Movies, newest first. */
    class DeviceMedia : ContentProvider() {
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // Video URIs are answered from Movies. Every other URI is answered from Music.
            val video = "video" in uri.pathSegments
            val dir = Environment.getExternalStoragePublicDirectory(if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_MUSIC)
            val extensions = if (video) setOf("mp4", "mkv", "mov", "3gp") else setOf("mp3", "wav", "aac", "m4a", "flac", "ogg")
            val cursor = MatrixCursor(projection)
            dir.walk().filter { it.isFile && it.extension.lowercase() in extensions }.sortedByDescending { it.lastModified() }.forEach { file ->
                cursor.addRow(projection!!.map {
                    when (it) {
                        MediaStore.MediaColumns.DISPLAY_NAME -> file.name
                        MediaStore.MediaColumns.DATA -> file.path
                        MediaStore.MediaColumns.DURATION -> durationMs(file)
                        else -> null
                    }
                }.toTypedArray())
            }
            return cursor
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** The host's part of a device: the media store, the players' real durations, storage access. */
    fun setUpDevice() {
        // Registered under the media store's authority, so the app's MediaStore queries land here.
        Robolectric.setupContentProvider(DeviceMedia::class.java, MediaStore.AUTHORITY)
        // The player's path is read from the data source's private field.
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        // Players report the file's probed duration.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs(File(path.get(it) as String)), 0) }
        shadowOf(app()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }
}

/** Each test starts from a fresh install: no ads unless the test turns them on, the device set up. */
abstract class AppTest {
    @Before
    fun resetApp() {
        AdConfig.setChannel("1")
        AdConfig.setSplashCodeId("")
        AdConfig.setBannerCodeId("")
        AdConfig.setFullScreenCodeId("")
        AdConfig.setInterstitialCodeId("")
        AdConfig.adsEnabled = true
        AdConfig.adsDisabled = true
        AdConfig.adMode = 0
        AdConfig.pagePawn = null
        BaseAdActivity.lastActivityName = null
        // 120000 ms, the interval AdsTest measures against.
        BaseAdActivity.intervalMillis = 120000L
        // 0 so the first ad of a test is never held back by the interval.
        BaseAdActivity.lastShowTime = 0L
        Host.setUpDevice()
    }
}
