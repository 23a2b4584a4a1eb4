/*
 * The loop in start walks the app one screen at a time. nextOrNull waits through waitFor for the
 * next intent the current activity starts, and it turns the ten-second timeout into null, which
 * ends the walk. printTexts walks the screen's view tree, and the tree of any dialog still
 * showing, printing the visible texts.
 */
package com.rallador.seller

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rallador.seller.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The start example (scripts/start.sh): does the host's part only. It creates the launcher
 * activity, runs the main looper while the app talks to the API, opens each screen the app
 * starts, and prints which screen is showing and its texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Each pass handles one screen. The walk stops once a screen starts no further activity
        // within the wait.
        while (true) {
            println("Screen: " + activity.javaClass.simpleName)
            var next = nextOrNull(activity)
            // A system request such as the notification permission prompt is left unanswered.
            while (next != null && next.component == null) {
                println("  (asks the system: " + next.action + ")")
                next = nextOrNull(activity)
            }
            printTexts(activity.window.decorView)
            // Only the latest dialog is checked, and only while it is still showing, so a
            // dismissed dialog from an earlier screen is not printed again.
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                println("Dialog:")
                printTexts(it.window!!.decorView)
            }
            if (next == null) break
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(next.component!!.className) as Class<Activity>
            // The started intent is passed along so the new screen receives the extras the
            // previous screen put in it.
            activity = Robolectric.buildActivity(screen, next).setup().get()
        }
    }

    /**
     * When waitFor runs out of time, check throws IllegalStateException. That is read here as no
     * further screen.
     */
    private fun nextOrNull(activity: Activity) = try {
        nextStarted(activity)
    } catch (e: IllegalStateException) {
        null
    }

    private fun printTexts(view: View) {
        // A view that is invisible or gone skips its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
