/*
 * These helpers let a Robolectric test do the host's part of running the app. waitFor is the core:
 * it polls a value and advances the main looper's clock, so queued callbacks such as Volley
 * responses run, and waitUntil, nextStarted and holder are built on it. Before each test, AppTest
 * pauses the Choreographer with a 16 ms frame delay and creates the manifest's content providers.
 * Frames therefore run only when waitFor or animate idle the looper forward in time.
 */
package com.rallador.seller

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import com.rallador.seller.helper.Session
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration

/** Runs the main looper (Volley answers there) until [value] gives something, for up to ten seconds. */
fun <T> waitFor(value: () -> T?): T {
    // The deadline is measured in wall-clock time, while each pass separately moves the looper's
    // own clock ahead by 100 ms.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // The value is checked before any idling, so something already available is returned at
        // once without running the looper.
        value()?.let { return it }
        // check throws IllegalStateException when time is up, and nextOrNull in StartApp catches
        // it.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        // The short real sleep gives Volley's background threads time to post their responses
        // before the looper runs again.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/**
 * true stands for met and null for not yet, because waitFor stops only on a non-null value.
 */
fun waitUntil(condition: () -> Boolean) = waitFor { if (condition()) true else null }

/**
 * nextStartedActivity removes the intent it returns, so repeated calls yield the started intents
 * one after another in order.
 */
fun nextStarted(activity: Activity): Intent = waitFor { shadowOf(activity).nextStartedActivity }

/** The host's renderer for a view animation: a device starts and ends it while drawing, Robolectric draws nothing. */
fun animate(view: View) {
    val animation = view.animation ?: return
    // The first call starts the animation at the current time. Idling for its duration then moves
    // the clock past its end, so the second call carries it to its end state.
    animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), Transformation())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(animation.duration))
    animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), Transformation())
}

/** The row view at the position, once the list has laid it out. */
fun holder(recycler: RecyclerView, position: Int): View = waitFor { recycler.findViewHolderForAdapterPosition(position)?.itemView }

/** Taps the positive button of the dialog on screen. */
fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

/** A pull to refresh: what SwipeRefreshLayout hands its listener when the user lets go. */
fun pullToRefresh(swipe: SwipeRefreshLayout) {
    // mListener is a private field, so it is read by reflection and its listener is called
    // directly.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Saves the stand-in's seller 1 as logged in, as LoginActivity does after a login. */
fun loginSeller() {
    // The session is written for the Robolectric application, so activities built afterwards find
    // a logged-in seller.
    Session(RuntimeEnvironment.getApplication()).createUserLoginSession(
        "1", "", "Ravi Kumar", "Fresh Basket", "ravi@freshbasket.example", "seller123", "1520.50", "1", "", "1", "1", "1"
    )
}

/**
 * The host's display: a frame every 16 ms of the clock, as on a device, so a screen that asks for
 * another frame from each frame (the product list re-prepares its menu) can't hold the looper.
 */
abstract class AppTest {
    @Before
    fun frames() {
        // While the Choreographer is paused, a frame runs only once the looper clock passes its 16
        // ms delay. Idling for a fixed time therefore runs a bounded number of frames.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // A device creates the manifest's content providers as the app starts (Firebase starts so).
        val app = RuntimeEnvironment.getApplication()
        // orEmpty covers a manifest that declares no providers, where the array is null.
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
    }
}
