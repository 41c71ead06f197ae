package com.music.wortkhjy.cut

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.music.cut.base.AdConfig
import com.music.cut.base.AdDialogCloseEvent
import com.music.cut.base.AdManager2
import com.music.cut.base.BaseAdActivity
import com.music.cut.base.DislikeDialog
import com.music.wortkhjy.cut.activity.CropActivity
import com.music.wortkhjy.cut.activity.LauncherActivity
import com.music.wortkhjy.cut.activity.MainActivity
import com.music.wortkhjy.cut.entity.MediaModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The ads, through the ad SDK's stand-in as the app's ad code drives it. */
@RunWith(RobolectricTestRunner::class)
class AdsTest : AppTest() {

    /**
     * Gives each ad slot a code id and sets the channel that the first test's served config is
     * keyed by; the idle lets the SDK init settle before a test starts.
     */
    @Before
    fun adsOn() {
        AdConfig.adsDisabled = false
        AdConfig.setChannel("5001")
        AdConfig.setSplashCodeId("s1")
        AdConfig.setBannerCodeId("b1")
        AdConfig.setInterstitialCodeId("i1")
        AdConfig.setFullScreenCodeId("f1")
        AdManager2.init(object : TTAdSdk.InitCallback {
            override fun success() {}
            override fun fail(code: Int, msg: String?) {}
        })
        Host.idle()
    }

    @Test
    fun splashLeadsToTheMainScreenWhoseBannersOfferTheFlatDislikeWords() {
        // This config keeps ads on for the channel set in adsOn; the server started here is
        // stopped at the end of the test.
        Host.serveConfig("""{"5001": {"code":200,"closeAd":0,"vacation":0,"obj":{"status":"1"}}}""")
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val splash = launcher.findViewById<ViewGroup>(R.id.splash_container)
        // The splash container is filled asynchronously, so waitUntil moves the looper clock
        // forward until a view shows up in it.
        Host.waitUntil("the splash ad") { splash.childCount > 0 }
        Host.click(splash, "Skip")
        Host.idle()
        val main = Host.nextActivity() as MainActivity
        Host.idle()
        val banner = main.findViewById<ViewGroup>(R.id.adContainer)
        // There is one banner in each of the two banner containers.
        assertEquals(1, banner.childCount)
        assertEquals(1, main.findViewById<ViewGroup>(R.id.bannerView2).childCount)

        Host.click(banner, "\u00d7")
        Host.idle()
        val dislike = Host.latestDialog() as DislikeDialog
        val list = dislike.findViewById<ListView>(R.id.lv_dislike_custom)
        // Reads the dislike words straight from the list's adapter, in order, so that this check
        // does not depend on how the rows are laid out.
        val words = (0 until list.adapter.count).map { (list.adapter.getItem(it) as com.bytedance.sdk.openadsdk.FilterWord).name }
        assertEquals(listOf("Seen too often", "Not relevant", "Low quality", "Misleading"), words)
        // Picking the second word closes the dialog and empties the banner container.
        list.performItemClick(null, 1, 1)
        assertFalse(dislike.isShowing)
        assertEquals(0, banner.childCount)
        Host.stopServer()
    }

    /** Taps save on the crop screen, does what the user does next, and waits for the save to close it. */
    private fun saveCrop(afterTap: () -> Unit = {}): Boolean {
        val file = Host.media("ad.mp3", 2)
        val intent = Intent(Host.app(), CropActivity::class.java).putExtra("Model", MediaModel(file.name, file.path, 1, ""))
        val controller = Robolectric.buildActivity(CropActivity::class.java, intent).setup()
        val crop = controller.get()
        Host.idle()
        crop.findViewById<View>(R.id.btn_cut).performClick()
        Host.idle()
        afterTap()
        Host.waitUntil("the save") { crop.isFinishing }
        // Tears the screen down before the next call builds another one.
        controller.pause().stop().destroy()
        return true
    }

    @Test
    fun adModesBeforeASave() {
        // In mode 0 the save goes through with no dialog to answer.
        AdConfig.adMode = 0
        assertTrue(saveCrop())

        AdConfig.adMode = 1
        // In mode 1 an alert comes first; accepting it opens an ad dialog, which must be closed
        // before the save can finish.
        assertTrue(saveCrop {
            val unlock = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Host.idle()
            Host.click(Host.latestDialog()!!.window!!.decorView, "Close")
            Host.idle()
        })
        // The ad just shown set lastShowTime, so the next save falls inside the interval.
        assertTrue(System.currentTimeMillis() - BaseAdActivity.lastShowTime < BaseAdActivity.intervalMillis)
        ShadowAlertDialog.reset()
        assertTrue(saveCrop())
        // Inside the interval no new alert is shown; after the reset, no alert is recorded.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        AdConfig.adMode = 2
        // In mode 2 the ad dialog follows the tap directly, with no alert first.
        assertTrue(saveCrop {
            Host.click(Host.latestDialog()!!.window!!.decorView, "Close")
            Host.idle()
        })
    }

    @Test
    fun aFullScreenAdOnOpeningAToolEndsItsWaitWhenItFailsOrCloses() {
        var ended = 0
        // Counts AdDialogCloseEvent posts on EventBus, which is how a tool screen's wait for its
        // full-screen ad comes to an end.
        val waiter = object {
            @Subscribe
            fun onEnd(event: AdDialogCloseEvent) {
                ended++
            }
        }
        EventBus.getDefault().register(waiter)
        AdConfig.adMode = 2
        // With an empty full-screen id the ad fails to load, and that failure alone must post one
        // event.
        AdConfig.setFullScreenCodeId("")
        val file = Host.media("ad.mp3", 2)
        Host.tool(CropActivity::class.java, file)
        assertEquals(1, ended)
        AdConfig.setFullScreenCodeId("f1")
        Host.tool(CropActivity::class.java, file)
        Host.click(Host.latestDialog()!!.window!!.decorView, "Close")
        Host.idle()
        assertEquals(2, ended)
        // Unregisters the counter so that events from later tests are not counted.
        EventBus.getDefault().unregister(waiter)
    }
}
