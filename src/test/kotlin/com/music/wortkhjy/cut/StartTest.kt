/*
 * Covers the consent dialog that StartActivity shows before anything else starts. Agreeing
 * finishes StartActivity, starts LauncherActivity and later MainActivity, and the agreement
 * persists, so a second StartActivity in the same test finishes at once and goes straight to
 * LauncherActivity. The second test follows the two policy links, which open PrivacyActivity with
 * a type extra, and checks that disagreeing finishes with nothing started.
 */
package com.music.wortkhjy.cut

import android.view.View
import com.music.wortkhjy.cut.activity.LauncherActivity
import com.music.wortkhjy.cut.activity.MainActivity
import com.music.wortkhjy.cut.activity.PrivacyActivity
import com.music.wortkhjy.cut.activity.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun firstStartAsksConsentThenOpensTheMainScreenAndLaterStartsSkipIt() {
        // The server runs for the whole first test and is stopped at its end.
        Host.startServer()
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertTrue(Host.latestDialog()!!.isShowing)
        // Nothing is started while the dialog waits for a choice.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity())

        Host.latestDialog()!!.findViewById<View>(R.id.btn_agree).performClick()
        assertTrue(start.isFinishing)
        assertTrue(Host.nextActivity() is LauncherActivity)
        // MainActivity is started asynchronously after LauncherActivity, so the test polls for it.
        Host.waitUntil("the main screen") { shadowOf(Host.app()).peekNextStartedActivity() != null }
        assertTrue(Host.nextActivity() is MainActivity)

        val again = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        // Unlike the peek calls, nextStartedActivity takes the intent off the queue.
        assertEquals(LauncherActivity::class.java.name, shadowOf(Host.app()).nextStartedActivity.component!!.className)
        Host.stopServer()
    }

    @Test
    fun consentLinksOpenThePoliciesAndDisagreeClosesTheApp() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // The privacy link must carry type 0 and the agreement link type 1. A missing extra reads
        // as the default -1.
        for ((link, type) in listOf(R.id.tv_privacy_policy to 0, R.id.tv_user_agreement to 1)) {
            Host.latestDialog()!!.findViewById<View>(link).performClick()
            val page = shadowOf(Host.app()).nextStartedActivity
            assertEquals(PrivacyActivity::class.java.name, page.component!!.className)
            assertEquals(type, page.getIntExtra("type", -1))
        }
        Host.latestDialog()!!.findViewById<View>(R.id.btn_disagree).performClick()
        assertTrue(start.isFinishing)
        // Disagreeing starts no further screen.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity())
    }
}
