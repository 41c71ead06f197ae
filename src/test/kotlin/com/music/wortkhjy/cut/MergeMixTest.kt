/*
 * Drives the merge and mix screens from the Home tab and checks what they save, what stays in the
 * temp directory and when their players are released. The helpers open a tool, click its add
 * button, pick clips, and then read the rows those picks produce, so rows only means something
 * after open has returned. Each save test checks the output with Host's duration, frequency and
 * RMS helpers and then expects the temp directory to be empty. The player test reads the screen's
 * private mergeList field by reflection, so it depends on that field's name and on
 * MergeModel.mediaPlayer.
 */
package com.music.wortkhjy.cut

import android.app.Activity
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.music.wortkhjy.cut.activity.MergeActivity
import com.music.wortkhjy.cut.activity.MixActivity
import com.music.wortkhjy.cut.entity.MergeModel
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

@RunWith(RobolectricTestRunner::class)
class MergeMixTest : AppTest() {

    /**
     * Children of ll_music_list in display order. Both screens are read through this id, so
     * rows(screen)[i] is the i-th picked clip.
     */
    private fun rows(screen: Activity) = screen.findViewById<ViewGroup>(R.id.ll_music_list).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /** Opens merge or mix from the Home tab and picks the clips; the rows are then on screen. */
    private fun open(tool: Int, add: Int, vararg names: String): Activity {
        val screen = Host.openTool(tool)
        // The add click comes before Host.pick because the picker that pick answers only opens
        // after this click.
        screen.findViewById<View>(add).performClick()
        Host.pick(screen, *names)
        return screen
    }

    /**
     * The !! fails the test if the temp directory is missing, rather than treating a missing
     * directory as empty.
     */
    private fun tempFiles() = File(Host.app().tempPath).listFiles()!!.toList()

    @Test
    fun mergeJoinsTheRowsSpansInOrderAtTheirVolumes() {
        // 440 Hz and 880 Hz tones let each half of the merged file be identified by its frequency.
        Host.media("low.wav", 3, 440)
        Host.media("high.wav", 3, 880)
        val merge = open(R.id.tool_merge, R.id.addLayout, "low.wav", "high.wav")
        val (first, second) = rows(merge)
        assertEquals(listOf("low.wav", "high.wav"), rows(merge).map { it.findViewById<TextView>(R.id.tv_title1).text })
        // Spans 0–2000 and 1000–3000 of 3000 ms are 2000 ms each. The merged file should therefore
        // last 4000 ms, within 150 ms.
        Host.span(first.findViewById(R.id.cropView), 0, 2000, 3000)
        Host.span(second.findViewById(R.id.cropView), 1000, 3000, 3000)
        // Setting the second row to 50 should halve its level. This is checked below as an RMS
        // ratio of 0.5 between the two halves.
        second.findViewById<SeekBar>(R.id.volumeSeek).progress = 50
        assertEquals("50%", second.findViewById<TextView>(R.id.tv_volume_p1).text)
        merge.findViewById<View>(R.id.qib_save).performClick()
        val saved = Host.saved(merge)
        assertEquals(4000.0, Host.durationMs(saved).toDouble(), 150.0)
        // Windows of 1.4 s start at 0.3 s and 2.3 s. They cover 0.3–1.7 s and 2.3–3.7 s, which
        // stays clear of the join at 2.0 s.
        val (start, end) = listOf(Host.samples(saved, 0.3, 1.4), Host.samples(saved, 2.3, 1.4))
        assertEquals(440.0, Host.frequency(start), 10.0)
        assertEquals(880.0, Host.frequency(end), 10.0)
        assertEquals(0.5, Host.rms(end) / Host.rms(start), 0.05)
        assertEquals(emptyList<File>(), tempFiles())
    }

    @Test
    fun mixMixesTheRowsAsLongAsTheLongestOrTheShortest() {
        // Clips of 2, 3 and 4 s at 600, 900 and 1200 Hz.
        listOf(2, 3, 4).forEach { Host.media("$it.wav", it, 300 * it) }
        // The default mode is expected to produce 4000 ms, the longest clip. The second option is
        // expected to produce 2000 ms, the shortest.
        for ((longest, length) in listOf(true to 4000, false to 2000)) {
            val mix = open(R.id.tool_mix, R.id.ll_add_music, "2.wav", "3.wav", "4.wav")
            // The second option is reached through rb_mix1's parent, so this relies on rb_mix1
            // sitting in a RadioGroup whose child at index 1 is the other mode.
            if (!longest) ((mix.findViewById<View>(R.id.rb_mix1).parent as RadioGroup).getChildAt(1) as RadioButton).isChecked = true
            mix.findViewById<View>(R.id.qib_save).performClick()
            val saved = Host.saved(mix)
            assertEquals(length.toDouble(), Host.durationMs(saved).toDouble(), 150.0)
            assertEquals(emptyList<File>(), tempFiles())
        }
    }

    /**
     * The resource the button's drawable was created from, used to tell the play icon from the
     * pause icon.
     */
    private fun icon(button: View) = shadowOf((button as ImageView).drawable).createdFromResId

