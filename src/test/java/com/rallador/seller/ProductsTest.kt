/*
 * Exercises the seller's product screens under Robolectric: the product list opened from the main
 * screen, and the product detail screen used both to add and to edit products. Before each test a
 * seller is logged in, a media-store provider defined here is registered so the app's Gallery can
 * list two image files, and image-read permission is granted. The list helper clicks an entry on
 * MainActivity and builds the ProductListActivity it started. The detail helper reaches
 * ProductDetailActivity from that list, through its add button or through the only row a search
 * leaves. Results are read back from the static ProductListActivity.productArrayList and
 * ProductDetailActivity.product, which carry state between screens and between steps of one test.
 */
package com.rallador.seller

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import android.widget.Spinner
import com.rallador.seller.activity.MainActivity
import com.rallador.seller.activity.ProductListActivity
import com.rallador.seller.helper.Constant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import com.rallador.seller.activity.ProductDetailActivity
import com.rallador.seller.com.coursion.freakycoder.mediapicker.galleries.Gallery
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProductsTest : AppTest() {

    /** The device's media store, which the host provides: two images on disk. */
    class MediaStoreImages : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the uri, projection, selection and sort and always returns two rows in the DATA
         * column. Each row holds the path of a new temporary file with four bytes written, so
         * every query creates two more files.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply {
                for (i in 1..2) addRow(arrayOf(File.createTempFile("photo$i", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }.path))
            }
        /**
         * Writes are not supported: they return null or zero rows changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        loginSeller()
        // Registering under MediaStore.AUTHORITY routes the app's media-store queries to
        // MediaStoreImages.
        Robolectric.setupContentProvider(MediaStoreImages::class.java, MediaStore.AUTHORITY)
        // Granted by its string name, so the permission check passes before the Gallery queries
        // images.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES")
    }

    /** The product list that MainActivity's entry opens. */
    private fun listScreen(entry: Int = R.id.lytProducts): ProductListActivity {
        // The entry defaults to the products tile; passing R.id.lytSoldOut opens the sold-out list
        // through the same path.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(entry).performClick()
        // The list is built from the intent MainActivity actually started, so any extras that
        // entry sets reach it.
        val list = Robolectric.buildActivity(ProductListActivity::class.java, nextStarted(main)).setup().get()
        waitUntil { list.total > 0 }
        return list
    }

    private fun recycler(list: ProductListActivity) = list.findViewById<RecyclerView>(R.id.recyclerView)

    /** The rows on screen, by product name. */
    private fun rows(list: ProductListActivity): Map<String, View> {
        val recycler = recycler(list)
        // Each attempt maps every adapter position to its bound row. If any holder is still
        // missing, return@waitFor null abandons that attempt so waitFor tries again.
        val views = waitFor {
            (0 until recycler.adapter!!.itemCount).map { recycler.findViewHolderForAdapterPosition(it)?.itemView ?: return@waitFor null }
        }
        // Rows are keyed by product name, so two rows with the same name would keep only the last.
        return views.associateBy { it.findViewById<TextView>(R.id.tvProductName).text.toString() }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Opens the dialog behind the menu item and clicks the given position, passing that same
     * number as the item id.
     */
    private fun choose(list: ProductListActivity, menuId: Int, position: Int) {
        shadowOf(list).clickMenuItem(menuId)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, position, position.toLong())
    }

    @Test
    fun listShowsPagesOfTenWithTaxedPricesAndLoadsMoreAtTheBottom() {
        val list = listScreen()
        // The first page holds exactly ten products.
        assertEquals(10, recycler(list).adapter!!.itemCount)
        val chocolate = rows(list).getValue("Dark Chocolate")
        // Both prices carry the currency symbol and two decimals. The shown price differs from the
        // original, so the row displays both amounts.
        assertEquals(Constant.SETTING_CURRENCY_SYMBOL + "159.30", text(chocolate, R.id.tvPrice))
        assertEquals(Constant.SETTING_CURRENCY_SYMBOL + "177.00", text(chocolate, R.id.tvOriginalPrice))
        assertEquals(list.getString(R.string.approved), text(chocolate, R.id.txtStatus))
        // The spinner stays hidden for this product but shows for Basmati Rice further down.
        assertEquals(View.GONE, chocolate.findViewById<View>(R.id.spinner).visibility)

        // A page the stand-in refuses (no such seller) is asked for again at the next scroll.
        val scroll = list.findViewById<NestedScrollView>(R.id.scrollView)
        // Switching the session's seller id makes the next page request fail. isLoadMore is set as
        // soon as the scroll reaches the bottom and is cleared once the failed answer arrives.
        list.session.setData("id", "99")
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
        assertTrue(list.isLoadMore)
        waitUntil { !list.isLoadMore }
        list.session.setData("id", "1")
        // Scrolling back to the top first gives a real change of offset. Scrolling straight to the
        // bottom again would leave the position unchanged and so fire no scroll event.
        scroll.scrollTo(0, 0)
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
        // With the id restored, the same scroll loads the page that failed, and the adapter
        // reaches the full total.
        waitUntil { recycler(list).adapter!!.itemCount == list.total }
        val rice = rows(list).getValue("Basmati Rice")
        assertEquals(View.VISIBLE, rice.findViewById<View>(R.id.spinner).visibility)
        assertEquals(Constant.SETTING_CURRENCY_SYMBOL + "115.50", text(rice, R.id.tvPrice))
        assertEquals(list.getString(R.string.not_approved), text(rows(list).getValue("Organic Honey"), R.id.txtStatus))

        // A sort after the second page starts again from the first.
        choose(list, R.id.toolbar_sort, 3)
        // Sort option 3 reloads from the first page, which then starts with Fresh Milk.
        waitUntil { rows(list).keys.first() == "Fresh Milk" }
        // Each product's effective price comes from its first variant: the discounted price, or
        // the plain price when the discount is "0". For example, a price of "100" with a discount
        // of "0" gives 100.0.
        val prices = ProductListActivity.productArrayList.map { it!!.variants[0].run { if (discounted_price == "0") price else discounted_price }.toDouble() }
        // Checks count and order in one assertion: ten products, which is only one page, already
        // in ascending order.
        assertEquals(listOf(10, prices.sorted()), listOf(prices.size, prices))
    }

    @Test
    fun searchSortFilterAndShippingNarrowTheList() {
        val search = listScreen()
        shadowOf(search).clickMenuItem(R.id.toolbar_search)
        // Passing false changes the query text without submitting it, so the list must narrow on
        // the text alone.
        search.findViewById<SearchView>(R.id.searchView).setQuery("rice", false)
        waitUntil { rows(search).keys == setOf("Basmati Rice") }

        val soldOut = listScreen(R.id.lytSoldOut)
        assertEquals(setOf("Green Tea"), rows(soldOut).keys)
        // Filter option 2 on the sold-out list adds Organic Honey next to Green Tea.
        choose(soldOut, R.id.toolbar_filter, 2)
        waitUntil { rows(soldOut).keys == setOf("Organic Honey", "Green Tea") }

        val local = listScreen()
        // A selection reported before its row view exists (after a recreation) comes with no view.
        val shipping = local.findViewById<Spinner>(R.id.spinnerProductType)
        // Calls the listener directly with a null view and position and id 2; that choice narrows
        // the list to products whose standard_shipping is "1".
        shipping.onItemSelectedListener!!.onItemSelected(shipping, null, 2, 2)
        waitUntil { ProductListActivity.productArrayList.run { size >= 5 && all { it!!.standard_shipping == "1" } } }
    }

    @Test
    fun pullToRefreshReloadsAndNoMatchShowsTheAlert() {
        val list = listScreen()
        // Kept so the refresh can be seen as a new adapter object holding a fresh first page of
        // ten.
        val before = recycler(list).adapter
        pullToRefresh(list.findViewById(R.id.swipeLayout))
        waitUntil { recycler(list).adapter !== before && recycler(list).adapter!!.itemCount == 10 }

        shadowOf(list).clickMenuItem(R.id.toolbar_search)
        list.findViewById<SearchView>(R.id.searchView).setQuery("no such product", false)
        // A search with no match hides the recycler view and shows the alert text in its place.
        waitUntil { recycler(list).visibility == View.GONE }
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tvAlert).visibility)
    }

    /** Opens the product detail screen the way the list does: its add button or a tap on a found row. */
    private fun detailScreen(search: String? = null): ProductDetailActivity {
        val list = listScreen()
        if (search == null) {
            list.findViewById<View>(R.id.fabAdd).performClick()
        } else {
            shadowOf(list).clickMenuItem(R.id.toolbar_search)
            list.findViewById<SearchView>(R.id.searchView).setQuery(search, false)
            // Waits until the search leaves exactly one row, so the click below opens that
            // product.
            waitUntil { rows(list).size == 1 }
            rows(list).values.first().performClick()
        }
        val detail = Robolectric.buildActivity(ProductDetailActivity::class.java, nextStarted(list)).setup().get()
        // The detail screen counts as ready once its progress layout has been hidden.
        waitUntil { detail.findViewById<View>(R.id.lytProgressBar).visibility == View.GONE }
        return detail
    }

    /**
     * Reads the latest toast right after the click with no wait, so it can only check messages
     * shown synchronously by validation.
     */
    private fun saveShows(detail: ProductDetailActivity, message: Int) {
        detail.findViewById<View>(R.id.btnAddUpdate).performClick()
        assertEquals(detail.getString(message), ShadowToast.getTextOfLatestToast())
    }

    /** Taps both images in the app's Gallery for the button, which keeps as many as it allows, and hands the result back. */
    private fun pick(detail: Activity, button: View, count: Int) {
        button.performClick()
        // The Gallery is built from the very intent the detail screen started for a result, so the
        // limit set in that intent applies.
        val request = shadowOf(detail).nextStartedActivityForResult
        val gallery = Robolectric.buildActivity(Gallery::class.java, request.intent).setup().get()
        val grid = gallery.findViewById<RecyclerView>(R.id.recyclerView)
        // Two rows are expected, one for each file the media-store query returns.
        waitUntil { grid.childCount == 2 }
        for (i in 0 until 2) grid.getChildAt(i).performClick()
        gallery.findViewById<View>(R.id.fab).performClick()
        // count is how many picks the Gallery kept: one for the main image, two for the other
        // images.
        assertEquals(count, shadowOf(gallery).resultIntent.getStringArrayListExtra("result")!!.size)
        // Hands the Gallery's result code and data back to the detail screen as the answer to its
        // original request.
        shadowOf(detail).receiveResult(request.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
    }

    /** Opens a picker field's dialog and taps its row with the text. */
    private fun choose(detail: Activity, field: Int, row: String) {
        detail.findViewById<View>(field).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Every picker dialog is searched by the text of its tvPinCode views. first throws if no
        // row matches the given text.
        val recycler = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { recycler.childCount > 0 }
        (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.tvPinCode) }
            .first { it.text == row }.performClick()
    }

    private fun field(activity: Activity, id: Int) = activity.findViewById<EditText>(id)

    @Test
    fun addProductChecksTheFormAndTheListShowsTheStoredProduct() {
        // Validation reports one problem per save, in this order: name, description, pin codes,
        // main image, then extra images. The form is therefore filled step by step in that order.
        val detail = detailScreen()
        field(detail, R.id.edtProductName).setText("")
        saveShows(detail, R.string.error_msg_product_name)
        field(detail, R.id.edtProductName).setText("Palm Jaggery")
        field(detail, R.id.edtDescription).setText("")
        saveShows(detail, R.string.error_msg_product_description)
        field(detail, R.id.edtDescription).setText("Unrefined palm jaggery")
        saveShows(detail, R.string.error_msg_pincodes)

        detail.findViewById<View>(R.id.lytSelectedPinCodes).performClick()
        val pinCodes = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Ticks the second pin code and confirms, which leaves one selected pin code in the list
        // below the field.
        pinCodes.listView.performItemClick(null, 1, 1)
        pinCodes.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(1, detail.findViewById<RecyclerView>(R.id.recyclerViewSelectedPinCodes).adapter!!.itemCount)
        saveShows(detail, R.string.error_msg_product_image)
        pick(detail, detail.findViewById(R.id.btnMainImage), 1)
        saveShows(detail, R.string.error_msg_extra_product_image)
        pick(detail, detail.findViewById(R.id.btnOtherImages), 2)

        // The subcategory picker refuses to open until a category is chosen.
        detail.findViewById<View>(R.id.edtSubCategory).performClick()
        assertEquals(detail.getString(R.string.select_category_first), ShadowToast.getTextOfLatestToast())
        choose(detail, R.id.edtCategory, "Grocery")
        choose(detail, R.id.edtSubCategory, "Pulses & Oils")
        // The chosen tax row's full text is copied into the field.
        choose(detail, R.id.edtTax, "GST - 5%")
        assertEquals("GST - 5%", field(detail, R.id.edtTax).text.toString())
        // Spinner position 1 is the one stored as standard_shipping "1".
        detail.findViewById<Spinner>(R.id.spinnerShippingType).setSelection(1)
        choose(detail, R.id.edtStandardDeliveryPlace, "Powai Store")
        assertEquals("Powai Store", field(detail, R.id.edtStandardDeliveryPlace).text.toString())
        detail.findViewById<View>(R.id.switchIsCancellable).performClick()

        detail.findViewById<View>(R.id.btnAddUpdate).performClick()
        waitUntil { detail.isFinishing }
        // The saved product becomes the first entry of the static product list.
        val stored = ProductListActivity.productArrayList[0]!!
        assertEquals("Palm Jaggery", stored.name)
        // Grocery is stored as category "1", the tax title keeps only "GST", and both picked extra
        // images are kept.
        assertEquals(listOf("1", "Pulses & Oils", "GST", "1", "Powai Store", 2, "received"),
            listOf(stored.category_id, stored.subcategory_name, stored.tax_title, stored.standard_shipping, stored.pickup_location, stored.other_images.size, stored.till_status))
    }

    @Test
    fun editProductSendsTheChangeAndTheRowShowsTheAnswer() {
        // A found product opens in edit mode, with its name filled in and the button showing the
        // update label.
        val detail = detailScreen("Salted Butter")
        assertEquals("Salted Butter", field(detail, R.id.edtProductName).text.toString())
        assertEquals(detail.getString(R.string.update_product), detail.findViewById<TextView>(R.id.btnAddUpdate).text.toString())
        field(detail, R.id.edtProductName).setText("Salted Butter Block")
        detail.findViewById<View>(R.id.btnAddUpdate).performClick()
        // The upload runs off the main thread: the screen waits for the answer with its progress shown.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.lytProgressBar).visibility)
        assertFalse(detail.isFinishing)
        waitUntil { detail.isFinishing }
        val stored = ProductListActivity.productArrayList[0]!!
        // The edited product keeps its two variants, and the answer sets its status, indicator and
        // tax id.
        assertEquals(listOf("Salted Butter Block", 2, "processed", "1", "1"), listOf(stored.name, stored.variants.size, stored.till_status, stored.indicator, stored.tax_id))

        // An untaxed product edited next keeps no tax.
        val water = detailScreen("Mineral Water")
        // Saved unchanged; the stored tax id must remain "0".
        water.findViewById<View>(R.id.btnAddUpdate).performClick()
        waitUntil { water.isFinishing }
        assertEquals("0", ProductListActivity.productArrayList[0]!!.tax_id)

        // A new product after a taxed one at a pickup location starts with neither.
        detailScreen("Dark Chocolate")
        detailScreen()
        assertEquals(listOf("", ""), listOf(ProductDetailActivity.selectedTaxId, ProductDetailActivity.selectedLocation))
    }



    @Test
    fun variantRowsAreCheckedAddedAndDeletedWhenTheStandInAgrees() {
        val detail = detailScreen("Atta")
        val variants = detail.findViewById<RecyclerView>(R.id.recyclerView)
        val first = holder(variants, 0)
        first.findViewById<EditText>(R.id.edtMeasurement).setText("")
        // An empty measurement blocks adding the row and sets the required-field error on it, so
        // the variant count stays at two.
        first.findViewById<View>(R.id.imgAdd).performClick()
        assertEquals(detail.getString(R.string.field_is_required), first.findViewById<EditText>(R.id.edtMeasurement).error)
        assertEquals(2, ProductDetailActivity.product.variants.size)

        first.findViewById<EditText>(R.id.edtMeasurement).setText("2")
        // The row's picked images stay with it when it is added.
        pick(detail, first.findViewById(R.id.btnOtherImages), 2)
        // Lets delayed main-thread work from the pick run, and the row is then fetched again,
        // because rebinding may replace its views.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        holder(variants, 0).findViewById<View>(R.id.imgAdd).performClick()
        // The new variant is inserted at index 0 and carries the measurement "2", both unit ids
        // "1" and the two picked images.
        assertEquals(3, ProductDetailActivity.product.variants.size)
        assertEquals(listOf("2", "1", "1", 2), ProductDetailActivity.product.variants[0].run { listOf(measurement, measurement_unit_id, stock_unit_id, images.size) })
        // Standard shipping shows the rows' weight, which every packet variant then needs.
        detail.findViewById<Spinner>(R.id.spinnerShippingType).setSelection(1)
        waitUntil { holder(variants, 2).findViewById<View>(R.id.edtWeight).isShown }
        // Only the third row gets a price, so the save stops at the missing-weight message.
        holder(variants, 2).findViewById<EditText>(R.id.edtOriginalPrice).setText("50")
        saveShows(detail, R.string.enter_weight_in_variant)

        // Deleting a stored variant asks for confirmation first, and the count drops to two only
        // after the answer arrives.
        holder(variants, 0).findViewById<View>(R.id.imgDelete).performClick()
        confirm()
        waitUntil { ProductDetailActivity.product.variants.size == 2 }
        // The rows move up, and an edit goes only to the variant its row now shows.
        val price = ProductDetailActivity.product.variants[0].price
        holder(variants, 1).findViewById<EditText>(R.id.edtOriginalPrice).setText("60")
        assertEquals(listOf(price, "60"), ProductDetailActivity.product.variants.map { it.price })
        // The new row is not stored, so it goes at once.
        holder(variants, 1).findViewById<View>(R.id.imgDelete).performClick()
        assertEquals(1, ProductDetailActivity.product.variants.size)
    }

    @Test
    fun uploadedImagesGoWhenTheStandInAgreesAndPickedOnesAtOnce() {
        // The "rice" search opens Basmati Rice, which has two uploaded extra images.
        val detail = detailScreen("rice")
        val others = detail.findViewById<RecyclerView>(R.id.recyclerViewOtherImages)
        assertEquals(2, others.adapter!!.itemCount)
        // Deleting an uploaded image needs confirmation, and the row goes only once the answer
        // comes back.
        holder(others, 0).findViewById<View>(R.id.imgProductImageDelete).performClick()
        confirm()
        waitUntil { others.adapter!!.itemCount == 1 }

        val variantImages = holder(detail.findViewById(R.id.recyclerView), 0).findViewById<RecyclerView>(R.id.recyclerViewImageGallery)
        holder(variantImages, 0).findViewById<View>(R.id.imgProductImageDelete).performClick()
        confirm()
        waitUntil { variantImages.adapter!!.itemCount == 0 }

        // Picking adds two local images to the one left, making three; deleting one of these
        // removes it at once, with no dialog.
        pick(detail, detail.findViewById(R.id.btnOtherImages), 2)
        assertEquals(3, others.adapter!!.itemCount)
        holder(others, 1).findViewById<View>(R.id.imgProductImageDelete).performClick()
        assertEquals(2, others.adapter!!.itemCount)
    }

    @Test
    fun aLooseProductSendsOneStockForAllItsVariants() {
        val detail = detailScreen("Toor Dal")
        // The loose-stock field stays hidden until the loose type is chosen.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.lytStock).visibility)
        detail.findViewById<android.widget.RadioButton>(R.id.rdLoose).performClick()
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.lytStock).visibility)
        field(detail, R.id.edtLooseStock).setText("60")
        detail.findViewById<View>(R.id.btnAddUpdate).performClick()
        waitUntil { detail.isFinishing }
        val stored = ProductListActivity.productArrayList[0]!!
        // The single loose stock value is stored on the first variant, and the product type
        // becomes "loose".
        assertEquals(listOf("loose", "60"), listOf(stored.type, stored.variants[0].stock))
    }
}
