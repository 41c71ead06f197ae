/*
 * Tests MainActivity's Works tab against files put straight into the app's music directory with
 * ffmpeg's 1 s sine source. worksTab builds a new MainActivity on each call, so each call re-reads
 * the directory after earlier changes. names reads titles only from laid-out view holders. The
 * tests cover newest-first order, the two-column grid, the empty image, rename and delete through
 * the item sheet and their dialogs, and the list coming back after WorkFragment is detached and
 * attached.
 */
package com.music.wortkhjy.cut

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.music.wortkhjy.cut.activity.MainActivity
import com.music.wortkhjy.cut.fragment.WorkFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WorksTest : AppTest() {

    /**
     * A getter, so each use resolves the music path again.
     */
    private val music get() = File(Host.app().musicDirPath)

    private fun work(name: String) = File(music, name).also {
        // ffmpeg chooses the format from the file's extension and overwrites any existing file.
        Host.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=d=1", it.path)
    }

    /** The main screen on its Works tab, once the list (or the empty image) is up. */
    private fun worksTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idle()
        // The first child of tabSegment holds the tab views, and index 1 is Works.
        Host.tap((main.findViewById<ViewGroup>(R.id.tabSegment).getChildAt(0) as ViewGroup).getChildAt(1))
        // empty_view turning GONE marks the load as done. The empty image iv_empty is checked
        // separately.
        Host.waitUntil("the works") { main.findViewById<View>(R.id.empty_view).visibility == View.GONE }
        Host.idle()
        return main
    }

    private fun names(main: MainActivity): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.recycler_work)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_item1).text.toString() }
    }

    private fun emptyImage(main: MainActivity) = main.findViewById<View>(R.id.iv_empty).visibility

    /** Taps the work and, on its sheet, the given action. */
    private fun sheetAction(main: MainActivity, position: Int, action: Int) {
        main.findViewById<RecyclerView>(R.id.recycler_work).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        Host.latestDialog()!!.findViewById<View>(action).performClick()
        Host.idle()
    }

    @Test
    fun listsTheWorksNewestFirstTwoToARowOrShowsTheEmptyImage() {
        // Sets old.mp3's modification time to 1,000,000 ms after the epoch, so new.mp3, made just
        // now, is newer and listed first.
        work("old.mp3").setLastModified(1_000_000)
        work("new.mp3")
        val main = worksTab()
        assertEquals(listOf("new.mp3", "old.mp3"), names(main))
        assertEquals(2, (main.findViewById<RecyclerView>(R.id.recycler_work).layoutManager as GridLayoutManager).spanCount)
        val row = main.findViewById<RecyclerView>(R.id.recycler_work).findViewHolderForAdapterPosition(0)!!.itemView
        // The date row must look like yyyy-MM-dd HH:mm.
        assertTrue(row.findViewById<TextView>(R.id.tv_item2).text.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")))
        assertEquals(View.GONE, emptyImage(main))

        music.listFiles()!!.forEach { it.delete() }
        // With the directory emptied, a fresh tab shows the empty image.
        assertEquals(View.VISIBLE, emptyImage(worksTab()))
        work("kept.mp3")
        shadowOf(Host.app()).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // With MANAGE_EXTERNAL_STORAGE denied, the empty image shows even though kept.mp3 exists.
        assertEquals(View.VISIBLE, emptyImage(worksTab()))
    }

    @Test
    fun renameOffersTheNameKeepsTheExtensionAndRefusesAnEmptyName() {
        work("song.mp3")
        val main = worksTab()
        sheetAction(main, 0, R.id.tv_rename)
        Host.click(Host.latestDialog()!!.window!!.decorView, "取消")
        assertTrue(File(music, "song.mp3").exists())

        sheetAction(main, 0, R.id.tv_rename)
        val rename = Host.latestDialog()!!.window!!.decorView
        // The rename box offers the name without its .mp3 extension.
        val name = Host.findText(rename, "song") as EditText
        name.setText("")
        Host.click(rename, "确定")
        // An empty name only toasts, and the dialog stays open.
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast())
        assertTrue(Host.latestDialog()!!.isShowing)
        name.setText("tune")
        Host.click(rename, "确定")
        Host.idle()
        // The .mp3 extension is added back to the new name.
        assertTrue(File(music, "tune.mp3").exists() && !File(music, "song.mp3").exists())
        assertEquals(listOf("tune.mp3"), names(main))

        // A file without a dot is renamed without any extension being added.
        File(music, "memo").writeText("")
        val again = worksTab()
        sheetAction(again, 0, R.id.tv_rename)
        val noDot = Host.latestDialog()!!.window!!.decorView
        (Host.findText(noDot, "memo") as EditText).setText("note")
        Host.click(noDot, "确定")
        assertTrue(File(music, "note").exists())
    }

    @Test
    fun theListComesBackWhenThePagesViewIsMadeAgain() {
        work("kept.mp3")
        val main = worksTab()
        val page = main.supportFragmentManager.fragments.single { it is WorkFragment }
        // Detaching and attaching the fragment recreates its view. The tab taps then bring Works
        // back, and the list must reload with its one item.
        main.supportFragmentManager.beginTransaction().detach(page).commitNow()
        main.supportFragmentManager.beginTransaction().attach(page).commitNow()
        val tabs = main.findViewById<ViewGroup>(R.id.tabSegment).getChildAt(0) as ViewGroup
        Host.tap(tabs.getChildAt(0))
        Host.tap(tabs.getChildAt(1))
        Host.waitUntil("the works") { main.findViewById<RecyclerView>(R.id.recycler_work).adapter?.itemCount == 1 }
        Host.idle()
        assertEquals(listOf("kept.mp3"), names(main))
    }

    @Test
    fun deleteAsksFirstAndTheEmptyImageComesBackAfterTheLast() {
        work("only.mp3")
        val main = worksTab()
        sheetAction(main, 0, R.id.tv_delete)
        // The confirm dialog comes before any delete, and cancelling keeps the file and the row.
        assertTrue(Host.tipShown("确定删除此作品？"))
        Host.click(Host.latestDialog()!!.window!!.decorView, "取消")
        assertTrue(File(music, "only.mp3").exists())
        assertEquals(listOf("only.mp3"), names(main))

        sheetAction(main, 0, R.id.tv_delete)
        // Confirming deletes the file, empties the list and brings back the empty image.
        Host.click(Host.latestDialog()!!.window!!.decorView, "确定")
        Host.idle()
        assertFalse(File(music, "only.mp3").exists())
        assertEquals(emptyList<String>(), names(main))
        assertEquals(View.VISIBLE, emptyImage(main))
    }
}
