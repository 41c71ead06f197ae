/*
 * Exercises the main screen's own controls with ads off: the three tabs and the pager, the privacy
 * and agreement pages in a WebView, the feedback form's checks, and the personalised-ads switch
 * with its stored choice. Each test builds a fresh MainActivity and idles the main looper so that
 * posted work runs before views are read.
 */
package com.music.wortkhjy.cut

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.music.wortkhjy.cut.activity.FeedbackActivity
import com.music.wortkhjy.cut.activity.MainActivity
import com.music.wortkhjy.cut.activity.PrivacyActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.QMUIViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.idle() }

    /**
     * The tab buttons sit in the first child of the tab segment, in page order.
     */
    private fun tabs(main: MainActivity) = (main.findViewById<ViewGroup>(R.id.tabSegment).getChildAt(0) as ViewGroup)

    @Test
    fun theThreeTabsSwitchThePages() {
        val main = main()
        val pager = main.findViewById<QMUIViewPager>(R.id.pager)
        // The order 1, 2, 0 makes each tap change the page, starting from page 0.
        for (page in listOf(1, 2, 0)) {
            // Sends raw touches, as Host.tap does for views that read touches rather than clicks.
            Host.tap(tabs(main).getChildAt(page))
            assertEquals(page, pager.currentItem)
        }
    }

    @Test
    fun privacyPagesLoadFromTheAssetsAndGetTheCompanyAndAppName() {
        val main = main()
        for ((row, page) in listOf(R.id.ll_privacy_policy to "privacy_policy.html", R.id.ll_user_agreement to "user_agreement.html")) {
            main.findViewById<View>(row).performClick()
            val privacy = Host.nextActivity() as PrivacyActivity
            val webView = privacy.findViewById<WebView>(R.id.webView)
            assertEquals("file:///android_asset/$page", shadowOf(webView).lastLoadedUrl)
            // Robolectric does not run page loads, so the page-finished callback is called by
            // hand; that call is what runs the script that inserts the app name.
            shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
            assertEquals("textModify('音频剪辑')", shadowOf(webView).lastEvaluatedJavascript)
            // Each page must pull in policy.js, which is where the functions checked below are
            // defined.
            assertTrue(Host.app().assets.open(page).reader().readText().contains("<script src=\"policy.js\">"))
        }
        val script = Host.app().assets.open("policy.js").reader().readText()
        assertTrue(script.contains("function setCompany(name)") && script.contains("function textModify(appName)"))
    }

    @Test
    fun feedbackMarksOneOptionRefusesEmptyTextAndAcceptsText() {
        main().findViewById<View>(R.id.ll_feedback).performClick()
        val feedback = Host.nextActivity() as FeedbackActivity
        val options = listOf(R.id.yi, R.id.er, R.id.san, R.id.si).map { feedback.findViewById<TextView>(it) }
        // Choosing 2 and then 0 checks that a new choice clears the old mark: only the chosen
        // option's text is white.
        for (chosen in listOf(2, 0)) {
            options[chosen].performClick()
            options.forEachIndexed { i, option -> assertEquals(if (i == chosen) Color.WHITE else Color.BLACK, option.currentTextColor) }
        }
        feedback.findViewById<View>(R.id.btnSubmit).performClick()
        // With no text, the form shows a toast and the screen stays open.
        assertEquals("请输入您的反馈建议", ShadowToast.getTextOfLatestToast())
        assertFalse(feedback.isFinishing)
        Host.idle()
        feedback.findViewById<EditText>(R.id.etContent).setText("希望增加淡入淡出")
        feedback.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun personalisedAdsSwitchShowsAndStoresTheChoice() {
        val prefs = Host.app().getSharedPreferences("ADNotice", Context.MODE_PRIVATE)
        // commit writes the false value synchronously, before the screen reads it to set the
        // switch.
        prefs.edit().putBoolean("isOpen", false).commit()
        val switch = main().findViewById<CompoundButton>(R.id.switch_personal_ads)
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(prefs.getBoolean("isOpen", false))
        // The choice is also passed to the ad SDK's config as a JSON data string.
        assertEquals("""[{"name":"personal_ads_type","value":"1"}]""", TTAdSdk.getAdConfig().data)
    }
}
