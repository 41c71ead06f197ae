/*
 * Walks through the app's first start against the stub server and prints each screen rather than
 * asserting on it. The first activity comes from the package's launch intent, which shows the
 * privacy consent; agreeing leads on to the launcher, its splash, and the main screen.
 */
package com.music.wortkhjy.cut

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.music.cut.base.AdConfig
import com.music.wortkhjy.cut.activity.LauncherActivity
import com.music.wortkhjy.cut.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): with the stub server running, launches the app as Android's launcher
 * would, accepts the privacy consent as a user would, and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTest() {

    @Test
    fun start() {
        AdConfig.adsDisabled = false
        Host.startServer()
        val app = Host.app()
        // Resolves the first activity the way the system's launcher would, from the manifest's
        // launch intent.
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val first = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        Host.printScreen(first)
        Host.printScreen("privacy consent dialog", Host.latestDialog()!!.window!!.decorView)
        println(">> tap 同意")
        // Agreeing stores the consent flag, so the dialog is not shown on later starts.
        Host.latestDialog()!!.findViewById<View>(R.id.btn_agree).performClick()

        val launcher = Host.nextActivity() as LauncherActivity
        val splash = launcher.findViewById<ViewGroup>(R.id.splash_container)
        // Either outcome ends this first wait, since a splash may not be served; the next wait
        // then needs the main screen itself.
        Host.waitUntil("the splash ad or the main screen") { splash.childCount > 0 || shadowOf(app).peekNextStartedActivity() != null }
        Host.printScreen(launcher)
        Host.waitUntil("the main screen") { shadowOf(app).peekNextStartedActivity() != null }
        val main = Host.nextActivity() as MainActivity
        Host.idle()
        Host.printScreen(main)
        Host.stopServer()
    }
}
