/*
 * Shows the seller's pickup locations in a paged list and opens the screen that adds a new one.
 * onCreate binds the layout, toolbar and buttons, then asks for the first page through
 * getPickupLocation, which posts the seller id, an offset and a limit to the API. The first page's
 * reply sets the total and rebuilds the adapter around a fresh list. It also gives the scroll view
 * a listener that fetches and appends the next page at the bottom. The offset field is shared by
 * both requests: swipe-to-refresh sets it to zero, each further page moves it up by the limit, and
 * a failed page moves it back.
 */
package com.rallador.seller.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.rallador.seller.R
import com.rallador.seller.adapter.PickupLocationAdapter
import com.rallador.seller.helper.ApiConfig
import com.rallador.seller.helper.Constant
import com.rallador.seller.helper.Session
import com.rallador.seller.helper.VolleyCallback
import com.rallador.seller.model.PickupLocation

import kotlinx.android.synthetic.main.activity_pickup_location_list.*

import org.json.JSONException
import org.json.JSONObject

class PickupLocationListActivity:AppCompatActivity() {
    lateinit var activity: Activity
    lateinit var session: Session
    /**
     * Backing list of the current adapter. getPickupLocation swaps in a new one on every call, so
     * only the adapter built after that reply shows the rows it gathers.
     */
    lateinit var pickupLocations : ArrayList<PickupLocation>
    /**
     * Row count the server reports for the seller. It is set only from the first-page reply and
     * compared with the list size to decide whether more pages remain.
     */
    var total = 0
    /**
     * Start index of the page last asked for. Zero means the first page, which is the only case
     * where a reply rebuilds the adapter and the scroll listener.
     */
    var offset = 0
    companion object {
        /**
         * Kept in the companion object, so it is a single value for the class rather than one per
         * screen. Each first-page reply replaces it.
         */
        lateinit var pickupLocationAdapter : PickupLocationAdapter
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pickup_location_list)

