/*
 * Shows one seller order and sends the seller's changes on it to the server. The order comes
 * either from the server by the "id" extra or ready-made from the "model" extra, and setData fills
 * the summary views and the item list. The tag on tvUpdateOrder decides which request a tap sends:
 * a status or delivery boy update, a shipment order, an AWB, a pickup request or a pickup
 * cancellation. Each of these replies is merged into the shown items by notifyItems. Selection
 * state lives in companion fields shared with DeliveryBoyAdapter, so onCreate resets them first,
 * and order and orderItemAdapter must be set by setData before any button that reads them is used.
 */
package com.rallador.seller.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson
import com.rallador.seller.R
import com.rallador.seller.adapter.OrderItemAdapter
import com.rallador.seller.helper.ApiConfig
import com.rallador.seller.helper.Constant
import com.rallador.seller.helper.Session
import com.rallador.seller.helper.VolleyCallback
import com.rallador.seller.model.DeliveryBoy
import com.rallador.seller.model.Order

import org.json.JSONException
import org.json.JSONObject

/**
 * The screen keeps one Order and its item adapter, and a paged delivery boy list that is rebuilt
 * each time the selection dialog searches.
 */
class OrderDetailActivity : AppCompatActivity() {
    /**
     * Same object as this, kept so listeners and callbacks can pass the activity without
     * qualifying this.
     */
    lateinit var activity: Activity
    /**
     * Set either from the intent extra or from the getOrderDetails reply. Until then, any click
     * handler that reads order throws because the property is not initialized.
     */
    lateinit var order: Order
    lateinit var session: Session
    /**
     * Built in setData. The select-all listener and notifyItems both need it, so they only work
     * after an order has been shown.
     */
    lateinit var orderItemAdapter: OrderItemAdapter
    /**
     * Replaced by a new list on each getDeliveryBoyData call. DeliveryBoyAdapter holds the same
     * list object, so load-more appends show up in it without a new adapter.
     */
    lateinit var deliveryBoyArrayList: ArrayList<DeliveryBoy>
    lateinit var animHide: Animation
    private lateinit var deliveryBoyAdapter: DeliveryBoyAdapter
    /**
     * From the "id" extra. When the extra is absent, null.toString() gives "null", not "", so the
     * screen still takes the server-load path.
     */
    lateinit var id: String
    /**
     * Paging start for the delivery boy list. It moves in steps of 30, the page size sent as
     * limit.
     */
    var offset: Int = 0
    /**
     * Total delivery boy count reported by the server. Paging stops once the list holds this many.
     */
    var total: Int = 0
    /**
     * True while a load-more request is in flight, or after the server answered a page with error.
     * Either way it blocks further page requests.
     */
    var isLoadMore: Boolean = false
    /**
     * Sum of the order total and its delivery charge, as shown in tvTotal.
     */
    private var totalAfterTax = 0.0
    /**
     * Server status code picked in openStatusDialog. While it is "", updateOrder leaves status out
     * of the request.
     */
    private var selectedStatus: String = ""
    private lateinit var animShow: Animation

    override fun onCreate(savedInstanceState: Bundle?) {
        // The whole setup sits in one try block. Any exception hides the progress bar and prints
        // the trace, leaving the screen set up only up to the failing step.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_order_detail)
            activity = this
            session = Session(activity)
            // Companion copies of these views let the nested DeliveryBoyAdapter change their text
            // and visibility without a reference to this activity.
            tvUpdateOrder1 = findViewById(R.id.tvUpdateOrder)
            tvSelectDeliveryBoy1 = findViewById(R.id.tvSelectDeliveryBoy)
            checkBoxSelectAll1 = findViewById(R.id.checkBoxSelectAll)
            // Nested scrolling is turned off so the item list scrolls with the outer scroll view
            // instead of on its own.
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
            findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
            findViewById<RecyclerView>(R.id.recyclerViewTrackerTimeLine).layoutManager = LinearLayoutManager(activity)
            animHide = AnimationUtils.loadAnimation(activity, R.anim.view_hide)
            animHide.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    findViewById<RelativeLayout>(R.id.lytMainTrackerTimeLine).visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            // The close button hides the tracker timeline panel and then plays the hide animation
            // on it.
            findViewById<ImageView>(R.id.imgTrackerClose).setOnClickListener {
                findViewById<LinearLayout>(R.id.lytTrackerTimeLine).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lytTrackerTimeLine).startAnimation(animHide)
            }

            ApiConfig.showProgress(activity, findViewById<ProgressBar>(R.id.progressBar))