    @Test
    fun rowsPlayOneAtATimeDeleteAndShowSaveFromTwoRowsOn() {
        listOf("a.wav", "b.wav", "c.wav").forEach { Host.media(it, 3) }
        val merge = open(R.id.tool_merge, R.id.addLayout, "a.wav", "b.wav")
        val save = merge.findViewById<View>(R.id.qib_save)
        // With two rows the save button shows. After one row is deleted below, it must be GONE.
        assertEquals(View.VISIBLE, save.visibility)
        val plays = rows(merge).map { it.findViewById<View>(R.id.playBtn) }
        plays[0].performClick()
        // Starting the second row must put the first row back to its play icon, so only one row
        // shows pause.
        plays[1].performClick()
        assertEquals(listOf(R.mipmap.ic_play1, R.mipmap.ic_pause1), plays.map { icon(it) })
        // A span of 1000–1500 is 500 ms, so the save below must show the minimum-length tip
        // instead of writing a file.
        Host.span(rows(merge)[1].findViewById(R.id.cropView), 1000, 1500, 3000)
        save.performClick()
        assertTrue(Host.tipShown("裁剪时长最短1秒钟"))
        rows(merge)[0].findViewById<View>(R.id.deleteBtn).performClick()
        assertEquals(1, rows(merge).size)
        assertEquals(View.GONE, save.visibility)

        val mix = open(R.id.tool_mix, R.id.ll_add_music, "a.wav", "b.wav", "c.wav")
        // In the mix list the first row hides its divider and every later row shows one. After the
        // first row is deleted, the new first row must hide its divider.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), rows(mix).map { it.findViewById<View>(R.id.v_line).visibility })
        rows(mix)[0].findViewById<View>(R.id.qib_delete).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), rows(mix).map { it.findViewById<View>(R.id.v_line).visibility })
        rows(mix)[0].findViewById<View>(R.id.qib_delete).performClick()
        assertEquals(View.GONE, mix.findViewById<View>(R.id.ll_mix_save).visibility)
    }

    @Test
    fun aFailingFfmpegShowsTheErrorAndTheScreenStays() {
        for ((tool, add) in listOf(R.id.tool_merge to R.id.addLayout, R.id.tool_mix to R.id.ll_add_music)) {
            val gone = Host.media("gone.wav", 2)
            Host.media("kept.wav", 2)
            val screen = open(tool, add, "gone.wav", "kept.wav")
            // The clip is deleted after its row exists, so the save's ffmpeg run fails. The tip
            // appears asynchronously, hence the wait, and the screen must stay open.
            gone.delete()
            screen.findViewById<View>(R.id.qib_save).performClick()
            Host.waitUntil("the error") { Host.tipShown("音频有误或已被处理过！") }
            assertFalse(screen.isFinishing)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun players(screen: Activity) =
        (screen.javaClass.getDeclaredField("mergeList").apply { isAccessible = true }.get(screen) as List<MergeModel>).map { it.mediaPlayer!! }

    /**
     * Counted as released only when every player's shadow is in END, the state that
     * ShadowMediaPlayer enters on release.
     */
    private fun released(players: List<MediaPlayer>) = players.all { shadowOf(it).state == ShadowMediaPlayer.State.END }

    @Test
    fun rowsReleaseTheirPlayersWhenPickedAgainDeletedOrClosed() {
        listOf("a.wav", "b.wav").forEach { Host.media(it, 2) }
        for ((type, add, delete) in listOf(Triple(MergeActivity::class.java, R.id.addLayout, R.id.deleteBtn),
                Triple(MixActivity::class.java, R.id.ll_add_music, R.id.qib_delete))) {
            // Built directly, not through the Home tab, so the same controller can later take the
            // screen through pause, stop and destroy.
            val controller = Robolectric.buildActivity(type).setup()
            val screen = controller.get()
            screen.findViewById<View>(add).performClick()
            Host.pick(screen, "a.wav", "b.wav")
            val first = players(screen)
            screen.findViewById<View>(add).performClick()
            // Confirming the picker again with no new names keeps the preselection and rebuilds
            // both rows. Each player from the first set must then be released.
            Host.pick(screen)
            assertTrue(type.simpleName, released(first))
            val second = players(screen)
            rows(screen)[0].findViewById<View>(delete).performClick()
            // Deleting row 0 releases only that row's player, and the other player stays live.
            assertEquals(listOf(true, false), second.map { released(listOf(it)) })
            // Destroying the screen must release the player that deleting the row left.
            controller.pause().stop().destroy()
            assertTrue(released(second))
        }
    }

    @Test
    fun aClipThePlayerCannotOpenClosesTheScreenWithTheError() {
        val file = Host.media("broken.wav", 2)
        // Any ShadowMediaPlayer given this file's path throws this IOException when its data
        // source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.path), IOException("unsupported"))
        for ((tool, add) in listOf(R.id.tool_merge to R.id.addLayout, R.id.tool_mix to R.id.ll_add_music)) {
            // Reset so that the latest toast belongs to this tool's run.
            ShadowToast.reset()
            // The screen finishes during the pick itself and shows the error toast.
            assertTrue(open(tool, add, "broken.wav").isFinishing)
            assertEquals("音频有误或已被处理过！", ShadowToast.getTextOfLatestToast())
        }
    }
}
