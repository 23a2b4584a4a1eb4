package com.rallador.seller

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.Spinner
import com.rallador.seller.activity.ProductListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProductListTest : AppTest() {

    @Before
    fun setUp() = loginSeller()

    private fun listScreen(from: String = "all_stock"): ProductListActivity {
        val intent = Intent().putExtra("from", from)
        val list = Robolectric.buildActivity(ProductListActivity::class.java, intent).setup().get()
        waitUntil { list.total > 0 }
        return list
    }

    private fun recycler(list: ProductListActivity) = list.findViewById<RecyclerView>(R.id.recyclerView)

    /** The rows on screen, by product name. */
    private fun rows(list: ProductListActivity): Map<String, View> {
        val recycler = recycler(list)
        waitUntil { recycler.childCount == recycler.adapter!!.itemCount }
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.tvProductName).text.toString() }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private fun choose(list: ProductListActivity, menuId: Int, position: Int) {
        shadowOf(list).clickMenuItem(menuId)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, position, position.toLong())
    }

    @Test
    fun listShowsPagesOfTenWithTaxedPricesAndLoadsMoreAtTheBottom() {
        val list = listScreen()
        assertEquals(10, recycler(list).adapter!!.itemCount)
        val chocolate = rows(list).getValue("Dark Chocolate")
        assertEquals("159.30", text(chocolate, R.id.tvPrice))
        assertEquals("177.00", text(chocolate, R.id.tvOriginalPrice))
        assertEquals(list.getString(R.string.approved), text(chocolate, R.id.txtStatus))
        assertEquals(View.GONE, chocolate.findViewById<View>(R.id.spinner).visibility)

        val scroll = list.findViewById<NestedScrollView>(R.id.scrollView)
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
        waitUntil { recycler(list).adapter!!.itemCount == list.total }
        val rice = rows(list).getValue("Basmati Rice")
        assertEquals(View.VISIBLE, rice.findViewById<View>(R.id.spinner).visibility)
        assertEquals("115.50", text(rice, R.id.tvPrice))
        assertEquals(list.getString(R.string.not_approved), text(rows(list).getValue("Organic Honey"), R.id.txtStatus))
    }

    @Test
    fun searchSortFilterAndShippingNarrowTheList() {
        val search = listScreen()
        shadowOf(search).clickMenuItem(R.id.toolbar_search)
        search.findViewById<SearchView>(R.id.searchView).setQuery("rice", false)
        waitUntil { rows(search).keys == setOf("Basmati Rice") }

        val sorted = listScreen()
        choose(sorted, R.id.toolbar_sort, 3)
        waitUntil { rows(sorted).keys.first() == "Fresh Milk" }
        val prices = ProductListActivity.productArrayList.map { it!!.variants[0].run { if (discounted_price == "0") price else discounted_price }.toDouble() }
        assertEquals(prices.sorted(), prices)

        val soldOut = listScreen("out_stock")
        assertEquals(setOf("Green Tea"), rows(soldOut).keys)
        choose(soldOut, R.id.toolbar_filter, 2)
        waitUntil { rows(soldOut).keys == setOf("Organic Honey", "Green Tea") }

        val local = listScreen()
        local.findViewById<Spinner>(R.id.spinnerProductType).setSelection(2)
        waitUntil { recycler(local).adapter!!.itemCount == 5 }
        assertTrue(ProductListActivity.productArrayList.all { it!!.standard_shipping == "1" })
    }

    @Test
    fun pullToRefreshReloadsAndNoMatchShowsTheAlert() {
        val list = listScreen()
        val before = recycler(list).adapter
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { recycler(list).adapter !== before && recycler(list).adapter!!.itemCount == 10 }

        shadowOf(list).clickMenuItem(R.id.toolbar_search)
        list.findViewById<SearchView>(R.id.searchView).setQuery("no such product", false)
        waitUntil { recycler(list).visibility == View.GONE }
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tvAlert).visibility)
    }
}
