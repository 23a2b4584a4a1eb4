/*
 * Exercises the order flow under Robolectric, from a push message to the order screen and its
 * updates. push feeds a data message to the messaging service and finds the notification it
 * posted. orderScreen opens an order through that notification's own tap intent and waits for it
 * to load. The tests cover totals, which seller may see the OTP and customer details, status
 * updates on checked items, the paged and searchable delivery-boy picker, the shipment steps in
 * their fixed order, and tracking. Most steps finish after the call returns, so each assertion
 * waits for its visible effect first.
 */
package com.rallador.seller

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.rallador.seller.activity.LoginActivity
import com.rallador.seller.activity.OrderDetailActivity
import com.rallador.seller.activity.SplashActivity
import com.rallador.seller.helper.MyFirebaseMessagingService
import com.rallador.seller.helper.Session
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OrdersTest : AppTest() {
    /**
     * This is a getter, so each read fetches the application of the test running at that moment,
     * never one kept from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun push(vararg data: Pair<String, String>): Notification? {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // The pairs travel as one JSON string under the "data" key, not as separate message keys.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("data", JSONObject(mapOf(*data)).toString()) }))
        // The match is by title. A message with no title looks for a null title, and when several
        // notifications share a title the first one found is returned.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == data.toMap()["title"] }
    }

    @Test
    fun dataMessagesPostNotificationsThatOpenTheOrderAndNewTokensAreKept() {
        assertNull(push("title" to "No type", "message" to "m", "image" to "", "id" to "101"))
        val small = push("type" to "order", "title" to "New order", "message" to "Order 101 placed", "image" to "", "id" to "101")!!
        assertEquals("New order", small.extras.getString(Notification.EXTRA_TITLE))
        // The content intent's saved intent is exactly what a tap would start: the order screen,
        // with the order id as its "id" extra.
        val tap = shadowOf(small.contentIntent).savedIntent
        assertEquals(OrderDetailActivity::class.java.name, tap.component!!.className)
        assertEquals("101", tap.getStringExtra("id"))
        val speech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Calling onInit with SUCCESS by hand completes the engine's start-up, and the title is
        // spoken only after that.
        shadowOf(speech).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("New order", shadowOf(speech).lastSpokenText)

        val big = push("type" to "order", "title" to "Order 102", "message" to "m", "image" to "https://shop.example/upload/none.jpg", "id" to "102")!!
        assertEquals(Notification.BigPictureStyle::class.java.name, big.extras.getString(Notification.EXTRA_TEMPLATE))
        // Two notifications remain: order 101's and this one. So the second did not replace the
        // first, and the message without a type posted none.
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-2")
        assertEquals("token-2", Session(app).getData("fcm_id"))
    }

    @Test
    fun loginSetsUpWithFirebaseWhenNotificationsAreAllowed() {
        // With the permission granted first, login has nothing to ask for, so it sets up Firebase
        // and starts no other activity.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        assertEquals(login.getString(R.string.welcome) + login.getString(R.string.app_name), login.findViewById<TextView>(R.id.tvWelcome).text.toString())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    /** The order screen that a tap on the order's notification opens. */
    private fun orderScreen(id: String): OrderDetailActivity {
        val tap = shadowOf(push("type" to "order", "title" to "Order $id", "message" to "m", "image" to "", "id" to id)!!.contentIntent).savedIntent
        val order = Robolectric.buildActivity(OrderDetailActivity::class.java, tap).setup().get()
        // The screen loads the order after it opens, so the wait ends only when the order id field
        // shows the requested id.
        waitUntil { order.findViewById<TextView>(R.id.tvOrderId).text == id }
        return order
    }

    private fun text(activity: OrderDetailActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun item(order: OrderDetailActivity, position: Int) =
        holder(order.findViewById(R.id.recyclerView), position)

    private fun itemText(order: OrderDetailActivity, position: Int, id: Int) = item(order, position).findViewById<TextView>(id).text.toString()

    @Test
    fun orderDetailShowsTotalsAndKeepsTheOtpAndCustomerPrivate() {
        loginSeller()
        // The app's start reads the shop's settings, the currency among them.
        nextStarted(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        val order = orderScreen("101")
        // The item total of ₹570.00 and the final total of ₹530.00 differ by ₹40.00, so the two
        // fields are filled from different values.
        assertEquals(listOf("2024-05-02", "Please ring the bell twice", "482913", "₹570.00", "₹530.00"),
            listOf(R.id.tvOrderDate, R.id.tvOrderNote, R.id.tvOrderOtp, R.id.tvItemTotal, R.id.tvFinalTotal).map { text(order, it) })
        // Item prices show without decimals, unlike the totals: 120 here, against ₹570.00 above.
        assertEquals(order.getString(R.string.price) + "(₹): 120", itemText(order, 0, R.id.tvPrice))
        assertTrue(text(order, R.id.tvOtherDetails).contains("Priya Sharma"))
        assertEquals(3, order.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        val noOtp = orderScreen("102")
        // An order without a note shows "-" in its place, and an order without an OTP loses the
        // whole OTP row, not just its text.
        assertEquals("-", text(noOtp, R.id.tvOrderNote))
        assertEquals(View.GONE, noOtp.findViewById<View>(R.id.lytOTP).visibility)

        // The new session replaces the first seller's. For this seller order 104 hides the OTP row
        // and shows "-" for the customer details, so what is visible depends on the logged-in
        // seller.
        Session(app).createUserLoginSession("2", "", "Anita Desai", "Green Leaf Organics", "", "", "", "0", "", "0", "1", "1")
        val hidden = orderScreen("104")
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.lytOTP).visibility)
        assertEquals("-", text(hidden, R.id.tvOtherDetails))
    }


    /** Checks the first item, picks the status row and sends the update. */
    private fun updateStatus(order: OrderDetailActivity, row: Int) {
        item(order, 0).findViewById<CheckBox>(R.id.checkBoxSelectItem).performClick()
        order.findViewById<View>(R.id.tvDeliveryStatus).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, row, row.toLong())
        assertEquals(View.VISIBLE, order.findViewById<View>(R.id.tvUpdateOrder).visibility)
        order.findViewById<View>(R.id.tvUpdateOrder).performClick()
        confirm()
    }

    @Test
    fun checkedLocalItemsGetTheChosenStatus() {
        loginSeller()
        val order = orderScreen("101")
        updateStatus(order, 2)
        waitUntil { itemText(order, 0, R.id.tvActiveStatus) == order.getString(R.string.status_) + "Shipped" }
        assertEquals("Order updated successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deliveryBoysComeThirtyAPageAndTheChosenOneIsAssigned() {
        loginSeller()
        val order = orderScreen("101")
        order.findViewById<View>(R.id.tvSelectDeliveryBoy).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val boys = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { boys.adapter?.itemCount == 30 }
        val scroll = boys.parent.parent as NestedScrollView
        // All 30 rows must be laid out before scrolling. Otherwise the content is shorter, and the
        // jump below would not reach the true bottom.
        waitUntil { boys.childCount == 30 }
        // Scrolls to the last possible offset, which is the content height minus the viewport
        // height. With 3000 and 800 pixels that is 2200, and reaching it loads the next page, 4
        // more names for 34 in all.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
        waitUntil { boys.adapter!!.itemCount == 34 }

        // A search starts again from the first page, and its next page keeps to the search.
        fun search(text: String) {
            dialog.findViewById<EditText>(R.id.searchView).setText(text)
            dialog.findViewById<View>(R.id.tvSearch).performClick()
        }
        search("manav")
        // The first search matches two names, and they replace the list rather than being added to
        // it.
        waitUntil { boys.adapter!!.itemCount == 2 }
        search("a")
        waitUntil { boys.adapter!!.itemCount == 30 && boys.childCount == 30 }
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
        waitUntil { boys.adapter!!.itemCount > 30 }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        val names = (0 until boys.adapter!!.itemCount).map { holder(boys, it).findViewById<TextView>(R.id.tvDeliveryBoy).text.toString() }
        // After the search for "a" and one more page there are 32 distinct names, each containing
        // "a" in either case. So the next page kept the filter and repeated no one. The one-second
        // idle lets any extra load land before counting.
        assertEquals(32, names.distinct().size)
        assertTrue(names.toString(), names.all { it.contains("a", true) })

        // Position 31 lies on the second page, so the chosen name comes from a page loaded by
        // scrolling.
        val row = holder(boys, 31).findViewById<TextView>(R.id.tvDeliveryBoy)
        val name = row.text.toString()
        row.performClick()
        assertEquals(name, text(order, R.id.tvSelectDeliveryBoy))
        // Only the second item is checked. After the update its delivery-boy line ends with the
        // chosen name, and the text before the name is a label.
        item(order, 1).findViewById<CheckBox>(R.id.checkBoxSelectItem).performClick()
        order.findViewById<View>(R.id.tvUpdateOrder).performClick()
        confirm()
        waitUntil { itemText(order, 1, R.id.tvDeliveryBoyName).endsWith(name) }

        // The next order's pin code has no delivery boys, and a status-only update assigns nobody.
        val next = orderScreen("105")
        next.findViewById<View>(R.id.tvSelectDeliveryBoy).performClick()
        val empty = ShadowDialog.getLatestDialog()
        waitUntil { empty.findViewById<View>(R.id.tvAlert).isShown }
        assertEquals(next.getString(R.string.no_data_found), empty.findViewById<TextView>(R.id.tvAlert).text.toString())
        empty.dismiss()
        updateStatus(next, 1)
        waitUntil { itemText(next, 0, R.id.tvActiveStatus) == next.getString(R.string.status_) + "Processed" }
        // After a status-only update the item's delivery-boy line is hidden, so nobody was
        // assigned.
        assertEquals(View.GONE, item(next, 0).findViewById<View>(R.id.tvDeliveryBoyName).visibility)
    }

    /** Opens order 102 again and checks its first item: the button names the action for its state. */
    private fun shiprocketStep(action: Int): OrderDetailActivity {
        val order = orderScreen("102")
        item(order, 0).findViewById<CheckBox>(R.id.checkBoxSelectItem).performClick()
        // A 100 ms idle lets the check's delayed work run, so the button already names the action
        // when it is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertEquals(order.getString(action), text(order, R.id.tvUpdateOrder))
        assertTrue(order.findViewById<View>(R.id.tvUpdateOrder).isShown)
        order.findViewById<View>(R.id.tvUpdateOrder).performClick()
        return order
    }

    @Test
    fun shiprocketShipmentGoesFromCreationToAwbPickupAndCancellation() {
        loginSeller()
        // An unchecked item's weight leaves the shipment, whatever the form of its number.
        val unchecked = orderScreen("102")
        item(unchecked, 0).findViewById<CheckBox>(R.id.checkBoxSelectItem).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        item(unchecked, 1).findViewById<CheckBox>(R.id.checkBoxSelectItem).performClick()
        unchecked.findViewById<View>(R.id.tvUpdateOrder).performClick()
        animate(unchecked.findViewById(R.id.lytCreateShiprocketOrder))
        // Compare this with 1.1 below, when only the first item is checked: the two clicks here
        // change the selection, and the weight follows it.
        assertEquals("1.0", text(unchecked, R.id.edtWeight))

        val order = shiprocketStep(R.string.create_shiprocket_order)
        animate(order.findViewById(R.id.lytCreateShiprocketOrder))
        assertEquals("1.1", text(order, R.id.edtWeight))
        order.findViewById<View>(R.id.btnCreateOrder).performClick()
        // The height is still empty, so creating is refused and the height field carries
        // value_required.
        assertEquals(order.getString(R.string.value_required), order.findViewById<EditText>(R.id.edtHeight).error)
        for (id in listOf(R.id.edtHeight, R.id.edtBreadth, R.id.edtLength)) order.findViewById<EditText>(id).setText("10")
        // A length of "0" or a lone "." is refused like an empty one; both count as missing.
        for (value in listOf("0", ".")) {
            order.findViewById<EditText>(R.id.edtLength).setText(value)
            order.findViewById<View>(R.id.btnCreateOrder).performClick()
            assertEquals(order.getString(R.string.value_required), order.findViewById<EditText>(R.id.edtLength).error)
        }
        order.findViewById<EditText>(R.id.edtLength).setText("10")
        order.findViewById<View>(R.id.btnCreateOrder).performClick()
        // A created shipment replaces the item's not-applicable shipment id, so the wait ends when
        // that suffix is gone.
        waitUntil { !itemText(order, 0, R.id.tvShipmentId).endsWith(order.getString(R.string.not_applicable)) }

        // Each later step reopens order 102 and expects the button to name the next action:
        // generate the AWB, then send the pickup request, then cancel it. The steps run in this
        // order, and each label is checked against the state the previous step left.
        shiprocketStep(R.string.generate_awb)
        waitUntil { ShadowToast.getTextOfLatestToast() == "AWB generated successfully" }
        shiprocketStep(R.string.send_pickup_request)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Pickup request sent successfully" }
        val cancelled = shiprocketStep(R.string.cancel_pickup_request)
        waitUntil { itemText(cancelled, 0, R.id.tvShipmentId).endsWith(cancelled.getString(R.string.not_applicable)) }
    }

    @Test
    fun trackingShowsTheTimelineOrTheStatusWhenThereIsNoShipment() {
        loginSeller()
        val order = orderScreen("101")
        item(order, 0).findViewById<View>(R.id.tvTrackItem).performClick()
        val timeline = order.findViewById<RecyclerView>(R.id.recyclerViewTrackerTimeLine)
        // The timeline fills after the tap returns, so the wait is on its adapter holding at least
        // one entry.
        waitUntil { (timeline.adapter?.itemCount ?: 0) > 0 }
        assertEquals(View.VISIBLE, order.findViewById<View>(R.id.lytMainTrackerTimeLine).visibility)

        val noShipment = orderScreen("103")
        item(noShipment, 1).findViewById<View>(R.id.tvTrackItem).performClick()
        // Item 1 of order 103 has no shipment, so a toast shows its status instead of a timeline.
        assertEquals("shipped", ShadowToast.getTextOfLatestToast())
    }
}
