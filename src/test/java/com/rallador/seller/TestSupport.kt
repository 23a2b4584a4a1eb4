package com.rallador.seller

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.rallador.seller.helper.Session
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (Volley answers there) until [value] gives something, for up to ten seconds. */
fun <T> waitFor(value: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

fun waitUntil(condition: () -> Boolean) = waitFor { if (condition()) true else null }

fun nextStarted(activity: Activity): Intent = waitFor { shadowOf(activity).nextStartedActivity }

/** Saves the stand-in's seller 1 as logged in, as LoginActivity does after a login. */
fun loginSeller() {
    Session(RuntimeEnvironment.getApplication()).createUserLoginSession(
        "1", "", "Ravi Kumar", "Fresh Basket", "ravi@freshbasket.example", "seller123", "1520.50", "1", "", "1", "1", "1"
    )
}