        activity = this@PickupLocationListActivity
        session = Session(activity)
        pickupLocations = ArrayList()
        pickupLocationAdapter = PickupLocationAdapter(activity,pickupLocations)
        recyclerView.adapter = pickupLocationAdapter

        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.pickup_locations)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Toggles the note between one line and full text, using the view's tag as the state. A
        // tag other than "show" falls into the collapse branch, which then sets it to "show".
        tvShowFullNote.setOnClickListener {
            if (tvNote.tag == "show") {
                tvShowFullNote.text = activity.getString(R.string.hide)
                tvNote.isSingleLine = false
                tvNote.tag = "hide"
            } else {
                tvShowFullNote.text = activity.getString(R.string.show)
                tvNote.isSingleLine = true
                tvNote.tag = "show"
            }
        }

        getPickupLocation()

        // The spinner is stopped at once rather than when the reply comes. Resetting offset makes
        // the reload take the first-page branch, which also installs a new scroll listener with
        // its own cleared load flag.
        swipeLayout.setOnRefreshListener {
            swipeLayout.isRefreshing = false
            offset = 0
            getPickupLocation()
        }

        fabAdd.setOnClickListener{
            // Clears the shared address before opening the add screen so that screen starts empty,
            // and marks the launch with from=add.
            PickupLocationAddActivity.address = listOf()
            activity.startActivity(Intent(activity,PickupLocationAddActivity::class.java).putExtra("from","add"))
        }
    }

    private fun getPickupLocation() {
        // A fresh list here means a refresh does not append to rows already shown. The old adapter
        // keeps the old list until the reply builds a new adapter.
        pickupLocations = ArrayList()
        recyclerView.layoutManager = LinearLayoutManager(activity)
        val map = HashMap<String, String>()
        map["get_pickup_location"] = "1"
        map["seller_id"] = session.getData("id")
        map["offset"] = "$offset"
        map["limit"] = "${Constant.LOAD_ITEM_LIMIT}"
        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {

                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            // The total is optional in the reply and arrives as a string. A value
                            // that does not parse throws into the outer catch, so the rows below
                            // are skipped.
                            if (jsonObject.has("total")) {
                                total =
                                    (jsonObject.getString("total")).toInt()
                            }
                            val jsonArray = jsonObject.getJSONArray("data")

                            // Each entry of data is turned into a PickupLocation by Gson and
                            // appended in reply order.
                            for (i in 0 until jsonArray.length()) {
                                pickupLocations.add(
                                    Gson().fromJson(
                                        jsonArray.getJSONObject(i).toString(),
                                        PickupLocation::class.java
                                    )
                                )
                            }

                            // Only the first page rebinds: a new adapter is built around the list
                            // just filled, and the scroll listener is set, replacing any earlier
                            // one.
                            if (offset == 0) {
                                pickupLocationAdapter = PickupLocationAdapter(activity,pickupLocations)
                                recyclerView.adapter = pickupLocationAdapter
                                // Loads the next page once the list is scrolled to its end
                                scrollView.setOnScrollChangeListener(object :
                                    NestedScrollView.OnScrollChangeListener {

                                    // Per-listener flag that blocks overlapping page requests. A
                                    // new listener created after a refresh starts with it false.
                                    var isLoadMore = false
                                    override fun onScrollChange(
                                        v: NestedScrollView,
                                        scrollX : Int,
                                        scrollY: Int,
                                        oldScrollX: Int,
                                        oldScrollY: Int
                                    ) {
                                        // True only when the scroll position equals the content
                                        // height minus the viewport height, meaning the view is at
                                        // its bottom.
                                        if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight) {

                                            val linearLayoutManager =
                                                (recyclerView.layoutManager as LinearLayoutManager?)

                                            // Example with a limit of 10 and a total of 25: after
                                            // the first page the list holds 10 rows, the last
                                            // fully visible row must be position 9, and offset
                                            // becomes 10. Once the list reaches 25 rows the size
                                            // check fails, and no more requests are sent.
                                            if (pickupLocations.size < total && !isLoadMore) {
                                                if (linearLayoutManager != null &&
                                                    linearLayoutManager.findLastCompletelyVisibleItemPosition() ==
                                                    pickupLocations.size - 1
                                                ) {
                                                    offset += Constant.LOAD_ITEM_LIMIT
                                                    val map = HashMap<String, String>()
                                                    map["get_pickup_location"] =
                                                        "1"
                                                    map["seller_id"] =
                                                        session.getData("id")
                                                    map["offset"] = "$offset"
                                                    map["limit"] =
                                                        "${Constant.LOAD_ITEM_LIMIT}"
                                                    ApiConfig.requestToVolley(object :
                                                        VolleyCallback {
                                                        override fun onSuccess(
                                                            result: Boolean,
                                                            response: String?
                                                        ) {
                                                            if (result) {
                                                                try {
                                                                    val pageObject =
                                                                        JSONObject(response.toString())

                                                                    if (!pageObject.getBoolean("error")) {
                                                                        // Here the reported total is stored in the session
                                                                        // under "total", not in the total field, so the size
                                                                        // check keeps using the first page's count.
                                                                        session.setData(
                                                                            "total",
                                                                            pageObject.getString(
                                                                                "total"
                                                                            )
                                                                        )
                                                                        for (i in 0 until pageObject.getJSONArray("data").length()) {
                                                                            pickupLocations.add(
                                                                                Gson().fromJson(
                                                                                    pageObject.getJSONArray(
                                                                                        "data"
                                                                                    )
                                                                                        .getJSONObject(i)
                                                                                        .toString(),
                                                                                    PickupLocation::class.java
                                                                                )
                                                                            )
                                                                        }
                                                                        // The whole adapter is notified because rows were
                                                                        // appended to its list in place. Clearing the flag
                                                                        // here is what keeps the offset below from being
                                                                        // rolled back.
                                                                        pickupLocationAdapter.notifyDataSetChanged()
                                                                        isLoadMore = false
                                                                    }
                                                                } catch (e: JSONException) {
                                                                    e.printStackTrace()
                                                                }

                                                            }
                                                            // A page that did not arrive is asked for again at the
                                                            // next scroll to the bottom.
                                                            if (isLoadMore) {
                                                                // Reached when the request failed, the reply had
                                                                // error set, or parsing threw. With a limit of 10,
                                                                // an offset moved from 10 to 20 returns to 10, so
                                                                // the same page is requested again.
                                                                offset -= Constant.LOAD_ITEM_LIMIT
                                                                isLoadMore = false
                                                            }
                                                        }
                                                    }, activity, "https://shop.example/seller/api/api-v1.php", map, false)
                                                    // Set once a page request goes out, so further
                                                    // bottom hits do not send another.
                                                    isLoadMore = true
                                                }
                                            }
                                        }
                                    }
                                })
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }, activity, "https://shop.example/seller/api/api-v1.php", map, true)
    }
    /**
     * Up in the toolbar acts as the back button, closing this screen before the default handling
     * runs.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
