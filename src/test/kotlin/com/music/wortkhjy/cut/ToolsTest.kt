/*
 * Drives each single-file tool and checks its controls and the file it writes, read back through
 * Host's ffprobe helpers. Most tests open a tool from the Home tab. The lifecycle tests instead
 * build the activity with a MediaModel under the extra key Model, so the controller can pause,
 * stop and destroy it. Tool and players hold each screen's view ids so shared loops can run over
 * every tool. field finds private members by type with single, so each screen in players must
 * declare exactly one MediaPlayer field and exactly one ScheduledThreadPoolExecutor field.
 */
package com.music.wortkhjy.cut

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.music.wortkhjy.cut.activity.AdjustActivity
import com.music.wortkhjy.cut.activity.AudioActivity
import com.music.wortkhjy.cut.activity.CropActivity
import com.music.wortkhjy.cut.activity.SpeedActivity
import com.music.wortkhjy.cut.activity.TextActivity
import com.music.wortkhjy.cut.activity.TransformActivity
import com.music.wortkhjy.cut.activity.VoiceActivity
import com.music.wortkhjy.cut.entity.MediaModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.util.concurrent.ScheduledThreadPoolExecutor

/** The one-file tools, opened from the Home tab on files made here, and what they save. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest : AppTest() {

    @Test
    fun cropSavesTheChosenSpanAsMp3() {
        Host.media("song.wav", 6)
        val crop = Host.openTool(R.id.tool_crop, "song.wav")
        // A span of 1500–4200 of 6000 ms is 2700 ms, the length expected below.
        Host.span(crop.findViewById(R.id.crop_view), 1500, 4200, 6000)
        crop.findViewById<View>(R.id.btn_cut).performClick()
        val saved = Host.saved(crop)
        // The file must be saved into the music directory as MP3 in both name and codec.
        assertTrue(saved.parent == Host.app().musicDirPath && saved.name.endsWith(".mp3"))
        assertEquals("mp3", Host.probe(saved, "stream=codec_name"))
        assertEquals(2700.0, Host.durationMs(saved).toDouble(), 100.0)
    }

    @Test
    fun audioSavesTheVideosSoundAsMp3() {
        Host.media("clip.mp4", 5, video = true)
        val audio = Host.openTool(R.id.tool_audio, "clip.mp4")
        // A span of 1500–3700 of 5000 ms is 2200 ms.
        Host.span(audio.findViewById(R.id.cropView), 1500, 3700, 5000)
        audio.findViewById<View>(R.id.btn_cut).performClick()
        val saved = Host.saved(audio)
        // csv=p=0 prints one line per stream, so a video stream left in the output would add a
        // line and fail this match.
        assertEquals("audio", Host.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", saved.path).trim())
        assertEquals("mp3", Host.probe(saved, "stream=codec_name"))
        assertEquals(2200.0, Host.durationMs(saved).toDouble(), 100.0)
    }

    @Test
    fun speedAndToneChangeLengthAndPitch() {
        Host.media("tone.wav", 4)
        // Each case lists speed clicks, tone clicks, expected length and expected pitch. Four
        // speed clicks reach the 2.0 shown in the next test, halving the 2000 ms span to 1000 ms.
        // Five tone clicks raise 440 Hz to 440·2^(5/12) ≈ 587 Hz.
        for ((speed, tone, length, pitch) in listOf(listOf(4, 0, 1000, 440), listOf(0, 5, 2000, 587), listOf(4, 5, 1000, 587))) {
            val screen = Host.openTool(R.id.tool_speed, "tone.wav")
            Host.span(screen.findViewById(R.id.crop_view), 1000, 3000, 4000)
            repeat(speed) { screen.findViewById<View>(R.id.qib_add_speed).performClick() }
            repeat(tone) { screen.findViewById<View>(R.id.qib_add_tone).performClick() }
            screen.findViewById<View>(R.id.qib_save).performClick()
            val saved = Host.saved(screen)
            assertEquals(length.toDouble(), Host.durationMs(saved).toDouble(), 120.0)
            assertEquals(pitch.toDouble(), Host.frequency(saved), 10.0)
        }
    }

    @Test
    fun speedAndToneButtonsStayInBoundsAndNoChangeIsRefused() {
        val screen = Host.tool(SpeedActivity::class.java, Host.media("a.wav", 2))
        val add = screen.findViewById<View>(R.id.qib_add_speed)
        val reduce = screen.findViewById<View>(R.id.qib_reduce_speed)
        // Reduce starts disabled, and add disables after four clicks at 2.0.
        assertFalse(reduce.isEnabled)
        repeat(4) { add.performClick() }
        assertEquals("2.0", screen.findViewById<TextView>(R.id.tv_speed_v).text)
        assertFalse(add.isEnabled)
        repeat(4) { reduce.performClick() }
        assertEquals("0", screen.findViewById<TextView>(R.id.tv_speed_v).text)
        assertFalse(reduce.isEnabled)
        // Tone goes down to -10, and its reduce button is then disabled.
        repeat(10) { screen.findViewById<View>(R.id.qib_reduce_tone).performClick() }
        assertEquals("-10", screen.findViewById<TextView>(R.id.tv_tone_v).text)
        assertFalse(screen.findViewById<View>(R.id.qib_reduce_tone).isEnabled)
        // Tone is brought back to 0 with speed at its starting value, so nothing has changed and
        // the save must be refused.
        repeat(10) { screen.findViewById<View>(R.id.qib_add_tone).performClick() }
        screen.findViewById<View>(R.id.qib_save).performClick()
        assertTrue(Host.tipShown("未改变，无需保存"))
    }

    @Test
    fun transformWritesTheChosenFormatAndRefusesTheFilesOwn() {
        Host.media("voice.mp3", 3)
        val screen = Host.openTool(R.id.tool_transform, "voice.mp3")
        // Before a format is chosen, the selection is the file's own MP3, which must be refused.
        screen.findViewById<View>(R.id.btn_right).performClick()
        assertTrue(Host.tipShown("未改变格式，无需转换"))
        val formats = screen.findViewById<RecyclerView>(R.id.recycler_transform)
        // Position 3 in the format list is expected to be FLAC, going by the name and codec checks
        // below.
        formats.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        screen.findViewById<View>(R.id.btn_right).performClick()
        val saved = Host.saved(screen)
        assertTrue(saved.name.endsWith(".flac"))
        assertEquals("flac", Host.probe(saved, "stream=codec_name"))
    }

    @Test
    fun adjustSheetsKeepTheOldChoiceOnCancelAndSaveTheNewOne() {
        Host.media("music.wav", 3)
        val screen = Host.openTool(R.id.tool_adjust, "music.wav")
        // Opens a sheet, taps one row, then confirms or cancels. idle runs the posted work that
        // shows and dismisses the sheet.
        fun choose(option: Int, row: Int, button: Int) {
            screen.findViewById<View>(option).performClick()
            Host.idle()
            val sheet = Host.latestDialog()!!
            sheet.findViewById<RecyclerView>(R.id.recycler_adjust).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
            sheet.findViewById<View>(button).performClick()
            Host.idle()
        }
        // Row 4 of the sample-rate sheet is 22050. Cancelling keeps the 44100 already shown.
        choose(R.id.qtv_ar, 4, R.id.arg_cancel)
        assertEquals("44100", screen.findViewById<TextView>(R.id.qtv_ar).text)
        choose(R.id.qtv_ar, 4, R.id.arg_confirm)
        // Row 3 of the bit-rate sheet is 96 kbit/s.
        choose(R.id.qtv_ab, 3, R.id.arg_confirm)
        assertEquals("22050", screen.findViewById<TextView>(R.id.qtv_ar).text)
        assertEquals("96 kbit/s", screen.findViewById<TextView>(R.id.qtv_ab).text)
        screen.findViewById<View>(R.id.qib_save).performClick()
        val saved = Host.saved(screen)
        assertEquals("22050", Host.probe(saved, "stream=sample_rate"))
        // The probed bit rate is checked within 2000 bit/s of 96000.
        assertEquals(96000.0, Host.probe(saved, "stream=bit_rate").toDouble(), 2000.0)
    }

    /** Each tool, its crop view, play and save buttons, and what must be set before a save. */
    private class Tool(val type: Class<out Activity>, val crop: Int, val play: Int, val save: Int, val video: Boolean = false,
                       val before: (Activity) -> Unit = {})

    @Test
    fun everyToolPlaysWithinTheSpanAndRefusesSpansUnderOneSecond() {
        val tools = listOf(
            Tool(CropActivity::class.java, R.id.crop_view, R.id.btn_play, R.id.btn_cut),
            Tool(AudioActivity::class.java, R.id.cropView, R.id.btn_play, R.id.btn_cut, video = true),
            Tool(SpeedActivity::class.java, R.id.crop_view, R.id.qib_play, R.id.qib_save) { it.findViewById<View>(R.id.qib_add_speed).performClick() },
            Tool(TransformActivity::class.java, R.id.crop, R.id.btn_play, R.id.btn_right),
            Tool(AdjustActivity::class.java, R.id.cropView, R.id.qib_play, R.id.qib_save))
        val audio = Host.media("four.wav", 4)
        val video = Host.media("four.mp4", 4, video = true)
        for (tool in tools) {
            val screen = Host.tool(tool.type, if (tool.video) video else audio, if (tool.video) 2 else 1)
            val seekBar = screen.findViewById<SeekBar>(R.id.sb_music)
            Host.span(screen.findViewById(tool.crop), 1000, 3000, 4000)
            // The seek bar's max follows the span length, 3000 − 1000 = 2000 ms, not the file's
            // 4000 ms.
            assertEquals(2000.0, seekBar.max.toDouble(), 50.0)
            screen.findViewById<View>(tool.play).performClick()
            var playedInSpan = false
            // Passes once progress has been seen inside the span and then seen back at 0, which
            // means playback reached the span's end and reset.
            Host.waitUntil("the end of the span") {
                playedInSpan = playedInSpan || seekBar.progress in 1..seekBar.max
                playedInSpan && seekBar.progress == 0
            }
            // After the reset the play label shows the span start, 1 s.
            assertEquals("播放：00:00:01", screen.findViewById<TextView>(R.id.tv_play).text)

            // A span of 1000–1500 is 500 ms, under the minimum.
            Host.span(screen.findViewById(tool.crop), 1000, 1500, 4000)
            tool.before(screen)
            screen.findViewById<View>(tool.save).performClick()
            assertTrue(tool.type.simpleName, Host.tipShown("裁剪时长最短1秒钟"))
            assertFalse(screen.isFinishing)
        }
    }

    /** Each tool that plays one file, with its play button. */
    private val players = mapOf<Class<out Activity>, Int>(CropActivity::class.java to R.id.btn_play, AudioActivity::class.java to R.id.btn_play,
        SpeedActivity::class.java to R.id.qib_play, TransformActivity::class.java to R.id.btn_play, AdjustActivity::class.java to R.id.qib_play,
        VoiceActivity::class.java to R.id.ibPlay, TextActivity::class.java to R.id.iBtnPlay)

    /** The tool's screen for the file, not yet created. */
    private fun build(type: Class<out Activity>, file: File) =
        Robolectric.buildActivity(type, Intent(Host.app(), type).putExtra("Model", MediaModel(file.name, file.path, 1, "")))

    /** The screen's one field of that type. */
    private fun field(screen: Activity, type: Class<*>) = screen.javaClass.declaredFields.single { it.type == type }.apply { isAccessible = true }.get(screen)

    @Test
    fun everyToolStaysWherePausedAndReleasesItsPlayerAndTimerWhenClosed() {
        val file = Host.media("four.wav", 4)
        for ((type, play) in players) {
            val controller = build(type, file).setup()
            val screen = controller.get()
            // Runs whatever the screen posted while it was set up, before playback is started.
            Host.idle()
            val seekBar = screen.findViewById<SeekBar>(R.id.sb_music)
            screen.findViewById<View>(play).performClick()
            // Waits for at least 1000 ms of progress, then the second click pauses.
            Host.waitUntil("a second of playback") { seekBar.progress >= 1000 }
            screen.findViewById<View>(play).performClick()
            val paused = seekBar.progress
            // A pause and resume of the screen must not restart playback.
            controller.pause().resume()
            // the player's ticks go on in real time
            Thread.sleep(200)
            Host.idle()
            // Progress must stay within 100 ms of where playback was paused.
            assertEquals(type.simpleName, paused.toDouble(), seekBar.progress.toDouble(), 100.0)
            controller.pause().stop().destroy()
            assertEquals(type.simpleName, ShadowMediaPlayer.State.END, shadowOf(field(screen, MediaPlayer::class.java) as MediaPlayer).state)
            // A screen whose timer field is still null counts as released.
            assertTrue(type.simpleName, (field(screen, ScheduledThreadPoolExecutor::class.java) as ScheduledThreadPoolExecutor?)?.isShutdown ?: true)
        }
    }

    @Test
    fun aFileThePlayerCannotOpenClosesTheToolWithTheError() {
        val file = Host.media("broken.wav", 2)
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.path), IOException("unsupported"))
        // Covers all seven screens in players.
        for (type in players.keys) {
            ShadowToast.reset()
            // as on Android, a screen that finishes while it is created goes no further
            val screen = build(type, file).create().get()
            assertTrue(type.simpleName, screen.isFinishing)
            assertEquals("音频有误或已被处理过！", ShadowToast.getTextOfLatestToast())
        }
    }
}
