/*
 * Checks the media picker as the tools use it: which kind of file it lists, each row's duration
 * text and check state, the preselection carried into a second pick, and the two-item limit. It
 * also checks how the crop screen treats a file that is picked again. rows pairs the adapter's
 * data with the bound view holders, so it fails on any row that is not laid out, because
 * findViewHolderForAdapterPosition then returns null.
 */
package com.music.wortkhjy.cut

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.music.wortkhjy.cut.activity.CropActivity
import com.music.wortkhjy.cut.activity.MainActivity
import com.music.wortkhjy.cut.activity.MergeActivity
import com.music.wortkhjy.cut.adapter.MediaPickerAdapter
import com.music.wortkhjy.cut.view.PickerMediaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PickerTest : AppTest() {

    /** Each listed item as name, duration text and whether it is checked. */
    private fun rows(picker: PickerMediaActivity): List<Triple<String, String, Boolean>> {
        // Names come from the adapter data, while duration and check state come from the bound row
        // views.
        val list = picker.findViewById<RecyclerView>(R.id.recycler_media)
        val adapter = list.adapter as MediaPickerAdapter
        return adapter.data.indices.map { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            Triple(adapter.data[i].name, row.findViewById<TextView>(R.id.tv_item).text.toString(), row.findViewById<CheckBox>(R.id.cb_item).isChecked)
        }
    }

    @Test
    fun listsTheAskedKindWithDurationsAndReplacesTheChoiceWhenOneIsAllowed() {
        Host.media("a.mp3", 3)
        Host.media("b.wav", 2)
        Host.media("film.mp4", 4, video = true)
        // This lambda sees the picker after both taps. Crop takes one file, so only b.wav, the
        // later tap, is checked, and durations read as HH:MM:SS.
        val crop = Host.openTool(R.id.tool_crop, "a.mp3", "b.wav") {
            assertEquals(listOf(Triple("b.wav", "00:00:02", true), Triple("a.mp3", "00:00:03", false)), rows(it))
            val row = it.findViewById<RecyclerView>(R.id.recycler_media).findViewHolderForAdapterPosition(0)!!.itemView
            assertEquals(R.drawable.icon_audio, shadowOf(row.findViewById<ImageView>(R.id.qiv2_item).drawable).createdFromResId)
        } as CropActivity
        assertEquals("b.wav", crop.findViewById<TextView>(R.id.tv_title).text)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The audio tool's picker lists only film.mp4, so the audio files are left out.
        main.findViewById<View>(R.id.tool_audio).performClick()
        Host.pick(main) { assertEquals(listOf(Triple("film.mp4", "00:00:04", false)), rows(it)) }
    }

    @Test
    fun keepsThePreselectionAndWarnsPastTheMaximum() {
        listOf("a.mp3", "b.mp3", "c.mp3").forEachIndexed { i, name -> Host.media(name, 2 + i) }
        val merge = Host.openTool(R.id.tool_merge) as MergeActivity
        merge.findViewById<View>(R.id.addLayout).performClick()
        // The first pick carries a.mp3 in as a preselection for the second picker.
        Host.pick(merge, "a.mp3")
        merge.findViewById<View>(R.id.addLayout).performClick()
        // With a.mp3 already held, only one of b.mp3 and c.mp3 fits the limit of two. The other is
        // refused with the tip and stays unchecked, leaving two rows.
        Host.pick(merge, "b.mp3", "c.mp3") {
            assertTrue(Host.tipShown("最多选择2个"))
            assertEquals(listOf(false, true, true), rows(it).map { row -> row.third })
        }
        assertEquals(2, merge.findViewById<ViewGroup>(R.id.ll_music_list).childCount)
    }

    @Test
    fun pickingTheSameFileKeepsTheScreenAndANewFileReloadsItWhole() {
        Host.media("long.mp3", 5)
        Host.media("short.mp3", 2)
        val crop = Host.openTool(R.id.tool_crop, "long.mp3")
        // The span 1000–3000 of 5000 ms selects 2000 ms.
        Host.span(crop.findViewById(R.id.crop_view), 1000, 3000, 5000)
        crop.findViewById<View>(R.id.picker_layout).performClick()
        Host.pick(crop, "long.mp3")
        // Picking the same file again keeps the 2000 ms span, shown as 00:00:02.
        assertEquals("已选：00:00:02", crop.findViewById<TextView>(R.id.tv_crop).text)
        crop.findViewById<View>(R.id.picker_layout).performClick()
        Host.pick(crop, "short.mp3")
        assertEquals("short.mp3", crop.findViewById<TextView>(R.id.tv_title).text)
        // The new file's 2 s total replaces the old file's 5 s.
        assertEquals("全部：00:00:02", crop.findViewById<TextView>(R.id.tv_all).text)
        // saved without dragging again, the new file is cut whole, not from the old span's start
        crop.findViewById<View>(R.id.btn_cut).performClick()
        // The result is the whole 2000 ms file. Cutting from the old start at 1000 ms could give
        // at most 1000 ms.
        assertEquals(2000.0, Host.durationMs(Host.saved(crop)).toDouble(), 100.0)
    }
}