            // Companion fields outlive the activity. They are reset here so pickup, shipment, AWB,
            // delivery boy and checked-item state from an earlier order does not carry into this one.
            deliveryBoyId = ""
            selectedShipmentId = ""
            selectedAWB = ""
            pickupStatus = false
            selectedPickupLocation = ""
            checkedItems = ArrayList()
            deliveryBoyArrayList = ArrayList()
            subtotalList = ArrayList()
            weightList = ArrayList()
            // A present but empty "id" extra selects the Serializable "model" path in the check
            // near the end of onCreate.
            id = intent.getStringExtra("id").toString()

            setSupportActionBar(findViewById(R.id.toolbar))
            if (supportActionBar != null) {
                supportActionBar?.title = getString(R.string.order_detail)
            }
            // Throws if the theme gives no action bar. The outer catch then stops the rest of the
            // setup.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            animShow = AnimationUtils.loadAnimation(activity, R.anim.view_show)
            animHide = AnimationUtils.loadAnimation(activity, R.anim.view_hide)
            // On start this hides the keyboard. On end it hides whichever overlay is still
            // visible, checking the tracker timeline before the shipment form.
            animHide.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    hideKeyboard(activity)
                }

                override fun onAnimationEnd(animation: Animation) {
                    if (findViewById<RelativeLayout>(R.id.lytMainTrackerTimeLine).visibility == View.VISIBLE) {
                        findViewById<RelativeLayout>(R.id.lytMainTrackerTimeLine).visibility = View.GONE
                    } else if (findViewById<ScrollView>(R.id.lytCreateShiprocketOrderMain).visibility == View.VISIBLE) {
                        findViewById<ScrollView>(R.id.lytCreateShiprocketOrderMain).visibility = View.GONE
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            // Prepares the shipment form as it slides in. It shows the pickup location and
            // pre-fills weight with the sum of weightList, e.g. [0.5, 1.5] gives "2.0", and clears
            // the three dimension fields from any earlier use. When the animation ends, focus goes
            // to weight.
            animShow.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    findViewById<ScrollView>(R.id.lytCreateShiprocketOrderMain).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvPickupLocation).text = activity.getString(R.string.pickup_location) + selectedPickupLocation
                    findViewById<EditText>(R.id.edtWeight).setText(getSubTotal(weightList))
                    findViewById<EditText>(R.id.edtHeight).text.clear()
                    findViewById<EditText>(R.id.edtBreadth).text.clear()
                    findViewById<EditText>(R.id.edtLength).text.clear()
                }

                override fun onAnimationEnd(animation: Animation) {
                    showKeyboard(findViewById<EditText>(R.id.edtWeight))
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })

            findViewById<TextView>(R.id.tvSelectDeliveryBoy).setOnClickListener {
                openDialog(activity)
            }
            findViewById<TextView>(R.id.tvDeliveryStatus).setOnClickListener {
                openStatusDialog(activity)
            }

            // The progress bar is hidden here, before getOrderDetails has answered.
            findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
            ApiConfig.hideProgress(activity, findViewById<ProgressBar>(R.id.progressBar))

            // Unchecking select-all empties checkedItems. Checking or unchecking both make the
            // adapter rebind every row.
            findViewById<CheckBox>(R.id.checkBoxSelectAll).setOnCheckedChangeListener { _, b ->
                if (!b) {
                    checkedItems.clear()
                }
                orderItemAdapter.notifyDataSetChanged()
            }

            // The tag is not set in this file. A tag that matches none of the five cases makes the
            // tap do nothing.
            findViewById<TextView>(R.id.tvUpdateOrder).setOnClickListener {
                val tag = findViewById<TextView>(R.id.tvUpdateOrder).tag
                if (tag == "update_status") {
                    // changeStatus only asks for confirmation. The request is sent from its Yes
                    // button.
                    changeStatus(selectedStatus, deliveryBoyId)
                } else if (tag == "create_shiprocket_order") {
                    findViewById<ScrollView>(R.id.lytCreateShiprocketOrderMain).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.lytCreateShiprocketOrder).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.lytCreateShiprocketOrder).startAnimation(animShow)
                } else if (tag == "generate_awb") {
                    generateAwb(activity)
                } else if (tag == "send_pickup_request") {
                    createPickupRequest(activity)
                } else if (tag == "cancel_pickup") {
                    cancelPickupRequest(activity)
                }
            }
            // Plays the hide animation and removes the form at once. The hide listener then also
            // clears the outer scroll container when the animation ends.
            findViewById<TextView>(R.id.tvCloseCreateShiprocketOrder).setOnClickListener {
                findViewById<LinearLayout>(R.id.lytCreateShiprocketOrder).startAnimation(animHide)
                findViewById<LinearLayout>(R.id.lytCreateShiprocketOrder).visibility = View.GONE
            }

            // Fields are checked in order: weight, height, breadth, length. Only the first failing
            // field gets focus and an error. A value fails when it is blank or does not parse to a
            // nonzero number, so "abc" and "0.00" are both rejected.
            findViewById<Button>(R.id.btnCreateOrder).setOnClickListener {

                if (findViewById<EditText>(R.id.edtWeight).text.toString().trim().isEmpty() || (findViewById<EditText>(R.id.edtWeight).text.toString().toDoubleOrNull() ?: 0.0) == 0.0) {
                    findViewById<EditText>(R.id.edtWeight).requestFocus()
                    findViewById<EditText>(R.id.edtWeight).error = activity.getString(R.string.value_required)
                } else if (findViewById<EditText>(R.id.edtHeight).text.toString().trim().isEmpty() || (findViewById<EditText>(R.id.edtHeight).text.toString().toDoubleOrNull() ?: 0.0) == 0.0) {
                    findViewById<EditText>(R.id.edtHeight).requestFocus()
                    findViewById<EditText>(R.id.edtHeight).error = activity.getString(R.string.value_required)
                } else if (findViewById<EditText>(R.id.edtBreadth).text.toString().trim().isEmpty() || (findViewById<EditText>(R.id.edtBreadth).text.toString().toDoubleOrNull() ?: 0.0) == 0.0) {
                    findViewById<EditText>(R.id.edtBreadth).requestFocus()
                    findViewById<EditText>(R.id.edtBreadth).error = activity.getString(R.string.value_required)
                } else if (findViewById<EditText>(R.id.edtLength).text.toString().trim().isEmpty() || (findViewById<EditText>(R.id.edtLength).text.toString().toDoubleOrNull() ?: 0.0) == 0.0) {
                    findViewById<EditText>(R.id.edtLength).requestFocus()
                    findViewById<EditText>(R.id.edtLength).error = activity.getString(R.string.value_required)
                } else {
                    // Item ids go as one comma-joined string from checkedItems, and subtotal goes
                    // as the sum of subtotalList.
                    val params = HashMap<String?, String?>()
                    params["create_shiprocket_order"] = "1"
                    params["order_item_ids"] = getItemsIds(checkedItems).toString()
                    params["order_id"] = order.id
                    params["seller_id"] = session.getData("id")
                    params["pickup_locations"] = selectedPickupLocation
                    params["weight"] = findViewById<EditText>(R.id.edtWeight).text.toString().trim()
                    params["height"] = findViewById<EditText>(R.id.edtHeight).text.toString().trim()
                    params["breadth"] = findViewById<EditText>(R.id.edtBreadth).text.toString().trim()
                    params["length"] = findViewById<EditText>(R.id.edtLength).text.toString().trim()
                    params["subtotal"] = getSubTotal(subtotalList)

                    // If result is false, nothing happens: no toast, and the form stays open.
                    ApiConfig.requestToVolley(object : VolleyCallback {
                        @SuppressLint("SetTextI18n")
                        override fun onSuccess(result: Boolean, response: String?) {
                            if (result) {
                                try {
                                    val jsonObject = JSONObject(response.toString())
                                    if (!jsonObject.getBoolean("error")) {
                                        // Only the first element of data is read. notifyItems puts
                                        // each answered item in place of the one shown.
                                        val order = Gson().fromJson(jsonObject.getJSONArray("data")[0].toString(), Order::class.java)
                                        notifyItems(order, orderItemAdapter)
                                    }
                                    // The server message is shown, and the form closes, whether
                                    // error was true or false. Only the item merge depends on
                                    // error.
                                    Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                                    findViewById<LinearLayout>(R.id.lytCreateShiprocketOrder).startAnimation(animHide)
                                    findViewById<LinearLayout>(R.id.lytCreateShiprocketOrder).visibility = View.GONE
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }, activity, "https://shop.example/seller/api/api-v1.php", params, true)
                }

            }

            // An empty id means the caller passed the order itself. If "model" is missing, the
            // cast of null throws and the outer catch handles it.
            if (id == "") {
                order = intent.getSerializableExtra("model") as Order
                setData(order)
            } else {
                getOrderDetails(id)
            }
        } catch (e: Exception) {
            ApiConfig.hideProgress(activity, findViewById<ProgressBar>(R.id.progressBar))
            e.printStackTrace()
        }
    }

    /**
     * Focus is taken at once. The show request is posted to the view's queue to run 200 ms later.
     * A null argument throws on the !! before anything else.
     */
    fun showKeyboard(et: EditText?) {
        et!!.requestFocus()
        et.postDelayed({
            val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            keyboard.showSoftInput(et, 0)
        }, 200)
    }

    /**
     * These fields belong to the class, not to one screen, so they keep values between openings
     * until onCreate resets them. The lateinit views are only usable after an onCreate has
     * assigned them.
     */
    companion object {
        lateinit var tvSelectDeliveryBoy1: TextView
        lateinit var tvUpdateOrder1: TextView
        lateinit var checkBoxSelectAll1: CheckBox
        /**
         * Ids of the items chosen for a status change or a shipment order. getItemsIds joins them.
         */
        lateinit var checkedItems: ArrayList<String>
        var deliveryBoyId: String = ""
        /**
         * Put into the shipment form's pickup text and sent as pickup_locations.
         */
        var selectedPickupLocation: String = ""
        /**
         * Shipment id sent with the AWB, pickup and cancellation requests.
         */
        var selectedShipmentId: String = ""
        var selectedAWB: String = ""
        /**
         * Both lists are summed by getSubTotal: subtotalList for the shipment order's subtotal,
         * weightList for the form's starting weight.
         */
        lateinit var subtotalList : ArrayList<Double>
        lateinit var weightList : ArrayList<Double>
        var pickupStatus = false

        /**
         * Works from the decor view's window token, so it needs no particular focused view.
         */
        fun hideKeyboard(activity: Activity) {
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard whatever its current state.
            inputMethodManager.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
        }
    }

    /**
     * Sends the pickup request for selectedShipmentId. On success, the first order in data is
     * merged into the shown items. The server message is shown either way.
     */
    private fun createPickupRequest(activity: Activity) {

        val params = HashMap<String?, String?>()
        params["send_pickup_request"] = "1"
        params["seller_id"] = session.getData("id")
        params["shipment_id"] = selectedShipmentId

        ApiConfig.requestToVolley(object : VolleyCallback {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            val order = Gson().fromJson(jsonObject.getJSONArray("data")[0].toString(), Order::class.java)
                            notifyItems(order, orderItemAdapter)
                        }
                        Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }, activity, "https://shop.example/seller/api/api-v1.php", params, true)
    }

    /**
     * Cancels the pickup for selectedShipmentId. The request key is sent exactly as spelled here.
     * The reply is handled the same way as in the other shipment calls.
     */
    private fun cancelPickupRequest(activity: Activity) {

        val params = HashMap<String?, String?>()
        params["cancle_order"] = "1"
        params["seller_id"] = session.getData("id")
        params["shipment_id"] = selectedShipmentId

        ApiConfig.requestToVolley(object : VolleyCallback {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            val order = Gson().fromJson(jsonObject.getJSONArray("data")[0].toString(), Order::class.java)
                            notifyItems(order, orderItemAdapter)
                        }
                        Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }, activity, "https://shop.example/seller/api/api-v1.php", params, true)
    }

    /**
     * Asks for an AWB for selectedShipmentId and merges the returned items the same way as the
     * pickup calls.
     */
    private fun generateAwb(activity: Activity) {
        val params = HashMap<String?, String?>()
        params["generate_awb"] = "1"
        params["seller_id"] = session.getData("id")
        params["shipment_id"] = selectedShipmentId

            ApiConfig.requestToVolley(object : VolleyCallback {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(result: Boolean, response: String?) {
                    if (result) {
                        try {
                            val jsonObject = JSONObject(response.toString())
                            if (!jsonObject.getBoolean("error")) {
                                val order = Gson().fromJson(jsonObject.getJSONArray("data")[0].toString(), Order::class.java)
                                notifyItems(order, orderItemAdapter)
                            }
                            Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            }, activity, "https://shop.example/seller/api/api-v1.php", params, true)
    }


    /**
     * Items are matched by id across the two lists. The answered item replaces the shown one, so its
     * status, delivery boy and shipment state show, and items in the response with no local match
     * are ignored.
     */
    fun notifyItems(order: Order, orderItemAdapter: OrderItemAdapter?) {
        // Each returned item is checked against every local item. For example, local ids [5, 7]
        // and reply ids [7] replace index 1 and keep index 0.
        for (i in 0 until order.items.size) {
            val newOrderItem = order.items[i]
            for (j in 0 until this.order.items.size) {
                val oldOrderItem = this.order.items[j]
                if (oldOrderItem.id == newOrderItem.id) {
                    // Replacing in place keeps the list size and order, so a full data-set refresh
                    // is enough to redraw.
                    this.order.items[j] = newOrderItem
                }
            }
        }
        // A null adapter throws here after the items have already been replaced.
        orderItemAdapter!!.notifyDataSetChanged()
    }


    /**
     * Every load, on open and on each search, starts at offset 0 in getDeliveryBoyData, so its first
     * response rebuilds the adapter and scroll listener for this dialog.
     */
    fun openDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_delivery_boy_selection, null)
        builder.setView(dialogView)
        builder.setCancelable(true)
        val dialog = builder.create()
        // The transparent window background lets the dialog layout's own shape show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val scrollView = dialogView.findViewById<NestedScrollView>(R.id.scrollView)
        val tvNoData = dialogView.findViewById<TextView>(R.id.tvSearch)
        val tvAlert = dialogView.findViewById<TextView>(R.id.tvAlert)
        val etSearch = dialogView.findViewById<EditText>(R.id.searchView)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recyclerView)
        val shimmerFrameLayout = dialogView.findViewById<ShimmerFrameLayout>(R.id.shimmerFrameLayout)
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        shimmerFrameLayout.visibility = View.VISIBLE
        shimmerFrameLayout.startShimmer()
        // The clear icon is set before any text is typed. The watcher then shows it only while the
        // trimmed text is not empty.
        etSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s.toString().trim()
                if (s != null) {
                    if (query.isNotEmpty()) {
                        etSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
                    } else {
                        etSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // The first load uses an empty search.
        getDeliveryBoyData("", recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout)
        // Tapping this view runs the search with the trimmed text.
        tvNoData.setOnClickListener {
            getDeliveryBoyData(etSearch.text.toString().trim(), recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout)
        }
        // A touch release on non-empty text is consumed. Only a release inside the right icon's
        // width clears the text and reloads with an empty search. With a width of 600 and an icon
        // 48 wide, x must be at least 552.
        etSearch.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                if (etSearch.text.toString().trim().isNotEmpty()) {
                    val DRAWABLE_RIGHT = 2
                    if (motionEvent.x >= etSearch.width - etSearch.compoundDrawables[DRAWABLE_RIGHT].bounds.width()
                    ) {
                        etSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
                        etSearch.setText("")
                        getDeliveryBoyData("", recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout)
                    }
                    return@setOnTouchListener true
                }
            }
            false
        }
        dialog.show()
    }

    /**
     * Loads the first page of up to 30 delivery boys for the order's pincode and search text. The
     * first reply builds the adapter and sets a scroll listener that asks for later pages.
     */
    private fun getDeliveryBoyData(search: String, recyclerView: RecyclerView, tvAlert: TextView, linearLayoutManager: LinearLayoutManager, scrollView: NestedScrollView, dialog: AlertDialog, shimmerFrameLayout: ShimmerFrameLayout) {
        // Each call starts a fresh list from the first page, so results from an earlier search or
        // page are not mixed in.
        deliveryBoyArrayList = ArrayList()
        offset = 0
        isLoadMore = false
        // This is the activity's progress bar, not a view inside the dialog.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val params = HashMap<String?, String?>()
        params["get_delivery_boys"] = "1"
        params["pincode_id"] = order.pincode_id
        params["search"] = search
        params["offset"] = "" + offset
        params["limit"] = "30"

            ApiConfig.requestToVolley(object : VolleyCallback {
                override fun onSuccess(result: Boolean, response: String?) {
                    if (result) {
                        try {
                            val jsonObject = JSONObject(response.toString())
                            if (!jsonObject.getBoolean("error")) {
                                try {
                                    // A bad total or data parse is caught here. The adapter is
                                    // still built with whatever rows were added before the
                                    // failure.
                                    total = jsonObject.getString(Constant.TOTAL).toInt()
                                    val jsonArray = jsonObject.getJSONArray("data")
                                    for (i in 0 until jsonArray.length()) {
                                        val jsonObject1 = jsonArray.getJSONObject(i)
                                        val deliveryBoy = Gson().fromJson(jsonObject1.toString(), DeliveryBoy::class.java)
                                        deliveryBoyArrayList.add(deliveryBoy)

                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // Taken on each first-page reply, since offset was set to 0 when
                                // the call started. The new adapter and listener replace those of
                                // any earlier search.
                                if (offset == 0) {
                                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                                    recyclerView.visibility = View.VISIBLE
                                    tvAlert.visibility = View.GONE
                                    deliveryBoyAdapter = DeliveryBoyAdapter(activity, deliveryBoyArrayList, dialog)
                                    // Stable ids are positions. Pages are only appended at the
                                    // end, so earlier rows keep their ids.
                                    deliveryBoyAdapter.setHasStableIds(true)
                                    recyclerView.adapter = deliveryBoyAdapter
                                    shimmerFrameLayout.visibility = View.GONE
                                    shimmerFrameLayout.stopShimmer()
                                    // Fires only at the exact bottom: the scroll offset must equal
                                    // the content height minus the viewport height. For example,
                                    // content 2400 high and a viewport 1000 high give a scrollY of
                                    // 1400. It also needs fewer rows than total, no load in
                                    // flight, and the last row fully visible.
                                    scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
                                        if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight) {
                                            if (deliveryBoyArrayList.size < total) {
                                                if (!isLoadMore) {
                                                    if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == deliveryBoyArrayList.size - 1) {
                                                        // The offset advances before the request, from 0 to
                                                        // 30 to 60 and so on.
                                                        offset += 30
                                                        val params1 = HashMap<String?, String?>()
                                                        params1["get_delivery_boys"] = "1"
                                                        params1["search"] = search
                                                        params1["pincode_id"] = order.pincode_id
                                                        params1["offset"] = "" + offset
                                                        params1["limit"] = "30"
                                                        // Each returned row is appended to the shared list
                                                        // and announced one insertion at a time.
                                                        ApiConfig.requestToVolley(object : VolleyCallback {
                                                            override fun onSuccess(result: Boolean, response: String?) {
                                                                if (result) {
                                                                    try {
                                                                        val jsonObject = JSONObject(response.toString())

                                                                        if (!jsonObject.getBoolean("error")) {
                                                                            val jsonArray = jsonObject.getJSONArray("data")
                                                                            for (i in 0 until jsonArray.length()) {
                                                                                val jsonObject1 = jsonArray.getJSONObject(i)
                                                                                val deliveryBoy = Gson().fromJson(jsonObject1.toString(), DeliveryBoy::class.java)
                                                                                deliveryBoyArrayList.add(deliveryBoy)
                                                                                deliveryBoyAdapter.notifyItemInserted(deliveryBoyArrayList.size - 1)
                                                                            }
                                                                            isLoadMore = false
                                                                        } else {
                                                                            // An error reply leaves the guard set, so no further
                                                                            // pages are asked for on this list.
                                                                            isLoadMore = true
                                                                        }
                                                                    } catch (e: JSONException) {
                                                                        e.printStackTrace()
                                                                    }
                                                                }
                                                            }
                                                        }, activity, "https://shop.example/seller/api/api-v1.php", params1, false)
                                                        // Set right after sending. Scroll events that arrive
                                                        // before the reply cannot start a second request.
                                                        isLoadMore = true
                                                    }
                                                }
                                            }
                                        }
                                    })
                                }
                            } else {
                                // An error reply hides the loaders and the list and shows the
                                // alert text instead.
                                shimmerFrameLayout.visibility = View.GONE
                                shimmerFrameLayout.stopShimmer()
                                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                                recyclerView.visibility = View.GONE
                                tvAlert.visibility = View.VISIBLE
                            }
                        } catch (e: JSONException) {
                            // A reply that fails to parse only stops the loaders. The list and the
                            // alert keep their current visibility.
                            e.printStackTrace()
                            shimmerFrameLayout.visibility = View.GONE
                            shimmerFrameLayout.stopShimmer()
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            e.printStackTrace()
                        }

                    }
                }

            }, activity, "https://shop.example/seller/api/api-v1.php", params, false)

    }

    /**
     * Loads the order by id for this seller and shows the first element of data. An error reply
     * changes nothing on screen.
     */
    private fun getOrderDetails(id: String) {
        val params = HashMap<String?, String?>()
        params["get_orders"] = "1"
        params["seller_id"] = session.getData("id")
        params["order_id"] = id

        ApiConfig.requestToVolley(object : VolleyCallback {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            val jsonArray = jsonObject.getJSONArray("data")
                            val jsonObject1 = jsonArray.getJSONObject(0)
                            order = Gson().fromJson(jsonObject1.toString(), Order::class.java)
                            setData(order)
                            findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        ApiConfig.hideProgress(activity, findViewById<ProgressBar>(R.id.progressBar))
                        e.printStackTrace()
                    }
                }
            }

        }, activity, "https://shop.example/seller/api/api-v1.php", params, false)
    }


    /**
     * Fills every summary view from the order, then builds the item adapter. A null order or bad
     * numbers throw and are caught below, which leaves the later views unfilled.
     */
    fun setData(order: Order?) {
        try {
            // tvOrderDate gets only the part of date_added before the first run of whitespace.
            val date = order!!.date_added.split("\\s+".toRegex()).toTypedArray()
            findViewById<TextView>(R.id.tvOrderId).text = order.id
            // The OTP row is hidden when the order's otp is "0" or when the session's
            // view_order_otp setting is "0".
            if (order.otp == "0" || session.getData("view_order_otp") == "0") {
                findViewById<LinearLayout>(R.id.lytOTP).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.lytOTP).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvOrderOtp).text = order.otp
            }
            findViewById<TextView>(R.id.tvOrderNote).text = if (order.order_note == "") "-" else order.order_note
            findViewById<TextView>(R.id.tvOrderDate).text = date[0]
            // Name, mobile and address are shown only when customer_privacy is "1". Otherwise a
            // dash is shown.
            if (session.getData("customer_privacy") == "1") {
                findViewById<TextView>(R.id.tvOtherDetails).text =
                    getString(R.string.name_1) + order.user_name + getString(R.string.mobile_no_1) + order.mobile + getString(R.string.address_1) + order.address
            } else {
                findViewById<TextView>(R.id.tvOtherDetails).text = "-"
            }
            // For example, total "100" and delivery_charge "20" give 120.0. Text that is not a
            // number throws NumberFormatException, which the catch handles.
            totalAfterTax = order.total.toDouble() + order.delivery_charge.toDouble()

            findViewById<TextView>(R.id.tvItemTotal).text = (Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.total))
            findViewById<TextView>(R.id.tvDeliveryCharge).text = ("+ " + Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.delivery_charge))
            findViewById<TextView>(R.id.tvDAmount).text = ("- " + Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.discounted_price))
            findViewById<TextView>(R.id.tvTotal).text = ("+ " + Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(totalAfterTax.toString()))
            if (order.promo_code == "") {
                findViewById<LinearLayout>(R.id.lytPromo).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.lytPromo).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvPromoCode).text = getString(R.string.promo_applied) + "(" + order.promo_code + ")"
                findViewById<TextView>(R.id.tvPCAmount).text = "- " + Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.promo_discount)
            }
            findViewById<TextView>(R.id.tvWallet).text = "- " + Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.wallet_balance)
            findViewById<TextView>(R.id.tvFinalTotal).text = Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.final_total)
            // The adapter gets the tracker timeline views along with the items, so it works on the
            // same list object that notifyItems later changes.
            orderItemAdapter = OrderItemAdapter(activity, order.items, findViewById<RecyclerView>(R.id.recyclerViewTrackerTimeLine), findViewById<RelativeLayout>(R.id.lytMainTrackerTimeLine), findViewById<LinearLayout>(R.id.lytTrackerTimeLine))
            findViewById<RecyclerView>(R.id.recyclerView).adapter = orderItemAdapter

            // Only the first item's pickup_location is checked. If it is empty, select-all and the
            // action buttons are shown. An order with no items throws here and is caught.
            if (order.items[0].pickup_location == "") {
                findViewById<LinearLayout>(R.id.lytSelectAll).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.lytButtons).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.lytSelectAll).visibility = View.GONE
                findViewById<LinearLayout>(R.id.lytButtons).visibility = View.GONE
            }

        } catch (e: Exception) {
            e.printStackTrace()
            ApiConfig.hideProgress(activity, findViewById<ProgressBar>(R.id.progressBar))
        }
    }

    /**
     * The two arrays go by the same index, so choosing the third label stores "shipped". Starting
     * at -1 means no row is preselected. Any choice shows the update button.
     */
    private fun openStatusDialog(activity: Activity) {
        val status = arrayOf<CharSequence>(
            activity.getString(R.string.received),
            activity.getString(R.string.processed),
            activity.getString(R.string.shipped),
            activity.getString(R.string.delivered),
            activity.getString(R.string.cancelled),
            activity.getString(R.string.returned)
        )
        val statusCode = arrayOf<CharSequence>(
            "received",
            "processed",
            "shipped",
            "delivered",
            "cancelled",
            "returned"
        )

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getString(R.string.order_status))
        builder.setSingleChoiceItems(
            status,
            -1
        ) { dialogInterface: DialogInterface, i: Int ->
            selectedStatus = statusCode[i].toString()
            findViewById<TextView>(R.id.tvDeliveryStatus).text = status[i]
            findViewById<TextView>(R.id.tvUpdateOrder).visibility = View.VISIBLE
            dialogInterface.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }


    /**
     * Shows delivery boy names. Tapping one copies its name and id into the companion fields,
     * shows the update button and closes the dialog. It shares its list with the activity.
     */
    class DeliveryBoyAdapter(val activity: Activity?, private val deliveryBoys: ArrayList<DeliveryBoy>, private val dialog: AlertDialog) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * A null activity throws here, when the adapter is built.
         */
        val session: Session = Session(activity!!)

        /**
         * Inserts at the given position and tells the list about that single row.
         */
        fun add(position: Int, item: DeliveryBoy) {
            deliveryBoys.add(position, item)
            notifyItemInserted(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(activity).inflate(R.layout.lyt_delivery_boy_selection, parent, false)
            return ItemHolder(v)
        }

        override fun onBindViewHolder(holderParent: RecyclerView.ViewHolder, position: Int) {
            if (holderParent is ItemHolder) {
                try {
                    val deliveryBoy = deliveryBoys[position]
                    holderParent.tvDeliveryBoy.text = deliveryBoy.name

                    holderParent.tvDeliveryBoy.setOnClickListener {
                        tvSelectDeliveryBoy1.text = deliveryBoy.name
                        deliveryBoyId = deliveryBoy.id
                        tvUpdateOrder1.visibility = View.VISIBLE
                        dialog.dismiss()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

        }

        override fun getItemCount(): Int {
            return deliveryBoys.size
        }

        /**
         * Position serves as the stable id, which matches the append-only paging above.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val tvDeliveryBoy: TextView = itemView.findViewById(R.id.tvDeliveryBoy)
        }
    }

    /**
     * Confirmation cannot be dismissed by tapping outside. Yes sends updateOrder with the given
     * status and delivery boy id.
     */
    private fun changeStatus(status: String, deliveryBoyId: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.title_update_order)
        builder.setMessage(R.string.msg_update_order)
        builder.setCancelable(false)
        val dialog = builder.create()
        builder.setPositiveButton(R.string.yes) { _, _ ->
            updateOrder(status, deliveryBoyId)
        }

        builder.setNegativeButton(R.string.no) { _, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Joins the ids with commas and no trailing comma. ["3", "8", "9"] gives "3,8,9", and an empty
     * list gives "".
     */
    private fun getItemsIds(checkedItems: ArrayList<String>): StringBuilder {
        val allItemIds = StringBuilder()
        for (i in checkedItems.indices) {

            if (i == checkedItems.size - 1) {

                allItemIds.append(checkedItems[i])
            } else {
                allItemIds.append(checkedItems[i])
                allItemIds.append(",")
            }
        }
        return allItemIds
    }

    /**
     * Adds the values and returns Double.toString of the sum. [0.5, 1.5] gives "2.0", and an empty
     * list gives "0.0". A null list throws.
     */
    fun getSubTotal(subtotalList: ArrayList<Double>?): String {
        var subtotal = 0.0
        for (i in subtotalList!!.indices) {
            subtotal += subtotalList[i]
        }
        return subtotal.toString()
    }

    /**
     * Sends the checked item ids together. status is added only when it is not "". delivery_boy_id
     * is added when the companion deliveryBoyId is not "", and its value comes from the
     * deliveryBoy argument.
     */
    private fun updateOrder(status: String, deliveryBoy: String?) {
        val params = HashMap<String?, String?>()
        params["update_order_status"] = "1"
        params["seller_id"] = session.getData("id")
        params["order_id"] = order.id
        params["order_item_id"] = getItemsIds(checkedItems).toString()
        if (status != "") {
            params["status"] = status
        }
        if (deliveryBoyId != "") {
            params["delivery_boy_id"] = deliveryBoy
        }

        ApiConfig.requestToVolley(object : VolleyCallback {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            val order = Gson().fromJson(jsonObject.getJSONArray("data")[0].toString(), Order::class.java)
                            notifyItems(order, orderItemAdapter)
                        }
                        Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }, activity, "https://shop.example/seller/api/api-v1.php", params, true)
    }

    /**
     * Runs the back action first, then returns the superclass result.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
