/*
 * Shows the seller's products as a paged list from the seller API, with search, sort, stock filter
 * and shipping type sent as request parameters. onCreate sets the first filter and title from the
 * "from" extra, then wires swipe refresh, the search view, the shipping spinner and the add
 * button. These all call getData, which resets offset and asks for the first page. Its success
 * handler rebuilds the adapter and installs a scroll listener that requests later pages. The list
 * and adapter sit in the companion object, so they outlive any one activity instance, and onResume
 * reattaches the adapter on each return.
 */
package com.rallador.seller.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.rallador.seller.R
import com.rallador.seller.adapter.ProductLoadMoreAdapter
import com.rallador.seller.helper.ApiConfig
import com.rallador.seller.helper.AppController
import com.rallador.seller.helper.Constant
import com.rallador.seller.helper.Session
import com.rallador.seller.helper.VolleyCallback
import com.rallador.seller.model.Product

import org.json.JSONException
import org.json.JSONObject

class ProductListActivity : AppCompatActivity() {
    lateinit var activity: Activity
    /**
     * Last search term given to getData; swipe refresh, the spinner, sort and filter pass it back
     * in so the current search is kept.
     */
    var query:String=""
    /**
     * Row offset of the newest page requested. getData sets it to 0, the scroll loader adds
     * LOAD_ITEM_LIMIT per page (0, one step, two steps and so on), and a failed page takes the
     * step back off.
     */
    var offset = 0
    lateinit var session: Session
    /**
     * Product count the server reports with a first page; the scroll loader stops asking once
     * productArrayList.size reaches it.
     */
    var total = 0
    /**
     * True from the moment a next-page request is sent until its callback ends, so repeated scroll
     * events at the bottom cannot start a second request for the same offset.
     */
    var isLoadMore = false
    /**
     * Spinner position: 1 sends shipping_type "local", 2 sends "standard", and any other position
     * sends no shipping_type.
     */
    var shippingType = 0
    /**
     * -1 for either index means the sort or filter parameter is left out of the request; both are
     * set to -1 in onCreate.
     */
    var sortIndex = 0
    var filterIndex = 0
    /**
     * Read only when sortIndex is not -1, and the sort dialog assigns it in the same step as the
     * index, so it is set before any read.
     */
    lateinit var sortBy: String
    lateinit var filterBy: String
    /**
     * Set only if the device was connected during onCreate; the sort menu item opens its dialog
     * only when this is true.
     */
    private var isSort=false
    lateinit var from:String

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_product_list)
            // If the extra is missing, toString gives "null", which matches no branch below, so no
            // filter is set and the layout's default title stays.
            from = intent.getStringExtra("from").toString()
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            // Reset first so only the "low_stock" and "out_stock" entries start with a filter.
            // Example: from = "low_stock" gives filterIndex 2 and filterBy "low_stock", the same
            // state as picking the third entry in the filter dialog.
            sortIndex=-1
            filterIndex=-1
            when (from) {
                "low_stock" -> {
                    filterIndex = 2
                    filterBy = "low_stock"
                    supportActionBar!!.title = getString(R.string.low_stock_products)
                }
                "out_stock" -> {
                    filterIndex = 1
                    filterBy = "out_stock"
                    supportActionBar!!.title = getString(R.string.sold_out_products)
                }
                "all_stock" -> {
                    supportActionBar!!.title = getString(R.string.products)
                }
            }
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            activity = this@ProductListActivity
            session = Session(activity)
            // The companion list and adapter are created before any listener or onResume can read
            // them; getData replaces both when a first page arrives.
            productArrayList = ArrayList()
            mAdapter = ProductLoadMoreAdapter(activity, productArrayList, R.layout.lyt_item_list)
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(activity)
            if (AppController.isConnected(activity)) {
                isSort=true
            }
            val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
            swipeLayout.setColorSchemeResources(R.color.colorPrimary)
            // Old rows are cleared at once and the spinner is hidden right away rather than when
            // the response arrives; getData then reloads page 0 with the current search.
            swipeLayout.setOnRefreshListener {
                offset = 0
                productArrayList.clear()
                mAdapter.notifyDataSetChanged()
                swipeLayout.isRefreshing = false
                getData(query)
            }
            val searchView = findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView)
            // Hides the search bar and reloads without a search term; returning false leaves the
            // SearchView to do its default close handling as well.
            searchView.setOnCloseListener {
                val linearLayout: LinearLayout = findViewById(R.id.lytSearchView)
                linearLayout.visibility = View.GONE
                offset = 0
                getData("")
                false
            }
            val fabAdd = findViewById<FloatingActionButton>(R.id.fabAdd)
            // On Android 13 and later READ_MEDIA_IMAGES is checked, on older versions
            // READ_EXTERNAL_STORAGE. When it is missing, only the request is made and the product
            // screen is not opened, so the user taps again after granting; otherwise
            // ProductDetailActivity opens with from "new" and an empty model.
            fabAdd.setOnClickListener { view ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                        requestPermission.launch("android.permission.READ_MEDIA_IMAGES")
                    } else {
                        activity.startActivity(Intent(activity, ProductDetailActivity::class.java).putExtra("from", "new").putExtra("model", ""))
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        requestPermission.launch("android.permission.READ_EXTERNAL_STORAGE")
                    } else {
                        activity.startActivity(Intent(activity, ProductDetailActivity::class.java).putExtra("from", "new").putExtra("model", ""))
                    }
                }
            }
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submitting does nothing more, since the list is already reloaded on each text
                // change.
                override fun onQueryTextSubmit(query: String): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                        // Every change of text, clearing included, drops the rows and asks for
                        // page 0 with the new text; an empty text makes getData pass true as the
                        // request's last argument.
                        productArrayList.clear()
                        getData(newText)
                    return true
                }
            })

            val spinnerProductType = findViewById<Spinner>(R.id.spinnerProductType)
            spinnerProductType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The chosen position becomes shippingType and the current search is reloaded
                    // from offset 0.
                    shippingType = position
                    getData(query)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Requests the first page of products for search term s, which replaces the list. The scroll
     * loader appends the later pages.
     */
    fun getData(s:String){
        // Earlier pages are dropped: the offset restarts at 0 and the companion list is replaced
        // by an empty one.
        offset = 0
        productArrayList = ArrayList()
        // True only for an empty search term; it is passed on as the last argument of
        // requestToVolley.
        val isloadmore=s==""
        query = s
        val params1: MutableMap<String, String> = HashMap()
        params1["get_products"] = "1"
        params1["seller_id"] = session.getData("id")
        params1["search"] = s
        // Each optional parameter is added only when its index or type is set, so the server gets
        // no sort, filter or shipping key otherwise.
        if (sortIndex!=-1) {
            params1["sort"] = sortBy
        }
        if (filterIndex!=-1) {
            params1["filter"] = filterBy
        }
        if (shippingType == 1) {
            params1["shipping_type"] = "local"
        } else if (shippingType == 2) {
            params1["shipping_type"] = "standard"
        }
        // The page size PRODUCT_LOAD_LIMIT must match the offset step LOAD_ITEM_LIMIT of the scroll
        // loader, or pages will overlap or be skipped.
        params1["limit"] = Constant.PRODUCT_LOAD_LIMIT
        params1["offset"] = "" + offset
        ApiConfig.requestToVolley(object : VolleyCallback {
            // When result is false nothing is changed and the list keeps what it shows.
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject1 = JSONObject(response.toString())
                        if (!jsonObject1.getBoolean("error")) {
                            // total comes as a string field and is converted to Int; it is read
                            // only with first pages, and the scroll loader compares against it.
                            total = jsonObject1.getString("total").toInt()
                            // The list is visible and the alert hidden before rows are added, so a
                            // first page with data replaces an earlier empty state.
                            if (offset == 0) {
                                productArrayList = ArrayList()
                                findViewById<RecyclerView>(R.id.recyclerView).visibility=View.VISIBLE
                                findViewById<TextView>(R.id.tvAlert).visibility=View.GONE
                            }
                            // Each array element is turned into a Product with Gson; a
                            // JSONException on one element skips only that element and the rest
                            // are still added.
                            val jsonArray = JSONObject(response.toString()).getJSONArray("data")
                            for (i in 0 until jsonArray.length()) {
                                try {
                                    val jsonObject = jsonArray.getJSONObject(i) ?: break
                                    val product: Product = Gson().fromJson(jsonObject.toString(), Product::class.java)
                                    productArrayList.add(product)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                            if (offset == 0) {
                                // A fresh adapter gets stable ids before it is attached, because
                                // RecyclerView does not allow that setting to change once an
                                // adapter has observers.
                                mAdapter = ProductLoadMoreAdapter(activity, productArrayList, R.layout.lyt_item_list)
                                mAdapter.setHasStableIds(true)
                                findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
                                // Load the next page once the list is scrolled to the bottom
                                findViewById<NestedScrollView>(R.id.scrollView)
                                    .setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
                                        if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight) {
                                            // The bottom is reached when scrollY equals the
                                            // content height minus the viewport height (content
                                            // 3000 px, viewport 1800 px: scrollY 1200). A page is
                                            // then fetched only if fewer rows than total are
                                            // loaded, no load is running and the last row is fully
                                            // visible. Each first page installs a new listener in
                                            // place of the old one, and it holds the search term s
                                            // of that getData call.
                                            val linearLayoutManager = findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager?
                                            if (productArrayList.size < total) {
                                                if (!isLoadMore) {
                                                    if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == productArrayList.size - 1) {
                                                        offset += Constant.LOAD_ITEM_LIMIT
                                                        // Built with the same keys as the first page, using
                                                        // the captured term s but the current sort, filter
                                                        // and shipping fields, plus the advanced offset.
                                                        val params1: MutableMap<String, String> = HashMap()
                                                        params1["get_products"] = "1"
                                                        params1["seller_id"] = session.getData("id")
                                                        params1["search"] = s
                                                        if (sortIndex != -1) {
                                                            params1["sort"] = sortBy
                                                        }
                                                        if (filterIndex != -1) {
                                                            params1["filter"] = filterBy
                                                        }
                                                        if (shippingType == 1) {
                                                            params1["shipping_type"] = "local"
                                                        } else if (shippingType == 2) {
                                                            params1["shipping_type"] = "standard"
                                                        }
                                                        params1["limit"] = Constant.PRODUCT_LOAD_LIMIT
                                                        params1["offset"] = "" + offset
                                                        ApiConfig.requestToVolley(object : VolleyCallback {
                                                            override fun onSuccess(result: Boolean, response: String?) {
                                                                // New rows are appended to the same list the adapter
                                                                // holds, and the adapter is told to redraw
                                                                // everything.
                                                                try {
                                                                    if (result) {
                                                                        val jsonObject1 = JSONObject(response.toString())
                                                                        if (!jsonObject1.getBoolean("error")) {
                                                                            val jsonArray = JSONObject(response.toString()).getJSONArray("data")
                                                                            for (i in 0 until jsonArray.length()) {
                                                                                try {
                                                                                    val jsonObject = jsonArray.getJSONObject(i) ?: break
                                                                                    val product: Product = Gson().fromJson(jsonObject.toString(),Product::class.java)
                                                                                    productArrayList.add(product)
                                                                                } catch (e: JSONException) {
                                                                                    e.printStackTrace()
                                                                                }
                                                                            }
                                                                            mAdapter.notifyDataSetChanged()
                                                                            // Clearing the flag here marks success, so the
                                                                            // roll-back below is skipped.
                                                                            isLoadMore = false
                                                                        }
                                                                    }
                                                                } catch (e: JSONException) {
                                                                    e.printStackTrace()
                                                                }
                                                                // A page that did not arrive is asked for again at
                                                                // the next scroll to the bottom.
                                                                if (isLoadMore) {
                                                                    // isLoadMore is still true only when result was
                                                                    // false, the server reported an error or the JSON
                                                                    // failed to parse; taking the step back makes the
                                                                    // next bottom scroll ask for the same offset.
                                                                    offset -= Constant.LOAD_ITEM_LIMIT
                                                                    isLoadMore = false
                                                                }
                                                            }
                                                        }, activity, "https://shop.example/seller/api/api-v1.php", params1, false)
                                                        // Set right after the request call; until the
                                                        // callback clears it, the checks above block any
                                                        // further page request.
                                                        isLoadMore = true
                                                    }
                                                }
                                            }
                                        }
                                    })
                            }
                        } else {
                            // A server error on the first page hides the list and shows the alert
                            // text instead.
                            findViewById<RecyclerView>(R.id.recyclerView).visibility=View.GONE
                            findViewById<TextView>(R.id.tvAlert).visibility=View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }, activity, "https://shop.example/seller/api/api-v1.php", params1, isloadmore)
    }

    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
      when (item.itemId) {
            // Empties the list, shows the search bar and expands the SearchView with focus so
            // typing can start at once; the text listener then fills the list through getData.
            R.id.toolbar_search -> if (mAdapter != null) {
                productArrayList.clear()
                mAdapter.notifyDataSetChanged()
                findViewById<LinearLayout>(R.id.lytSearchView).visibility = View.VISIBLE
                findViewById<SearchView>(R.id.searchView).setIconifiedByDefault(true)
                findViewById<SearchView>(R.id.searchView).isFocusable = true
                findViewById<SearchView>(R.id.searchView).isIconified = false
                findViewById<SearchView>(R.id.searchView).requestFocusFromTouch()
            }
            R.id.toolbar_sort ->if(isSort) {
               if(item.itemId == R.id.toolbar_sort) {
                   val builder = AlertDialog.Builder(activity)
                   builder.setTitle(activity.resources.getString(R.string.sort_by))
                   // The dialog checks the current sortIndex (none when -1). Positions 0 to 3 map
                   // to "new", "old", "high" and "low"; for example the third entry gives
                   // sortIndex 2 and sortBy "high", then page 0 is reloaded with the current
                   // search.
                   builder.setSingleChoiceItems(Constant.sortValues, sortIndex) { dialog1: DialogInterface, item: Int ->
                       sortIndex = item
                       when (sortIndex) {
                           0 -> {
                               sortBy = "new"
                           }
                           1 -> {
                               sortBy = "old"
                           }
                           2 -> {
                               sortBy = "high"
                           }
                           3 -> {
                               sortBy = "low"
                           }
                       }
                       if (sortIndex != -1) {
                           getData(query)
                       }
                       dialog1.dismiss()
                   }
                   val alert = builder.create()
                   alert.show()
               }
            }
            R.id.toolbar_filter -> {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(activity.resources.getString(R.string.filter_by))
                // Position 0 sets filterIndex back to -1 so no filter is sent and the next dialog
                // shows nothing checked; 1 gives "out_stock", 2 gives "low_stock". Each choice
                // reloads page 0 with the current search.
                builder.setSingleChoiceItems(Constant.filterValues, filterIndex) { dialog1: DialogInterface, item: Int ->
                    filterIndex = item
                    when (filterIndex) {
                        0 -> filterIndex=-1
                        1 -> filterBy="out_stock"
                        2 -> filterBy="low_stock"
                    }
                    if (item != -1) {
                        getData(query)
                    }
                    dialog1.dismiss()
                }
                val alert = builder.create()
                alert.show()
            }
        }
        // Returns false whichever item was chosen, handled or not.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Search, sort and filter are shown on every preparation of the menu.
        menu.findItem(R.id.toolbar_search).isVisible=true
        menu.findItem(R.id.toolbar_sort).isVisible = true
        menu.findItem(R.id.toolbar_filter).isVisible=true
        invalidateOptionsMenu()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    // Requests the storage/media permission; the result is not handled
    private val requestPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    override fun onResume() {
        // Runs after onCreate and on each return, for example from ProductDetailActivity. The
        // adapter is set again because getData may have replaced the companion adapter, and an
        // empty adapter shows the alert until a first page arrives.
        if(mAdapter.itemCount>0){
            findViewById<RecyclerView>(R.id.recyclerView).visibility=View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).adapter=mAdapter
            findViewById<TextView>(R.id.tvAlert).visibility=View.GONE
        }else{
            findViewById<RecyclerView>(R.id.recyclerView).visibility=View.GONE
            findViewById<TextView>(R.id.tvAlert).visibility=View.VISIBLE
        }
        println(">>>>>>>>>> ON RESUME")
        super.onResume()
    }

    companion object{
        /**
         * Public statics: reachable as ProductListActivity.mAdapter and productArrayList outside
         * this class, kept across activity instances, and replaced together by getData on each
         * first page.
         */
        lateinit var mAdapter:ProductLoadMoreAdapter
        lateinit var productArrayList: ArrayList<Product?>

    }

}
