/*
 * Drives the seller's pickup-location screens under Robolectric, with a seller logged in before
 * each test. The list screen is built and waited on until its first page of ten rows has arrived.
 * From there one test scrolls to the bottom to load the remaining rows, pulls to refresh and
 * toggles the note. The add screen is reached through the list's add button, after location
 * permissions are granted and the shadow LocationManager is primed, so the form's coordinates,
 * validation errors and server answers can be checked. A location added this way is read back from
 * the same list instance, where it appears as the first row.
 */
package com.rallador.seller

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.rallador.seller.activity.PickupLocationAddActivity
import com.rallador.seller.activity.PickupLocationListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PickupLocationsTest : AppTest() {

    @Before
    fun setUp() = loginSeller()

    /**
     * Both conditions must hold, so callers always start from a known total and exactly one page
     * of ten items in the adapter.
     */
    private fun listScreen(): PickupLocationListActivity {
        val list = Robolectric.buildActivity(PickupLocationListActivity::class.java).setup().get()
        waitUntil { list.total > 0 && recycler(list).adapter!!.itemCount == 10 }
        return list
    }

    private fun recycler(list: PickupLocationListActivity) = list.findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun listPagesRefreshesAndTheNoteOpensAndCloses() {
        val list = listScreen()
        val scroll = list.findViewById<NestedScrollView>(R.id.scrollView)
        // Waits for ten laid-out child views, so the scroll view's measured heights are ready
        // before the scroll below uses them.
        waitUntil { recycler(list).childCount == 10 }
        // Scrolls to the last reachable offset, content height minus viewport height; for example
        // 2000 - 800 = 1200. Reaching the bottom makes the list ask for its next page.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
        waitUntil { recycler(list).adapter!!.itemCount == list.total }
        // Binding a holder for the last position shows that the final loaded row can actually be
        // displayed.
        holder(recycler(list), list.total - 1)

        // Refresh is detected by identity: only when a different adapter object holds ten items
        // again has the list restarted from its first page.
        val before = recycler(list).adapter
        pullToRefresh(list.findViewById(R.id.swipeLayout))
        waitUntil { recycler(list).adapter !== before && recycler(list).adapter!!.itemCount == 10 }

        val note = list.findViewById<TextView>(R.id.tvNote)
        val toggle = list.findViewById<TextView>(R.id.tvShowFullNote)
        toggle.performClick()
        assertEquals(list.getString(R.string.hide), toggle.text.toString())
        assertTrue(note.maxLines > 1)
        toggle.performClick()
        assertEquals(list.getString(R.string.show), toggle.text.toString())
        assertEquals(1, note.maxLines)
    }

    /**
     * A getter, so each use asks the application for the LocationManager again and shadows that
     * same system service.
     */
    private val locations get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))

    /** The add screen, on a device whose GPS has a fix and whose network provider has one too, none yet, or is off. */
    private fun addScreen(list: PickupLocationListActivity, networkFix: Boolean? = true): PickupLocationAddActivity {
        val app = RuntimeEnvironment.getApplication()
        // Both permissions are granted before the screen is built, so the activity can register
        // for location updates as it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Only a null networkFix turns the network provider off; true and false both leave it on,
        // and false only withholds its fix.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, networkFix != null)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Clears any network fix left by an earlier call in the same test, so the false case
        // really starts with no network location.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null)
        val fix = { provider: String -> locations.simulateLocation(Location(provider).apply { latitude = 19.1136; longitude = 72.8697 }) }
        // Only the network provider's fix depends on networkFix, while GPS always gets the same
        // coordinates. Every variant therefore expects the same latitude and longitude, whichever
        // provider serves.
        if (networkFix == true) fix(LocationManager.NETWORK_PROVIDER)
        fix(LocationManager.GPS_PROVIDER)
        // Seeds the shared static address list with one entry. The assertion after the click shows
        // that opening the add screen from the list empties it again.
        PickupLocationAddActivity.address = listOf(android.location.Address(java.util.Locale.US))
        list.findViewById<View>(R.id.fabAdd).performClick()
        // The started intent marks its origin with the "from" extra, and the add screen is then
        // built from that same intent.
        val intent = nextStarted(list)
        assertEquals("add", intent.getStringExtra("from"))
        assertTrue(PickupLocationAddActivity.address.isEmpty())
        return Robolectric.buildActivity(PickupLocationAddActivity::class.java, intent).setup().get()
    }

    /**
     * Fills all nine form fields in one pass. The email has a valid default, so a call varies only
     * the name or, when given, the email.
     */
    private fun fill(add: PickupLocationAddActivity, name: String, email: String = "hub@freshbasket.example") {
        val values = mapOf(R.id.edtLocationName to name, R.id.edtName to "Ravi Kumar", R.id.edtEmail to email,
            R.id.edtPhone to "9876543210", R.id.edtAddress to "7 Link Road", R.id.edtCity to "Mumbai",
            R.id.edtState to "Maharashtra", R.id.edtCountry to "India", R.id.edtPinCode to "400064")
        for ((id, value) in values) add.findViewById<EditText>(id).setText(value)
    }

    @Test
    fun addTakesTheGpsFixChecksTheFormAndTheListShowsTheNewLocation() {
        val list = listScreen()
        val add = addScreen(list)
        assertEquals("19.1136", add.findViewById<EditText>(R.id.edtLatitude).text.toString())
        assertEquals("72.8697", add.findViewById<EditText>(R.id.edtLongitude).text.toString())
        // The GPS fix serves when the network provider has none or is off, and the tracker stops once read.
        for (networkFix in listOf(false, null)) {
            assertEquals("19.1136", addScreen(list, networkFix).findViewById<EditText>(R.id.edtLatitude).text.toString())
        }
        assertTrue(listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER).all { locations.getLocationRequests(it).isEmpty() })

        // An empty name must stop the save with the required-field error set on that field.
        fill(add, "")
        add.findViewById<View>(R.id.btnAdd).performClick()
        assertEquals(add.getString(R.string.field_is_required), add.findViewById<EditText>(R.id.edtLocationName).error)
        fill(add, "Malad Hub", "not-an-email")
        add.findViewById<View>(R.id.btnAdd).performClick()
        assertEquals(add.getString(R.string.invalid_email), add.findViewById<EditText>(R.id.edtEmail).error)
        // No toast after either rejected attempt shows that both were refused locally, before any
        // request was sent.
        assertNull(ShadowToast.getLatestToast())

        fill(add, "Malad Hub")
        add.findViewById<View>(R.id.btnAdd).performClick()
        // The save answers asynchronously, so the test waits for the screen to finish before
        // reading its toast.
        waitUntil { add.isFinishing }
        assertEquals("Pickup location added successfully", ShadowToast.getTextOfLatestToast())
        // The list built at the start now has the new location as its first row.
        val first = holder(recycler(list), 0)
        assertEquals("Malad Hub", first.findViewById<TextView>(R.id.tvTitle).text.toString())

        // Saving the same name a second time is refused with an "already exists" toast, and the
        // screen stays open.
        val again = addScreen(list)
        fill(again, "Malad Hub")
        again.findViewById<View>(R.id.btnAdd).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Pickup location already exists" }
        assertFalse(again.isFinishing)
    }
}
