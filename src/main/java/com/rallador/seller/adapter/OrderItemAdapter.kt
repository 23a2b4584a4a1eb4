/*
 * Binds each order item into a row that shows its name, unit, prices, tax, delivery person, status
 * and shipping fields, and uses the row's checkbox to build a selection for shipping actions. The
 * selection lives in static fields of OrderDetailActivity: checkedItems, subtotalList, weightList,
 * selectedPickupLocation, selectedAWB, selectedShipmentId, checkBoxSelectAll1 and tvUpdateOrder1.
 * Each bind reads these fields to set its checkbox, and each toggle writes them. When a toggle
 * changes the pickup location or AWB filter, it calls notifyDataSetChanged so every row rebinds
 * against the new values. Tapping the track item button either shows the status in a toast or
 * requests tracking data, then turns the returned activities into TrackTimeLine objects for the
 * timeline views passed in.
 */
package com.rallador.seller.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.rallador.seller.R
import com.rallador.seller.activity.OrderDetailActivity
import com.rallador.seller.helper.ApiConfig
import com.rallador.seller.helper.Constant
import com.rallador.seller.helper.Session
import com.rallador.seller.helper.VolleyCallback
import com.rallador.seller.model.OrderItems
import com.rallador.seller.model.TrackTimeLine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the hosting Activity for resources, Glide and toasts, and three timeline views owned by
 * the screen. The adapter only changes those views' visibility and replaces the timeline list's
 * adapter.
 */
