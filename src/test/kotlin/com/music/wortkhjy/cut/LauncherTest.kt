/*
 * Checks how the launcher reads its remote config from the stub server. The first lookup is by
 * package name and later ones by the channel that answer gave. The answer's code, closeAd, status
 * and channel fields, and the number of retries, decide the ad settings. Each case launches
 * LauncherActivity, waits until it starts MainActivity, and then reads AdConfig and
 * BaseAdActivity.
 */
package com.music.wortkhjy.cut

import com.music.cut.base.AdConfig
import com.music.cut.base.BaseAdActivity
import com.music.wortkhjy.cut.activity.LauncherActivity
import com.music.wortkhjy.cut.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.net.URL
import kotlin.concurrent.thread

/** The launcher's remote config: which key it asks for, and the rules it applies to the answer. */
@RunWith(RobolectricTestRunner::class)
class LauncherTest : AppTest() {

    /**
     * Every launch must end on the main screen, whatever the config said. Reading
     * nextStartedActivity also consumes the intent, so the next launch waits afresh.
     */
    private fun launchToMain() {
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        Host.waitUntil("the main screen") { shadowOf(Host.app()).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(Host.app()).nextStartedActivity.component!!.className)
    }

    @Test
    fun asksByPackageFirstThenByTheChannelItGot() {
        // The package entry hands out the channel and four code ids. The channel entry, with
        // different values, is only reached on the second launch.
        Host.serveConfig("""{
          "com.music.wortkhjy.cut": {"code":200,"closeAd":0,"vacation":1,"obj":{"appName":"5001","huawei":"s1","vivo":"f1",
             "xiaomi":"i1","oppo":"b1","status":"1","baidu":"3"}},
          "5001": {"code":200,"closeAd":1,"vacation":2,"obj":{"status":"1","meizu":"1","baidu":"x"}}}""")
        launchToMain()
        assertEquals("5001", AdConfig.getChannel())
        assertEquals(listOf("s1", "f1", "i1", "b1"), listOf(AdConfig.getSplashCodeId(), AdConfig.getFullScreenCodeId(),
            AdConfig.getInterstitialCodeId(), AdConfig.getBannerCodeId()))
        assertFalse(AdConfig.adsDisabled)
        assertEquals(1, AdConfig.adMode)
        assertEquals(180000L, BaseAdActivity.intervalMillis)

        launchToMain()
        // the channel's answer: closeAd 1 turns ads off on this channel (huawei), meizu "1" wins over
        // vacation, an unparsable interval leaves it as it was
        assertTrue(AdConfig.adsDisabled)
        assertEquals(1, AdConfig.adMode)
        assertEquals(180000L, BaseAdActivity.intervalMillis)
        Host.stopServer()
    }

    @Test
    fun statusZeroAndOtherCodesAndEmptySplashIdRules() {
        // The channel and a splash id are set ahead of time, so the first launch asks by channel.
        AdConfig.setChannel("5001")
        AdConfig.setSplashCodeId("s1")
        Host.serveConfig("""{"5001": {"code":200,"closeAd":0,"vacation":2,"obj":{"status":"0","huawei":"1.1"}}}""")
        // Status 0 turns ads off and keeps the mode at 0, even though the answer says vacation 2.
        launchToMain()
        assertTrue(AdConfig.adsDisabled)
        assertEquals(0, AdConfig.adMode)

        Host.serveConfig("""{"5001": {"code":500,"closeAd":0}}""")
        // After a code of 500 the ads end up on again, so the earlier status 0 answer does not
        // carry over to this launch.
        launchToMain()
        assertFalse(AdConfig.adsDisabled)

        AdConfig.setChannel("1")
        // The channel is reset so this launch asks by package, whose empty splash id turns ads
        // off.
        Host.serveConfig("""{"com.music.wortkhjy.cut": {"code":200,"closeAd":0,"obj":{"appName":"5001","huawei":""}}}""")
        launchToMain()
        assertTrue(AdConfig.adsDisabled)
        Host.stopServer()
    }

    @Test
    fun triesThreeTimesThenGoesOnWithAdsOff() {
        Host.stopServer()
        AdConfig.adsDisabled = false
        var requests = 0
        val server = ServerSocket(URL(Host.app().getString(R.string.server_url)).port)
        // The loop ends when closing the socket makes accept throw.
        thread { while (true) runCatching { server.accept().close(); requests++ }.getOrElse { return@thread } }
        launchToMain()
        server.close()
        assertEquals(3, requests)
        assertTrue(AdConfig.adsDisabled)
    }
}
