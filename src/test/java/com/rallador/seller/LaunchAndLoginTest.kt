/*
 * Drives the launch and login screens under Robolectric and checks where each one leads. The
 * splash screen picks login or main depending on whether a session exists, and it stops on a
 * maintenance dialog when the settings ask for one. Login is checked for an empty mobile number, a
 * rejected password, an accepted one that fills the session, its links and the password eye icon.
 * The main screen's entries are checked to open the right lists.
 */
package com.rallador.seller

import android.app.Dialog
import android.content.Intent
import android.text.Spanned
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.rallador.seller.activity.LoginActivity
import com.rallador.seller.activity.MainActivity
import com.rallador.seller.activity.PickupLocationListActivity
import com.rallador.seller.activity.ProductListActivity
import com.rallador.seller.activity.SplashActivity
import com.rallador.seller.activity.WebViewActivity
import com.rallador.seller.helper.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchAndLoginTest : AppTest() {

    /** The login screen, past its request for the notification permission. */
    private fun loginScreen(): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().also { shadowOf(it).clearNextStartedActivities() }

    /**
     * Fills both fields, taps the button and returns at once. Any reply arrives later, so callers
     * wait for its effect themselves.
     */
    private fun login(mobile: String, password: String): LoginActivity {
        val login = loginScreen()
        login.findViewById<EditText>(R.id.edtLoginMobile).setText(mobile)
        login.findViewById<EditText>(R.id.edtLoginPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun launchOpensLoginWithoutSessionAndMainWithOne() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The first splash runs with no session and must start login. The second is built after
        // loginSeller and must start main, so the choice is made anew at each launch.
        assertEquals(LoginActivity::class.java.name, nextStarted(splash).component!!.className)

        loginSeller()
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted(again).component!!.className)
    }

    @Test
    fun maintenanceShowsDialogAndOpensNothing() {
        // The path is relative to the working directory. The file is deleted in finally, so a
        // failed assertion never leaves maintenance switched on for later tests.
        val settings = File("stubs/run/settings.json")
        settings.writeText("{\"maintenance\": \"1\"}")
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val dialog: Dialog = waitFor { ShadowDialog.getLatestDialog() }
            assertTrue(dialog.isShowing)
            assertEquals(splash.getString(R.string.under_maintenance), dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
            // ifEmpty turns an empty value into null, so the wait treats a maintenance value that
            // is not yet stored like an absent one.
            waitFor { Session(splash).getData("maintenance").ifEmpty { null } }
            // Running the main looper two seconds ahead lets any delayed step run, so the null
            // below shows that nothing was started later either, not only at once.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            assertNull(shadowOf(splash).nextStartedActivity)
        } finally {
            settings.delete()
        }
    }

    @Test
    fun emptyMobileShowsErrorAndSendsNothing() {
        val login = login("", "seller123")
        assertEquals(login.getString(R.string.enter_mobile_number), login.findViewById<EditText>(R.id.edtLoginMobile).error)
        // No dialog of any kind has appeared, which shows the empty mobile number stopped the
        // login before anything else.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        val login = login("9876543210", "wrong")
        val text = waitFor { login.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
        assertEquals("Invalid mobile number or password", text.text.toString())
        // The rejected login leaves the session's id empty, so nothing from the failed attempt was
        // stored.
        assertEquals("", Session(login).getData("id"))
    }

    @Test
    fun rightPasswordStoresSessionAndOpensMain() {
        val login = login("9876543210", "seller123")
        assertEquals(MainActivity::class.java.name, nextStarted(login).component!!.className)
        val session = Session(login)
        assertTrue(session.isUserLoggedIn)
        assertEquals("1", session.getData("id"))
        assertEquals("Fresh Basket", session.getData("store_name"))
    }

    @Test
    fun mainEntriesOpenTheirScreens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each pair links a main-screen entry to the "from" value the product list must receive.
        // All three open the same activity and differ only in that extra.
        for ((id, from) in listOf(R.id.lytProducts to "all_stock", R.id.lytSoldOut to "out_stock", R.id.lytLowStock to "low_stock")) {
            main.findViewById<TextView>(id).performClick()
            val intent = nextStarted(main)
            assertEquals(ProductListActivity::class.java.name, intent.component!!.className)
            assertEquals(from, intent.getStringExtra("from"))
        }
        main.findViewById<TextView>(R.id.lytPickupLocations).performClick()
        assertEquals(PickupLocationListActivity::class.java.name, nextStarted(main).component!!.className)
    }

    @Test
    fun loginLinksOpenPagesAndSignUp() {
        val login = loginScreen()
        val tvPrivacy = login.findViewById<TextView>(R.id.tvPrivacy)
        val text = tvPrivacy.text as Spanned
        assertEquals(2, text.getSpans(0, text.length, ClickableSpan::class.java).size)
        for (span in text.getSpans(0, text.length, ClickableSpan::class.java)) {
            val label = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString()
            span.onClick(tvPrivacy)
            val intent = nextStarted(login)
            assertEquals(label, intent.getStringExtra("title"))
            // The page is built from the very intent the span started, so its action-bar title and
            // loaded address come straight from the "title" and "link" extras.
            val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
            assertEquals(label, (page as AppCompatActivity).supportActionBar!!.title)
            assertEquals(intent.getStringExtra("link"), shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        login.findViewById<TextView>(R.id.tvSignUpSeller).performClick()
        val signUp = nextStarted(login)
        assertEquals(Intent.ACTION_VIEW, signUp.action)
        assertEquals("https://shop.example/seller/sign-up-mobile.php", signUp.dataString)
    }

    @Test
    fun tappingThePasswordIconShowsAndHidesThePassword() {
        val password = loginScreen().findViewById<EditText>(R.id.edtLoginPassword)
        // This is a lambda rather than one event, so each dispatch gets a fresh ACTION_UP one
        // pixel left of the field's right edge, where the icon is tapped.
        val tap = { MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, password.right - 1f, 10f, 0) }
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        password.dispatchTouchEvent(tap())
        assertNull(password.transformationMethod)
        password.dispatchTouchEvent(tap())
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }
}