class OrderItemAdapter(
    val activity: Activity,
    val items: ArrayList<OrderItems>,
    private var recyclerViewTrackerTimeLine: RecyclerView,
    private var lytMainTrackerTimeLine: RelativeLayout,
    private var lytTrackerTimeLine: LinearLayout
) : RecyclerView.Adapter<OrderItemAdapter.OrderItemHolder>() {
    val session: Session = Session(activity)

    /**
     * Inflates one lyt_items row with attachToRoot false, because RecyclerView attaches the row
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderItemHolder {
        return OrderItemHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.lyt_items, parent, false)
        )
    }

    /**
     * Sets every field and visibility on each bind, because holders are recycled and any field
     * left untouched would keep the previous item's value. An exception anywhere in the bind is
     * printed and leaves the row partly filled.
     */
    override fun onBindViewHolder(holder: OrderItemHolder, position: Int) {
        try {
            val orderItems: OrderItems = items[position]
            holder.tvProductName.text = orderItems.name
            // Each label comes from a string resource and the raw value is appended to it. For
            // example, measurement 500 and unit kg give the unit label followed by "500 kg".
            holder.tvUnit.text =
                activity.resources.getString(R.string.unit_) + orderItems.measurement + " " + orderItems.unit
            holder.tvQuantity.text = activity.resources.getString(R.string.qty) + orderItems.quantity
            // Money lines follow the pattern label(symbol): value. With symbol "$" and price 120
            // the line reads the price label, then "($): 120".
            holder.tvPrice.text = activity.resources.getString(R.string.price) + "(" +
                Constant.SETTING_CURRENCY_SYMBOL + "): " + orderItems.price
            holder.tvDiscountPrice.text = activity.resources.getString(R.string.discount_) + "(" +
                Constant.SETTING_CURRENCY_SYMBOL + "): " + orderItems.discounted_price
            holder.tvTax.text = activity.resources.getString(R.string.tax_) + "(" +
                Constant.SETTING_CURRENCY_SYMBOL + "): " + orderItems.tax_amount
            holder.tvTaxPercentage.text =
                activity.resources.getString(R.string.tax__) + orderItems.tax_percentage
            holder.tvSubTotal.text = activity.resources.getString(R.string.subtotal) + "(" +
                Constant.SETTING_CURRENCY_SYMBOL + "): " + orderItems.sub_total
            // The placeholder drawable is used both while loading and on error, so a recycled row
            // shows it instead of the old image while the new one loads or fails.
            Glide.with(activity).load(orderItems.image).centerInside()
                .placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.imgProduct)

            // An empty delivery person name hides the line. Both branches set visibility, because
            // a recycled holder may still be in the other state.
            if (orderItems.delivery_boy_name == "") {
                holder.tvDeliveryBoyName.visibility = View.GONE
            } else {
                holder.tvDeliveryBoyName.visibility = View.VISIBLE
                holder.tvDeliveryBoyName.text =
                    activity.resources.getString(R.string.deliver_by) + ApiConfig.toTitleCase(
                        orderItems.delivery_boy_name
                    )
            }
            // An empty active_status shows the order-not-created text instead of a blank status.
            holder.tvActiveStatus.text = activity.resources.getString(R.string.status_) + if (orderItems.active_status == "") activity.resources.getString(
                R.string.order_not_created
            ) else ApiConfig.toTitleCase(orderItems.active_status)

            // lyt1 and lyt2 are shown only when the item has a pickup location.
            if (orderItems.pickup_location == "") {
                holder.lyt1.visibility = View.GONE
                holder.lyt2.visibility = View.GONE
            } else {
                holder.lyt1.visibility = View.VISIBLE
                holder.lyt2.visibility = View.VISIBLE
            }

            // Each of the three shipping fields falls back to the not-applicable text on its own
            // when it is empty.
            holder.tvPickupLocation.text =
                activity.resources.getString(R.string.pickup_location) + if (orderItems.pickup_location == "") activity.resources.getString(
                    R.string.not_applicable
                ) else orderItems.pickup_location
            holder.tvShipmentId.text =
                activity.resources.getString(R.string.shipment_id) + if (orderItems.shipment_id == "") activity.resources.getString(
                    R.string.not_applicable
                ) else orderItems.shipment_id
            holder.tvAwbCode.text =
                activity.resources.getString(R.string.awb_code) + if (orderItems.awb_code == "") activity.resources.getString(R.string.not_applicable) else orderItems.awb_code

            // Works out the checked state from the shared selection. An uncanceled item is checked
            // when its pickup location equals selectedPickupLocation and its AWB matches
            // selectedAWB, or no AWB is selected. The pickup_status "1" branch and the branch
            // after it give the same result. Any other item follows select-all, and canceled items
            // stay unchecked. Example: selectedPickupLocation "A", selectedAWB "" and an item at
            // "A" reach the third branch and are checked.
            if (orderItems.is_canceled == "" && orderItems.pickup_status == "1" && OrderDetailActivity.selectedPickupLocation != ""
                && orderItems.pickup_location == OrderDetailActivity.selectedPickupLocation && OrderDetailActivity.selectedAWB != ""
                && orderItems.awb_code == OrderDetailActivity.selectedAWB
            ) {
                holder.checkBoxSelectItem.isChecked = true
            } else if (orderItems.is_canceled == "" && OrderDetailActivity.selectedPickupLocation != ""
                && orderItems.pickup_location == OrderDetailActivity.selectedPickupLocation && OrderDetailActivity.selectedAWB != ""
                && orderItems.awb_code == OrderDetailActivity.selectedAWB
            ) {
                holder.checkBoxSelectItem.isChecked = true
            } else if (orderItems.is_canceled == "" && OrderDetailActivity.selectedPickupLocation != ""
                && orderItems.pickup_location == OrderDetailActivity.selectedPickupLocation && OrderDetailActivity.selectedAWB == ""
            ) {
                holder.checkBoxSelectItem.isChecked = true
            } else {
                holder.checkBoxSelectItem.isChecked = orderItems.is_canceled == "" &&
                        OrderDetailActivity.checkBoxSelectAll1.isChecked
            }

            // Works out whether the row can be toggled. Canceled items ("1") are disabled. An item
            // matching both the selected AWB and the selected location is enabled. An item at the
            // selected location is enabled when no AWB is chosen. Select-all enables all remaining
            // rows. Otherwise a row is enabled only while no pickup location is selected, so once
            // one is chosen, rows at other locations are locked.
            if (orderItems.is_canceled == "1") {
                holder.checkBoxSelectItem.isEnabled = false
            } else if (orderItems.pickup_status == "1" && OrderDetailActivity.selectedAWB != ""
                && orderItems.awb_code == OrderDetailActivity.selectedAWB && OrderDetailActivity.selectedPickupLocation != ""
                && orderItems.pickup_location == OrderDetailActivity.selectedPickupLocation
            ) {
                holder.checkBoxSelectItem.isEnabled = true
                // Binding writes shared state here. The last matching row bound sets
                // selectedShipmentId, and the uncheck path reads that value to decide whether to
                // reset the selection.
                OrderDetailActivity.selectedShipmentId = orderItems.shipment_id
            } else if (OrderDetailActivity.selectedAWB != ""
                && orderItems.awb_code == OrderDetailActivity.selectedAWB && OrderDetailActivity.selectedPickupLocation != ""
                && orderItems.pickup_location == OrderDetailActivity.selectedPickupLocation
            ) {
                holder.checkBoxSelectItem.isEnabled = true
                OrderDetailActivity.selectedShipmentId = orderItems.shipment_id
            } else if (OrderDetailActivity.selectedAWB == "" && OrderDetailActivity.selectedPickupLocation != ""
                && orderItems.pickup_location == OrderDetailActivity.selectedPickupLocation
            ) {
                holder.checkBoxSelectItem.isEnabled = true
            } else if (OrderDetailActivity.checkBoxSelectAll1.isChecked) {
                holder.checkBoxSelectItem.isEnabled = true
            } else {
                holder.checkBoxSelectItem.isEnabled = OrderDetailActivity.selectedPickupLocation == ""
            }

            // The tag on tvUpdateOrder1 tells the order screen which shipping action to run next
            holder.checkBoxSelectItem.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    try {
                        OrderDetailActivity.checkedItems.add(orderItems.id)
                        OrderDetailActivity.subtotalList.add(orderItems.sub_total.toDouble())
                        OrderDetailActivity.weightList.add(orderItems.weight.toDouble())

                        // For standard shipping, the checked item picks the next action from its
                        // shipping progress. With AWB and shipment id present and pickup_status
                        // not "1", the action is cancel pickup. With both present and
                        // pickup_status "1", it is send pickup request. With a shipment id but no
                        // AWB, it is generate AWB. With no shipment id, it is create order. Each
                        // branch acts only while no pickup location is selected, and the first two
                        // also need no selected AWB, so later checks keep the action set by the
                        // first.
                        if (orderItems.shipping_method == "standard") {
                            if (orderItems.pickup_status != "1" && orderItems.awb_code != ""
                                && orderItems.shipment_id != ""
                            ) {
                                if (OrderDetailActivity.selectedAWB == "" && OrderDetailActivity.selectedPickupLocation == "") {
                                    OrderDetailActivity.selectedPickupLocation = orderItems.pickup_location
                                    OrderDetailActivity.selectedAWB = orderItems.awb_code
                                    OrderDetailActivity.tvUpdateOrder1.tag = "cancel_pickup"
                                    OrderDetailActivity.tvUpdateOrder1.text =
                                        activity.resources.getString(R.string.cancel_pickup_request)
                                    OrderDetailActivity.tvUpdateOrder1.visibility = View.VISIBLE
                                    // Rebinds all rows so their checked and enabled states follow
                                    // the new pickup location and AWB filter.
                                    notifyDataSetChanged()
                                }
                            } else if (orderItems.awb_code != "" && orderItems.shipment_id != "") {
                                if (OrderDetailActivity.selectedAWB == "" && OrderDetailActivity.selectedPickupLocation == "") {
                                    OrderDetailActivity.selectedPickupLocation = orderItems.pickup_location
                                    OrderDetailActivity.selectedAWB = orderItems.awb_code
                                    OrderDetailActivity.tvUpdateOrder1.tag = "send_pickup_request"
                                    OrderDetailActivity.tvUpdateOrder1.text =
                                        activity.resources.getString(R.string.send_pickup_request)
                                    OrderDetailActivity.tvUpdateOrder1.visibility = View.VISIBLE
                                    notifyDataSetChanged()
                                }
                            } else if (orderItems.awb_code == "" && orderItems.shipment_id != "") {
                                if (OrderDetailActivity.selectedPickupLocation == "") {
                                    OrderDetailActivity.selectedPickupLocation = orderItems.pickup_location
                                    // The shipment id is stored because this action runs before
                                    // any AWB exists, so the AWB cannot identify the shipment.
                                    OrderDetailActivity.selectedShipmentId = orderItems.shipment_id
                                    OrderDetailActivity.tvUpdateOrder1.tag = "generate_awb"
                                    OrderDetailActivity.tvUpdateOrder1.text =
                                        activity.resources.getString(R.string.generate_awb)
                                    OrderDetailActivity.tvUpdateOrder1.visibility = View.VISIBLE
                                    notifyDataSetChanged()
                                }
                            } else if (orderItems.shipment_id == "" && OrderDetailActivity.selectedPickupLocation == "") {
                                OrderDetailActivity.selectedPickupLocation = orderItems.pickup_location
                                OrderDetailActivity.tvUpdateOrder1.tag = "create_shiprocket_order"
                                OrderDetailActivity.tvUpdateOrder1.text =
                                    activity.resources.getString(R.string.create_shiprocket_order)
                                OrderDetailActivity.tvUpdateOrder1.visibility = View.VISIBLE
                                notifyDataSetChanged()
                            }
                        } else {
                            // Other shipping methods only set the update_status tag and leave the
                            // button's text and visibility unchanged.
                            OrderDetailActivity.tvUpdateOrder1.tag = "update_status"
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    try {
                        // Removes the item's id and one matching subtotal and one matching weight,
                        // compared by value. When two items have equal subtotals, either entry may
                        // be removed, and the remaining sum is the same.
                        if (OrderDetailActivity.checkedItems.toString().contains(orderItems.id)) {
                            OrderDetailActivity.checkedItems.remove(orderItems.id)
                        }
                        if (OrderDetailActivity.subtotalList.contains(orderItems.sub_total.toDouble())) {
                            OrderDetailActivity.subtotalList.remove(orderItems.sub_total.toDouble())
                        }
                        if (OrderDetailActivity.weightList.contains(orderItems.weight.toDouble())) {
                            OrderDetailActivity.weightList.remove(orderItems.weight.toDouble())
                        }
                        // Unchecking resets the whole selection when no items remain checked, or
                        // when an AWB or shipment id is in use. It also clears select-all, hides
                        // the action button and empties the checked, subtotal and weight lists.
                        if (OrderDetailActivity.checkedItems.size == 0 || OrderDetailActivity.selectedAWB != ""
                            || OrderDetailActivity.selectedShipmentId != ""
                        ) {
                            OrderDetailActivity.selectedPickupLocation = ""
                            OrderDetailActivity.selectedAWB = ""
                            OrderDetailActivity.checkBoxSelectAll1.isChecked = false
                            OrderDetailActivity.tvUpdateOrder1.tag = ""
                            OrderDetailActivity.tvUpdateOrder1.text =
                                activity.resources.getString(R.string.update_order)
                            OrderDetailActivity.tvUpdateOrder1.visibility = View.GONE
                            OrderDetailActivity.subtotalList.clear()
                            OrderDetailActivity.weightList.clear()
                            OrderDetailActivity.checkedItems.clear()
                            // selectedPickupLocation and select-all were just cleared, so this
                            // rebind re-enables every uncanceled row and unchecks them all.
                            notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            holder.tvTrackItem.setOnClickListener {
                // A non-local item whose shipment id is "0" gets a toast of its status instead of
                // a tracking request. Local items are always sent to the tracker.
                if (orderItems.shipping_method != "local" && orderItems.shipment_id == "0") {
                    Toast.makeText(activity, orderItems.active_status, Toast.LENGTH_SHORT).show()
                } else {
                    getTrackerData(orderItems)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Local deliveries are looked up by order item id and all other shipping methods by shipment
     * id. track_order=1 is sent with both.
     */
    private fun getTrackerData(orderItems: OrderItems) {
        val params = HashMap<String, String>()
        params["track_order"] = "1"
        if (orderItems.shipping_method == "local") {
            params["order_item_id"] = orderItems.id
        } else {
            params["shipment_id"] = orderItems.shipment_id
        }
        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String) {
                // Only responses whose result flag is true are parsed. This callback shows nothing
                // when the flag is false.
                if (result) {
                    try {
                        val jsonObject = JSONObject(response)
                        // An error shows the server's message, and otherwise the timeline is shown.
                        if (jsonObject.getBoolean("error")) {
                            Toast.makeText(
                                activity, jsonObject.getString("message"),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // A missing activities key throws a JSONException, which is printed
                            // without opening the timeline.
                            showDialog(activity, jsonObject.getJSONArray("activities"))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }, activity, "https://shop.example/seller/api/api-v1.php", params, true)
    }

    /**
     * Makes the timeline overlay visible and starts the view_show animation before parsing, then
     * installs a new adapter built from the parsed entries. If parsing throws a JSONException, the
     * overlay stays visible and keeps its previous list.
     */
    private fun showDialog(activity: Activity, jsonArray: JSONArray) {
        try {
            lytMainTrackerTimeLine.visibility = View.VISIBLE
            lytTrackerTimeLine.visibility = View.VISIBLE
            lytTrackerTimeLine.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.view_show))
            val orderTimeLines = ArrayList<TrackTimeLine>()
            // Each array element is turned back into a JSON string so Gson can map it onto
            // TrackTimeLine. An empty array gives an empty timeline.
            for (i in 0 until jsonArray.length()) {
                orderTimeLines.add(
                    Gson().fromJson(
                        jsonArray.getJSONObject(i).toString(),
                        TrackTimeLine::class.java
                    )
                )
            }
            val orderTimeLineAdapter = OrderTimeLineAdapter(activity, orderTimeLines)
            recyclerViewTrackerTimeLine.adapter = orderTimeLineAdapter
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns the item's id string parsed as a Long. An id that is not a whole number makes toLong
     * throw.
     */
    override fun getItemId(position: Int): Long {
        return items[position].id.toLong()
    }

    /**
     * Uses the item's id as the view type, so RecyclerView reuses a holder only for a row with the
     * same id. onCreateViewHolder ignores the type and inflates the same layout for every row.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].id.toInt()
    }

    /**
     * Looks up every row view once when the holder is created, so each bind reuses the references.
     * lyt1 and lyt2 are the blocks that onBindViewHolder shows or hides depending on whether a
     * pickup location is present.
     */
    class OrderItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPickupLocation: TextView = view.findViewById(R.id.tvPickupLocation)
        val tvShipmentId: TextView = view.findViewById(R.id.tvShipmentId)
        val tvAwbCode: TextView = view.findViewById(R.id.tvAwbCode)
        val tvDeliveryBoyName: TextView = view.findViewById(R.id.tvDeliveryBoyName)
        val tvActiveStatus: TextView = view.findViewById(R.id.tvActiveStatus)
        val tvProductName: TextView = view.findViewById(R.id.tvProductName)
        val tvUnit: TextView = view.findViewById(R.id.tvUnit)
        val tvQuantity: TextView = view.findViewById(R.id.tvQuantity)
        val tvPrice: TextView = view.findViewById(R.id.tvPrice)
        val tvDiscountPrice: TextView = view.findViewById(R.id.tvDiscountPrice)
        val tvSubTotal: TextView = view.findViewById(R.id.tvSubTotal)
        val tvTaxPercentage: TextView = view.findViewById(R.id.tvTaxPercentage)
        val tvTax: TextView = view.findViewById(R.id.tvTax)
        val imgProduct: ImageView = view.findViewById(R.id.imgProduct)
        val checkBoxSelectItem: CheckBox = view.findViewById(R.id.checkBoxSelectItem)
        var lyt1: LinearLayout = view.findViewById(R.id.lyt1)
        var lyt2: LinearLayout = view.findViewById(R.id.lyt2)
        val tvTrackItem: TextView = view.findViewById(R.id.tvTrackItem)
    }
}
