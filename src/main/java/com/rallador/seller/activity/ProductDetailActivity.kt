/*
 * Lets a seller create a product or edit an existing one, then sends the whole form to the seller
 * API as one multipart POST. onCreate calls getUnits, and a good units answer calls getPinCodes.
 * The pin-code answer is the point where the form gets filled, either from the product passed in
 * or from a new one-variant product, and where every listener is wired. The companion fields hold
 * the choices made in the form and in the picker dialogs until addOrUpdateProduct reads them.
 * These are the product, its type, its shipping type, its category and sub-category ids, its tax
 * and its pickup location. openDialog shows a searchable picker for categories, sub-categories,
 * taxes or pickup locations, and its inner adapters write the tapped row back into the form.
 */
package com.rallador.seller.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson
import com.rallador.seller.R
import com.rallador.seller.adapter.PinCodeAdapter
import com.rallador.seller.adapter.ProductImagesAdapter
import com.rallador.seller.adapter.ProductItemAdapter
import com.rallador.seller.adapter.SpinnerAdapter
import com.rallador.seller.com.coursion.freakycoder.mediapicker.galleries.Gallery
import com.rallador.seller.helper.ApiConfig
import com.rallador.seller.helper.OnIntentReceived
import com.rallador.seller.helper.Session
import com.rallador.seller.helper.VolleyCallback
import com.rallador.seller.model.Category
import com.rallador.seller.model.PinCode
import com.rallador.seller.model.PriceVariation
import com.rallador.seller.model.Product
import com.rallador.seller.model.SubCategory
import com.rallador.seller.model.Tax
import com.rallador.seller.model.Unit

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_product_detail.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Views come from the synthetic layout import, so they exist only after setContentView in
 * onCreate. Every method here that touches a view must run after that call.
 */
class ProductDetailActivity : AppCompatActivity() {

    /**
     * activity is this screen and is set first in onCreate. Callbacks and adapters use it as their
     * Context.
     */
    lateinit var activity: Activity
    lateinit var session: Session

    /**
     * Paging state shared by the tax, category and sub-category dialogs. offset is the first row
     * of the last page asked for, total is the row count the server reports, and isLoadMore is
     * true while a page request is pending. openDialog resets offset and isLoadMore, so each
     * dialog starts again at its first page.
     */
    var offset: Int = 0
    var total: Int = 0
    var isLoadMore: Boolean = false
    /**
     * from is "product" when an existing product is being edited. Any other value, including
     * "null" when the extra is absent, means a new product.
     */
    var from: String = ""
    /**
     * Row of the product list screen that the answer replaces, or where a new product is inserted.
     * It is set only in edit mode, so a new product keeps 0.
     */
    var position: Int = 0
    /**
     * Unit id picked in the loose-stock spinner. It is sent as stock_unit_id only when productType
     * is "loose".
     */
    var looseStockId: String = ""
    /**
     * Receives variant image picks (request code 3). getPinCodes points it at the
     * ProductItemAdapter that is showing the variants.
     */
    lateinit var mIntentListener: OnIntentReceived

    /**
     * Path of the picked main image, or empty. Only a non-blank value that does not match a web
     * URL is uploaded as the image part.
     */
    private var mainImage: String = ""

    /**
     * Request codes passed to the gallery picker and matched again in onActivityResult.
     */
    private val mainImageSelection = 1
    private val otherImageSelection = 2
    private val variantImageSelection = 3

    /**
     * arrayListUnit is filled by getUnits. arrayListPinCode holds every pin code the server
     * returns, and arrayListSelectedPinCode holds the chosen subset. pinCodesIds holds the ids of
     * the chosen pin codes, and the pin-code dialog updates it together with the selected list.
     */
    lateinit var arrayListUnit: ArrayList<Unit>
    lateinit var arrayListTax: ArrayList<Tax>
    lateinit var arrayListPinCode: ArrayList<PinCode>
    lateinit var arrayListSelectedPinCode: ArrayList<PinCode>
    lateinit var pinCodesIds: ArrayList<String>
    lateinit var productItemAdapter: ProductItemAdapter
    lateinit var pinCodeAdapter: PinCodeAdapter
    lateinit var taxAdapter: TaxAdapter
    /**
     * Three till statuses, whose order matches the rows of spinnerTillStatus. The upload sends the
     * entry at the spinner's position.
     */
    lateinit var orderStatuses: Array<String?>

    //category
    lateinit var categoryArrayList: ArrayList<Category>
    /**
     * Rows of the open category or sub-category dialog. Each first-page fetch replaces the list,
     * and later pages append to it.
     */
    lateinit var subCategoryArrayList: ArrayList<SubCategory>
    lateinit var categoryAdapter: CategoryAdapter
    lateinit var subCategoryAdapter: SubCategoryAdapter

    // other Images
    private lateinit var otherImage: ArrayList<String>
    /**
     * After getPinCodes, otherImage refers to the product's own other_images list, so the images
     * adapter and onActivityResult both work on that one list.
     */
    lateinit var productImagesAdapter: ProductImagesAdapter

    /**
     * These values live in the companion object and outlive any single screen. getPinCodes
     * overwrites productType, shippingType, categoryId and subCategoryId for each product, and
     * selectedTaxId starts from its tax_id. onCreate empties selectedTaxId and selectedLocation,
     * which then change only when the product has them, or when a dialog row is picked.
     */
    companion object {
        /**
         * Set only in getPinCodes. Validation, showLooseData, showPacketData and the upload all
         * read it, so none of them may run before that answer has arrived.
         */
        lateinit var product: Product

        /**
         * productType is "packet" or "loose", and shippingType is "local" or "standard". The radio
         * group and the shipping spinner set them, and the validators read them.
         */
        var productType: String = "packet"
        var shippingType: String = "local"
        /**
         * A categoryId of "0" or "" means no category is chosen, and the sub-category field
         * refuses to open its dialog in that state.
         */
        var categoryId: String? = "0"
        var subCategoryId: String? = "0"
        var selectedLocation: String? = ""
        var selectedTaxId: String? = ""
        /**
         * Falls back to application/octet-stream when the path has no extension. Otherwise it asks
         * Android's MIME map, so a file "photo.jpg" gets image/jpeg.
         */
        fun getMimeType(file: File): MediaType? {
            var type = MediaType.parse("application/octet-stream")
            val extension = MimeTypeMap.getFileExtensionFromUrl(file.path)
            if (extension != "" && extension != null) {
                type =
                    MediaType.parse(
                        MimeTypeMap
                            .getSingleton()
                            .getMimeTypeFromExtension(extension)
                            .toString()
                    )
            }
            return type
        }
    }

    /**
     * Builds empty lists before any request goes out, because the callbacks add to them. getUnits
     * then starts the chain that fills the form. Any exception here only prints and hides the
     * progress overlay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_product_detail)

            activity = this@ProductDetailActivity
            session = Session(activity)

            // The !! below requires the layout's toolbar, which is installed here as the action
            // bar.
            setSupportActionBar(findViewById(R.id.toolbar))
            val actionBar = supportActionBar
            actionBar?.title = getString(R.string.product_detail)
            actionBar!!.setDisplayHomeAsUpEnabled(true)

            // The overlay stays up until getPinCodes finishes, or until a step fails.
            showProgress()
            arrayListUnit = ArrayList()
            arrayListTax = ArrayList()
            arrayListPinCode = ArrayList()
            arrayListSelectedPinCode = ArrayList()
            pinCodesIds = ArrayList()
            // A new product starts with no tax or pickup location from an earlier screen.
            selectedTaxId = ""
            selectedLocation = ""

            orderStatuses = arrayOfNulls(3)
            categoryArrayList = ArrayList()
            subCategoryArrayList = ArrayList()
            otherImage = ArrayList()

            btnEditDoneDescription.text = getString(R.string.edit)
            // The variant list sits inside a scroll view, so its own nested scrolling is turned
            // off and the page scrolls as one. Pin-code chips and other images scroll sideways.
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.isNestedScrollingEnabled = false
            recyclerViewSelectedPinCodes.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            recyclerViewOtherImages.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

            // getStringExtra gives null when the extra is missing, and toString turns that into
            // the text "null". That value is not "product", so the screen treats it as a new
            // product.
            from = intent.getStringExtra("from").toString()

            // Units must load first, because getPinCodes uses them for the loose-unit spinner and
            // for the units of a new product's first variant.
            getUnits()

        } catch (e: Exception) {
            e.printStackTrace()
            hideProgress()
        }
    }

    /**
     * Shows the full-screen progress layout. The printed markers only appear in the log.
     */
    private fun showProgress() {
        println(">>>>>>>>>>>>>>> SHOW")
        lytProgressBar.visibility = View.VISIBLE
    }

    /**
     * Public because the same overlay is hidden from network callbacks and error paths across the
     * screen.
     */
    fun hideProgress() {
        println(">>>>>>>>>>>>>>> HIDE")
        lytProgressBar.visibility = View.GONE
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun verifiedAddProducts() {
        showProgress()

        val productName = edtProductName.text.toString().trim()
        val productDescription = edtDescription.text.toString().trim()

        if (productName.isEmpty()) {
            hideProgress()
            Toast.makeText(activity, activity.getString(R.string.error_msg_product_name), Toast.LENGTH_SHORT).show()
        } else if (productDescription.isEmpty()) {
            hideProgress()
            Toast.makeText(activity, activity.getString(R.string.error_msg_product_description), Toast.LENGTH_SHORT).show()
        } else if (productType == "loose" && edtLooseStock.text.isEmpty()) {
            hideProgress()
            Toast.makeText(activity, activity.getString(R.string.error_msg_stock), Toast.LENGTH_SHORT).show()
        } else if (spinnerDeliveryPlaces.selectedItemPosition != 2 && (arrayListSelectedPinCode.isEmpty()) && shippingType == "local") {
            hideProgress()
            Toast.makeText(activity, activity.getString(R.string.error_msg_pincodes), Toast.LENGTH_SHORT).show()
        } else if (variantsValidation() == "validate") {
            // Editing skips both image checks and goes straight to the upload.
            if (from == "product") {
                addOrUpdateProduct()
            } else if (mainImage.isEmpty()) {
                hideProgress()
                Toast.makeText(activity, getString(R.string.error_msg_product_image), Toast.LENGTH_SHORT).show()
            } else if (otherImage.isEmpty()) {
                hideProgress()
                Toast.makeText(activity, getString(R.string.error_msg_extra_product_image), Toast.LENGTH_SHORT).show()
            } else {
                addOrUpdateProduct()
            }
        } else {
            hideProgress()
            Toast.makeText(activity, variantsValidation(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns "validate" when every variant passes. Otherwise it returns the message for the first
     * problem in the first failing variant. Stock is checked only for packet products, and weight
     * only for packet products with standard shipping (shipping spinner position 1).
     */
    private fun variantsValidation(): String {
        for (i in 0 until product.variants.size) {
            val priceVariationsModel: PriceVariation = product.variants[i]
            // The checks run in field order, so a variant missing both its measurement and its
            // price reports the measurement first.
            if (priceVariationsModel.measurement.isEmpty()) {
                return activity.getString(R.string.enter_measurement_in_variant)

            } else if (priceVariationsModel.price.isEmpty()) {
                return activity.getString(R.string.enter_original_price_in_variant)

            } else if (priceVariationsModel.discounted_price.isEmpty()) {
                return activity.getString(R.string.enter_discounted_in_variant)

            } else if (priceVariationsModel.stock.isEmpty() && productType == "packet") {
                return activity.getString(R.string.enter_stock_in_variant)

            } else if (priceVariationsModel.weight.isEmpty() && spinnerShippingType.selectedItemPosition == 1 && productType == "packet") {
                return activity.getString(R.string.enter_weight_in_variant)

            }
        }
        return "validate"
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && data != null) {
            val result = data.getStringArrayListExtra("result")!!
            if (requestCode == mainImageSelection) {

                // The loop leaves the last path in mainImage. With maxSelection 1 that is the only
                // path.
                for (i in result) {
                    mainImage = i
                }

                Glide.with(activity)
                    .load(mainImage)
                    .centerInside()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(imgMainImage)

            } else if (requestCode == otherImageSelection) {

                // Other images are appended to otherImage, so repeated picks add up rather than
                // replace.
                try {
                    for (i in result) {
                        otherImage.add(i)
                    }
                    // Both adapters are lateinit and are set in getPinCodes. A pick that arrives
                    // before then throws here, and the catch prints it.
                    productImagesAdapter.notifyDataSetChanged()
                    productItemAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (requestCode == variantImageSelection) {
                mIntentListener.onIntent(data)
            }
        }
    }

    /**
     * Asks the server for the unit list and stores each id and name as a Unit in arrayListUnit.
     * Only a good answer without the error flag goes on to getPinCodes. A JSON failure hides the
     * overlay.
     */
    private fun getUnits() {
        val params: MutableMap<String, String> = HashMap()
        params["get_units"] = "1"

        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            // The data array is looked up again on every read, and each entry must
                            // have both "id" and "name" or the JSONException branch runs.
                            for (i in 0 until jsonObject.getJSONArray("data").length()) {
                                val id = jsonObject.getJSONArray("data").getJSONObject(i).getString("id")
                                val name = jsonObject.getJSONArray("data").getJSONObject(i).getString("name")
                                val unit = Unit(id, name)

                                arrayListUnit.add(unit)
                            }
                            getPinCodes()
                        }
                    } catch (e: JSONException) {
                        hideProgress()
                        e.printStackTrace()
                    }
                }
            }
        }, activity, "https://shop.example/seller/api/api-v1.php", params, false)
    }

    /**
     * Second step after getUnits. It loads every pin code and then sets up the whole form for the
     * current product, because this is the first point where both units and pin codes are known.
     * Listeners are attached here, so the form's buttons do nothing until this answer arrives.
     */
    fun getPinCodes() {
        if (pinCodesIds.isNullOrEmpty()) {
            pinCodesIds = ArrayList()
        }

        // Both lists are replaced rather than cleared, so an adapter built earlier keeps its old
        // list.
        arrayListPinCode = ArrayList()
        arrayListSelectedPinCode = ArrayList()

        val params: MutableMap<String, String> = HashMap()
        params["get_pincodes"] = "1"

        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            for (i in 0 until jsonObject.getJSONArray("data").length()) {
                                val pinCode: PinCode = Gson().fromJson(
                                    jsonObject.getJSONArray("data").getJSONObject(i).toString(),
                                    PinCode::class.java
                                )
                                // Each pin code is parsed with Gson into a PinCode.
                                // arrayListPinCode[i] below is that same entry, because the list
                                // was reset above.
                                arrayListPinCode.add(pinCode)

                                // On the first load pinCodesIds is empty, so this marks nothing.
                                // The product's pin codes are added further down.
                                if (pinCodesIds.size > 0) {
                                    for (i1 in 0 until pinCodesIds.size) {
                                        if (arrayListPinCode[i].id == pinCodesIds[i1]) {
                                            arrayListSelectedPinCode.add(pinCode)
                                            break
                                        }
                                    }
                                }
                            }

                            //unit
                            val unitString = arrayOfNulls<String>(arrayListUnit.size)
                            val unitId = arrayOfNulls<String>(arrayListUnit.size)
                            for (i in arrayListUnit.indices) {
                                val unitModel = arrayListUnit[i]
                                unitString[i] = unitModel.name
                                unitId[i] = unitModel.id
                            }

                            val unitAdapter = SpinnerAdapter(activity, unitString)
                            spinnerLooseMeasurement.adapter = unitAdapter
                            // Keeps looseStockId in step with the spinner. The setSelection(0)
                            // call makes the first unit the starting choice.
                            spinnerLooseMeasurement.onItemSelectedListener =
                                object : AdapterView.OnItemSelectedListener {
                                    override fun onItemSelected(
                                        parent: AdapterView<*>?,
                                        view: View?,
                                        position: Int,
                                        id: Long
                                    ) {
                                        looseStockId = unitId[position].toString()
                                    }

                                    override fun onNothingSelected(parent: AdapterView<*>?) {
                                    }
                                }
                            spinnerLooseMeasurement.setSelection(0)

                            if (from == "product") {
                                // Edit mode: the list screen passes the product as a Serializable
                                // "model" and its row as "position". Both extras must be present,
                                // and position must read as an integer.
                                product = (intent.getSerializableExtra("model") as Product?)!!
                                position = intent.getSerializableExtra("position").toString().toInt()

                                Glide.with(activity)
                                    .load(product.image)
                                    .centerInside()
                                    .placeholder(R.drawable.placeholder)
                                    .error(R.drawable.placeholder)
                                    .into(imgMainImage)
                                // The same button saves both cases. Only its label tells add from
                                // update.
                                btnAddUpdate.text = activity.getString(R.string.update_product)
                            } else {
                                // A new product starts with one packet variant whose measurement
                                // and stock units are arrayListUnit[0]. That list must therefore
                                // hold at least one unit here.
                                val p = PriceVariation()
                                p.id = ""
                                p.type = "packet"
                                p.measurement = "1"
                                p.measurement_unit_id = arrayListUnit[0].id
                                p.price = "100"
                                p.hsn_code = "123123"
                                p.discounted_price = "90"
                                p.serve_for = "Available"
                                p.stock = "1000"
                                p.stock_unit_id = arrayListUnit[0].id
                                p.measurement_unit_name = arrayListUnit[0].name
                                p.weight = "10"
                                p.height = "01"
                                p.length = "01"
                                p.breadth = "01"
                                p.images = ArrayList()

                                // The new product carries id "0" and the session's seller id. Its
                                // text fields give the form the starting values that the setText
                                // calls below copy into the views.
                                val newProduct = Product()
                                newProduct.id = "0"
                                newProduct.seller_id = session.getData("id").toString()
                                newProduct.name = "123"
                                newProduct.tax_id = ""
                                newProduct.category_id = ""
                                newProduct.subcategory_id = ""
                                newProduct.category_name = ""
                                newProduct.subcategory_name = ""
                                newProduct.indicator = ""
                                newProduct.manufacturer = "123"
                                newProduct.made_in = "123"
                                newProduct.return_status = ""
                                newProduct.cancelable_status = ""
                                newProduct.till_status = ""
                                newProduct.image = ""
                                newProduct.description = "123123132"
                                newProduct.status = ""
                                newProduct.delivery_places = ""
                                newProduct.pincodes = ""
                                newProduct.is_approved = ""
                                newProduct.return_days = ""
                                newProduct.price = "12"
                                newProduct.tax_title = ""
                                newProduct.tax_percentage = ""
                                newProduct.type = "packet"
                                newProduct.standard_shipping = "0"
                                newProduct.pickup_location = ""
                                newProduct.meta_keywords = "123123"
                                newProduct.meta_description = "123123"
                                newProduct.tags_id = "123123"
                                newProduct.fssai_lic_no = "123123"
                                newProduct.variants = ArrayList()
                                newProduct.variants.add(p)
                                newProduct.other_images = ArrayList()

                                product = newProduct

                                btnAddUpdate.text = activity.getString(R.string.add_product)
                            }

                            // otherImage now points at product.other_images itself, so later picks
                            // land in the product's list.
                            otherImage = product.other_images
                            productImagesAdapter =
                                ProductImagesAdapter(activity, otherImage, from, product.id)
                            recyclerViewOtherImages.adapter = productImagesAdapter

                            //Delivery Places
                            when (product.delivery_places) {
                                "0" -> {
                                    // delivery_places "0", "1" and "2" select the matching spinner
                                    // row. Any other value leaves the spinner where it was.
                                    spinnerDeliveryPlaces.setSelection(0)
                                }
                                "1" -> {
                                    spinnerDeliveryPlaces.setSelection(1)
                                }
                                "2" -> {
                                    spinnerDeliveryPlaces.setSelection(2)
                                }
                            }

                            recyclerView.isNestedScrollingEnabled = false
                            nestedScrollView.isNestedScrollingEnabled = false
                            // The adapter gets product.variants itself, which is the same list
                            // that validation and the upload read.
                            productItemAdapter = ProductItemAdapter(
                                activity,
                                product.variants,
                                arrayListUnit,
                                from
                            )
                            recyclerView.adapter = productItemAdapter
                            // Variant image picks from onActivityResult go to this adapter.
                            mIntentListener = productItemAdapter

                            // The radio listener is attached only after this first call. The
                            // initial showLooseData or showPacketData, and its check() call,
                            // therefore do not pass through the listener.
                            if (product.type == "loose") {
                                showLooseData()
                            } else {
                                showPacketData()
                            }

                            radioGroupType.setOnCheckedChangeListener { radioGroup, _ ->
                                if (radioGroup.checkedRadioButtonId == R.id.rdPacket) {
                                    showPacketData()
                                } else if (radioGroup.checkedRadioButtonId == R.id.rdLoose) {
                                    showLooseData()
                                }
                            }

                            //tax
                            selectedTaxId = product.tax_id
                            // selectedTaxId now holds the product's tax id, which the upload sends
                            // only when it is not empty. The field shows "title - percentage%",
                            // the same text the tax dialog writes.
                            if (product.tax_title.isNotEmpty()) {
                                edtTax.setText(product.tax_title + " - " + product.tax_percentage + "%")
                            }

                            // Text fields are filled from the product. For a new product they get
                            // the preset values assigned above.
                            edtProductName.setText(product.name)
                            edtManufacturer.setText(product.manufacturer)
                            edtMadeIn.setText(product.made_in)
                            edtReturnDays.setText(product.return_days)

                            // Return Status
                            if (product.return_status == "1") {
                                // Only the value "1" turns the switch and the return-days row on.
                                // Any other value leaves them untouched.
                                switchIsReturnable.isChecked = true
                                lytReturnDays.visibility = View.VISIBLE
                                edtReturnDays.setText(product.return_days)
                            }

                            // Cancelable Status
                            if (product.cancelable_status == "1") {
                                switchIsCancellable.isChecked = true
                                lytTillStatus.visibility = View.VISIBLE
                            }

                            //pinCodes
                            if (product.delivery_places != "2") {
                                // The ids are comma-separated, so "3,7" gives ["3", "7"]. They go
                                // into pinCodesIds, and every loaded pin code with one of those
                                // ids joins the selected list.
                                val ids = product.pincodes.split(",")
                                pinCodesIds.addAll(ids)
                                arrayListSelectedPinCode.addAll(arrayListPinCode.filter { it.id in ids })
                            }

                            // The product's tags_id field fills the meta-tags box, which the
                            // upload sends as meta_tags.
                            edtMetaTags.setText(product.tags_id)
                            edtMetaDescription.setText(product.meta_description)
                            edtMetaKeyWords.setText(product.meta_keywords)
                            edtFssaiLicNo.setText(product.fssai_lic_no)

                            // The description is HTML. It is rendered in the web view and kept raw
                            // in the edit field, which is what the upload sends.
                            webView.loadData(product.description, "text/html; charset=utf-8", "utf-8")
                            edtDescription.setText(product.description)

                            // The chip area is transparent when delivery place "2" needs no pin
                            // codes and gray otherwise, the same rule the delivery spinner
                            // listener applies.
                            if (product.delivery_places == "2") {
                                recyclerViewSelectedPinCodes.setBackgroundColor(
                                    ContextCompat.getColor(
                                        activity,
                                        R.color.transparent
                                    )
                                )
                            } else {
                                recyclerViewSelectedPinCodes.setBackgroundColor(
                                    ContextCompat.getColor(
                                        activity,
                                        R.color.gray
                                    )
                                )
                            }

                            // Shipping Type
                            if (product.standard_shipping == "1") {
                                // Standard shipping swaps the pin-code area for the pickup
                                // location. It also restores selectedLocation, which the upload
                                // sends as pickup_location.
                                shippingType = "standard"
                                lytLocalDeliveryPlaces.visibility = View.GONE
                                lytStandardDeliveryPlace.visibility = View.VISIBLE

                                spinnerShippingType.setSelection(1)
                                edtStandardDeliveryPlace.setText(product.pickup_location)
                                selectedLocation = product.pickup_location
                            } else {
                                // Local shipping keeps the pickup row hidden, and selectedLocation
                                // stays as onCreate left it.
                                shippingType = "local"
                                lytStandardDeliveryPlace.visibility = View.GONE
                                lytLocalDeliveryPlaces.visibility = View.VISIBLE

                                spinnerShippingType.setSelection(0)
                            }

                            // measurement
                            spinnerLooseMeasurement.setSelection(
                                unitId.indexOf(
                                    product.variants[0].stock_unit_id
                                )
                            )

                            // The category and sub-category ids live in the companion fields. The
                            // dialogs overwrite them, and the upload sends them as category_id and
                            // subcategory_id.
                            edtCategory.setText(product.category_name)
                            categoryId = product.category_id

                            edtSubCategory.setText(product.subcategory_name)
                            subCategoryId = product.subcategory_id

                            // In edit mode the chips show the product's pin codes at once. A new
                            // product gets its chip adapter when the pin-code dialog first opens.
                            if (from == "product" && product.delivery_places != "all") {
                                pinCodeAdapter = PinCodeAdapter(activity, arrayListSelectedPinCode)
                                recyclerViewSelectedPinCodes.adapter = pinCodeAdapter
                            }

                            // Return Status
                            switchIsReturnable.setOnClickListener {
                                // Edit mode flips product.return_status between "1" and "0". A new
                                // product tracks the state in the switch's tag instead. In both
                                // cases the upload reads only switch.isChecked.
                                if (from == "product") {
                                    if (product.return_status == "1") {
                                        product.return_status = "0"
                                        lytReturnDays.visibility = View.GONE
                                    } else if (product.return_status == "0") {
                                        product.return_status = "1"
                                        lytReturnDays.visibility = View.VISIBLE
                                        edtReturnDays.setText(product.return_days)
                                    }
                                } else {
                                    if (switchIsReturnable.tag == "on") {
                                        lytReturnDays.visibility = View.GONE
                                        switchIsReturnable.isChecked = false
                                        switchIsReturnable.tag = "off"
                                    } else {
                                        lytReturnDays.visibility = View.VISIBLE
                                        switchIsReturnable.isChecked = true
                                        switchIsReturnable.tag = "on"
                                    }
                                }
                            }

                            // Cancelable Status
                            switchIsCancellable.setOnClickListener {
                                // Cancellation follows the same scheme as returns. lytTillStatus
                                // is visible only while cancellation is on, and the upload sends
                                // till_status only in that state.
                                if (from == "product") {
                                    if (product.cancelable_status == "1") {
                                        product.cancelable_status = "0"
                                        lytTillStatus.visibility = View.GONE
                                    } else if (product.cancelable_status == "0") {
                                        product.cancelable_status = "1"
                                        lytTillStatus.visibility = View.VISIBLE
                                    }
                                } else {
                                    if (switchIsCancellable.tag == "on") {
                                        lytTillStatus.visibility = View.GONE
                                        switchIsCancellable.isChecked = false
                                        switchIsCancellable.tag = "off"
                                    } else {
                                        lytTillStatus.visibility = View.VISIBLE
                                        switchIsCancellable.isChecked = true
                                        switchIsCancellable.tag = "on"
                                    }
                                }
                            }

                            //For Description
                            btnEditDoneDescription.setOnClickListener {
                                // The tag toggles between "edit" and "done". Edit shows the raw
                                // HTML field. Done hides it and re-renders the web view from the
                                // field's current text.
                                if (btnEditDoneDescription.tag == "edit") {
                                    btnEditDoneDescription.tag = "done"
                                    btnEditDoneDescription.text = getString(R.string.done)
                                    webView.visibility = View.GONE
                                    edtDescription.visibility = View.VISIBLE
                                } else {
                                    btnEditDoneDescription.tag = "edit"
                                    btnEditDoneDescription.text = getString(R.string.edit)
                                    edtDescription.visibility = View.GONE
                                    webView.loadData(
                                        edtDescription.text.toString(),
                                        "text/html; charset=utf-8",
                                        "utf-8"
                                    )
                                    webView.visibility = View.VISIBLE
                                }
                            }

                            //pick product main image
                            btnMainImage.setOnClickListener {
                                // Opens the gallery for at most one file. The chosen path comes
                                // back through onActivityResult under mainImageSelection.
                                val intent = Intent(activity, Gallery::class.java)
                                intent.putExtra("title", activity.getString(R.string.select_media))
                                intent.putExtra("mode", 2)
                                intent.putExtra("maxSelection", 1) //Max Selectable files
                                intent.putExtra("tabBarHidden", true)
                                startActivityForResult(intent, mainImageSelection)
                            }

                            //pick multiple images
                            btnOtherImages.setOnClickListener {
                                // Allows up to 10 files per pick. Each pick is appended to
                                // otherImage, so the total can pass 10.
                                val intent = Intent(activity, Gallery::class.java)
                                intent.putExtra("title", activity.getString(R.string.select_media))
                                intent.putExtra("mode", 2)
                                intent.putExtra("maxSelection", 10) //Max Selectable files
                                intent.putExtra("tabBarHidden", true)
                                startActivityForResult(intent, otherImageSelection)
                            }

                            // Only recolours the chip area. The selected position itself is read
                            // again by the validator, the pin-code dialog and the upload.
                            spinnerDeliveryPlaces.onItemSelectedListener =
                                object : AdapterView.OnItemSelectedListener {
                                    override fun onItemSelected(
                                        parent: AdapterView<*>?,
                                        view: View?,
                                        position: Int,
                                        id: Long
                                    ) {
                                        // Position 2 is the choice for which the validator, the
                                        // pin-code dialog and the upload all skip pin codes.
                                        if (position == 2) {
                                            recyclerViewSelectedPinCodes.setBackgroundColor(
                                                ContextCompat.getColor(activity, R.color.transparent)
                                            )
                                        } else {
                                            recyclerViewSelectedPinCodes.setBackgroundColor(
                                                ContextCompat.getColor(activity, R.color.gray)
                                            )
                                        }
                                    }

                                    override fun onNothingSelected(parent: AdapterView<*>?) {
                                    }
                                }

                            //add or update product
                            btnAddUpdate.setOnClickListener {
                                verifiedAddProducts()
                            }

                            // Category, tax and pickup-location fields each open the same dialog
                            // layout, and the string tells openDialog which list to load.
                            edtCategory.setOnClickListener {
                                openDialog(activity, "category")
                            }

                            edtTax.setOnClickListener {
                                openDialog(activity, "tax")
                            }

                            edtStandardDeliveryPlace.setOnClickListener {
                                openDialog(activity, "pickupLocations")
                            }

                            edtSubCategory.setOnClickListener {
                                // The sub-category list is fetched for categoryId, so a category
                                // must be chosen first. Picking a category also enables this
                                // field.
                                if (categoryId != "0" && categoryId != "" && edtSubCategory.isEnabled) {
                                    openDialog(activity, "subCategory")
                                } else {
                                    edtSubCategory.requestFocus()
                                    Toast.makeText(
                                        activity,
                                        activity.getString(R.string.select_category_first),
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            }

                            // The order must match the rows of spinnerTillStatus, because the
                            // upload sends orderStatuses at the spinner's position.
                            orderStatuses[0] = "received"
                            orderStatuses[1] = "processed"
                            orderStatuses[2] = "shipped"
                            // A product with no till status keeps the first row.
                            spinnerTillStatus.setSelection(maxOf(0, orderStatuses.indexOf(product.till_status)))
                            // indicator is a numeric string, so "2" selects row 2, and an empty or
                            // non-numeric value falls back to row 0. The upload sends the row
                            // position back as indicator.
                            spinnerProductType.setSelection(product.indicator.toIntOrNull() ?: 0)

                            spinnerShippingType.onItemSelectedListener =
                                object : AdapterView.OnItemSelectedListener {
                                    override fun onItemSelected(
                                        parent: AdapterView<*>?,
                                        view: View?,
                                        position: Int,
                                        id: Long
                                    ) {
                                        // Sets the shared shippingType that verifiedAddProducts
                                        // reads. The upload works out its own value from the
                                        // spinner text instead.
                                        if (position == 0) {
                                            shippingType = "local"
                                            lytStandardDeliveryPlace.visibility = View.GONE
                                            lytLocalDeliveryPlaces.visibility = View.VISIBLE
                                        } else {
                                            shippingType = "standard"
                                            lytLocalDeliveryPlaces.visibility = View.GONE
                                            lytStandardDeliveryPlace.visibility = View.VISIBLE
                                        }
                                        // The variant rows show weight and size only for standard shipping.
                                        productItemAdapter.notifyDataSetChanged()
                                    }

                                    override fun onNothingSelected(parent: AdapterView<*>?) {
                                    }
                                }
                        }

                        // These lines run after the block above, also when the pin-code answer
                        // carries the error flag. They rebuild the variant adapter over
                        // product.variants and point mIntentListener at the new one.
                        recyclerView.isNestedScrollingEnabled = false
                        nestedScrollView.isNestedScrollingEnabled = false
                        productItemAdapter =
                            ProductItemAdapter(activity, product.variants, arrayListUnit, from)
                        recyclerView.adapter = productItemAdapter
                        mIntentListener = productItemAdapter

                        //select pinCodes
                        lytSelectedPinCodes.setOnClickListener {
                            // The dialog opens only while pin codes apply, that is, while the
                            // delivery place is not at position 2.
                            if (spinnerDeliveryPlaces.selectedItemPosition != 2) {
                                val pinCodeItems =
                                    arrayOfNulls<CharSequence>(arrayListPinCode.size)
                                for (i in arrayListPinCode.indices) {
                                    pinCodeItems[i] = arrayListPinCode[i].pincode
                                }
                                // A pin code starts ticked when its id is in pinCodesIds, so ids
                                // ["7"] tick only the row whose id is "7".
                                val checkedItems =
                                    BooleanArray(arrayListPinCode.size)
                                try {
                                    for (i in arrayListPinCode.indices) {
                                        for (i2 in pinCodesIds.indices) {
                                            if (arrayListPinCode[i].id == pinCodesIds[i2]) {
                                                checkedItems[i] = true
                                                break
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                }

                                val builder = AlertDialog.Builder(activity)
                                builder.setTitle(activity.getString(R.string.selected_pincodes))
                                // Each tick or untick updates pinCodesIds and
                                // arrayListSelectedPinCode together. This keeps the ticks, the
                                // chips and the uploaded pincodes in step.
                                builder.setMultiChoiceItems(
                                    pinCodeItems,
                                    checkedItems
                                ) { _, which, isChecked ->
                                    if (isChecked) {
                                        pinCodesIds.add(arrayListPinCode[which].id)
                                        arrayListSelectedPinCode.add(arrayListPinCode[which])
                                    } else {
                                        pinCodesIds.remove(arrayListPinCode[which].id)
                                        arrayListSelectedPinCode.remove(arrayListPinCode[which])
                                    }
                                }
                                builder.setCancelable(true)
                                // OK only redraws the chips, because the lists were already
                                // changed as the boxes were ticked. Cancelling keeps those changes
                                // too.
                                builder.setPositiveButton(R.string.ok) { dialog, _ ->
                                    pinCodeAdapter.notifyDataSetChanged()
                                    dialog.dismiss()
                                }

                                // A fresh chip adapter over the selected list is attached each
                                // time the dialog opens, so pinCodeAdapter exists before OK can be
                                // pressed.
                                pinCodeAdapter = PinCodeAdapter(activity, arrayListSelectedPinCode)
                                recyclerViewSelectedPinCodes.adapter = pinCodeAdapter

                                val mAlertDialog = builder.create()
                                mAlertDialog.show()
                            }
                        }

                        // Attached again over otherImage, the list that later picks append to.
                        productImagesAdapter =
                            ProductImagesAdapter(activity, otherImage, from, product.id)
                        recyclerViewOtherImages.adapter = productImagesAdapter

                        // Ends the overlay started in onCreate. The catch below hides it when the
                        // JSON cannot be read.
                        hideProgress()
                    } catch (e: JSONException) {
                        hideProgress()
                        e.printStackTrace()
                    }
                }
            }
        }, activity, "https://shop.example/seller/api/api-v1.php", params, false)
    }

    /**
     * Switches the form to one shared stock. productType becomes "loose", the stock and status
     * rows appear, the variant rows redraw, and the loose stock field takes variant 0's stock. It
     * reads productItemAdapter and product, so it may run only after getPinCodes has set them.
     */
    fun showLooseData() {
        productType = "loose"
        lytStock.weightSum = 2f
        lytStock.visibility = View.VISIBLE
        lytStatus.visibility = View.VISIBLE

        // The variant rows are redrawn because they change with the product type.
        productItemAdapter.notifyDataSetChanged()

        edtLooseStock.setText(product.variants[0].stock)
        radioGroupType.check(R.id.rdLoose)
    }

    /**
     * Packet mode hides the shared stock row, so each variant keeps its own stock. Validation and
     * the upload then take stock per variant.
     */
    fun showPacketData() {
        productType = "packet"

        lytStock.weightSum = 1f
        lytStock.visibility = View.GONE
        lytStatus.visibility = View.GONE

        productItemAdapter.notifyDataSetChanged()
        radioGroupType.check(R.id.rdPacket)
    }

    /**
     * The toolbar's up arrow acts like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Builds one multipart POST from the form and product.variants. Per-variant values go as
     * comma-joined lists in variant order, and new local images go as file parts. The same request
     * serves both add and update, told apart by add_products or update_products and the ids.
     */
    private fun addOrUpdateProduct() {
        try {
            showProgress()

            // A new client is built for every save, and each upload uses its own.
            val okHttpClient = OkHttpClient.Builder().build()
            val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)

            //variants
            val id = ArrayList<String>()
            val measurement = ArrayList<String>()
            val measurementUnitId = ArrayList<String>()
            val price = ArrayList<String>()
            val hsnCode = ArrayList<String>()
            val discountedPrice = ArrayList<String>()
            val serveFor = ArrayList<String>()
            val stock = ArrayList<String>()
            val stockUnitId = ArrayList<String>()
            val pinCodeId = ArrayList<String>()
            val weight = ArrayList<String>()
            val length = ArrayList<String>()
            val breadth = ArrayList<String>()
            val height = ArrayList<String>()

            // variation images
            for (i in 0 until product.variants.size) {
                // Variant i's new images go as images[i][] parts, so two local photos on the
                // second variant become two images[1][] parts. Entries that match a web URL are
                // not sent.
                val p = product.variants[i]
                if (p.images.isNotEmpty()) {
                    for (image in p.images) {
                        if (!Patterns.WEB_URL.matcher(image).matches()) {
                            val file = File(image)
                            requestBody.addFormDataPart(
                                "images[" + i + "][]",
                                file.name,
                                RequestBody.create(getMimeType(file), file)
                            )
                        }
                    }
                }

                // default variant
                if (i == 0) {
                    // Both branches add the same fields, so index k of every joined list belongs
                    // to variant k. Ids are sent only when editing, and stock only for packet
                    // products.
                    if (from == "product") {
                        id.add(p.id)
                    }
                    if (productType == "packet") {
                        stock.add(p.stock)
                        stockUnitId.add(p.stock_unit_id)
                    }
                    measurement.add(p.measurement)
                    measurementUnitId.add(p.measurement_unit_id)
                    price.add(p.price)
                    hsnCode.add(p.hsn_code)
                    discountedPrice.add(p.discounted_price)
                    // serve_for is trimmed before joining, so stray spaces in one variant do not
                    // reach the comma list.
                    serveFor.add(p.serve_for.trim())
                    // Empty sizes are sent with fixed values: weight "0.1", and length, breadth
                    // and height "0". Weights "" and "2" therefore become "0.1,2".
                    weight.add(if (p.weight.isEmpty()) "0.1" else p.weight)
                    length.add(if (p.length.isEmpty()) "0" else p.length)
                    breadth.add(if (p.breadth.isEmpty()) "0" else p.breadth)
                    height.add(if (p.height.isEmpty()) "0" else p.height)

                } else {
                    if (from == "product") {
                        id.add(p.id)
                    }
                    if (productType == "packet") {
                        stock.add(p.stock)
                        stockUnitId.add(p.stock_unit_id)
                    }
                    measurement.add(p.measurement)
                    measurementUnitId.add(p.measurement_unit_id)
                    price.add(p.price)
                    hsnCode.add(p.hsn_code)
                    discountedPrice.add(p.discounted_price)
                    serveFor.add(p.serve_for.trim())
                    weight.add(if (p.weight.isEmpty()) "0.1" else p.weight)
                    length.add(if (p.length.isEmpty()) "0" else p.length)
                    breadth.add(if (p.breadth.isEmpty()) "0" else p.breadth)
                    height.add(if (p.height.isEmpty()) "0" else p.height)
                }
            }

            // Common fields come first. The access key and the session's seller id go with every
            // save.
            requestBody.addFormDataPart("accesskey", "YOUR_ACCESS_KEY")
            requestBody.addFormDataPart("seller_id", session.getData("id").toString())
            requestBody.addFormDataPart("name", edtProductName.text.toString().trim())
            requestBody.addFormDataPart("description", edtDescription.text.toString())

            // toString turns a null id into "null". A category picked in the dialog sends its own
            // id.
            requestBody.addFormDataPart("category_id", categoryId.toString())
            requestBody.addFormDataPart("subcategory_id", subCategoryId.toString())
            // Editing sends update_products with the product id and the variant ids joined in
            // order, such as "11,12". Adding sends add_products and no ids.
            if (from == "product") {
                requestBody.addFormDataPart("update_products", "1")
                requestBody.addFormDataPart("id", product.id)
                requestBody.addFormDataPart("product_variant_id", id.joinToString(","))
            } else {
                requestBody.addFormDataPart("add_products", "1")
            }

            // local standard shipping
            val shippingType =
                if (spinnerShippingType.selectedItem.toString() == activity.getString(R.string.local_shipping)) "local" else "standard"
            // This local shippingType hides the companion field of the same name. It is "local"
            // only when the spinner's text equals the local-shipping label.
            requestBody.addFormDataPart("shipping_type", shippingType)

            if (shippingType == "local") {
                requestBody.addFormDataPart(
                    "delivery_places",
                    spinnerDeliveryPlaces.selectedItemPosition.toString()
                )
                // Position 2 sends an empty pincodes field. Any other position sends the selected
                // ids, such as "3,7".
                if (spinnerDeliveryPlaces.selectedItemPosition != 2) {
                    pinCodeId.addAll(arrayListSelectedPinCode.map { it.id })
                    requestBody.addFormDataPart("pincodes", pinCodeId.joinToString(","))
                } else {
                    requestBody.addFormDataPart("pincodes", "")
                }

            } else {
                // Standard shipping sends the pickup location and the four size lists. Local
                // shipping sends none of them.
                requestBody.addFormDataPart("pickup_location", selectedLocation)
                requestBody.addFormDataPart("weight", weight.joinToString(","))
                requestBody.addFormDataPart("breadth", breadth.joinToString(","))
                requestBody.addFormDataPart("length", length.joinToString(","))
                requestBody.addFormDataPart("height", height.joinToString(","))
            }

            requestBody.addFormDataPart("serve_for", serveFor.joinToString(","))

            // till_status is the status at the spinner's position, so position 1 sends
            // "processed".
            if (switchIsCancellable.isChecked) {
                requestBody.addFormDataPart("cancelable_status", "1")
                requestBody.addFormDataPart(
                    "till_status",
                    orderStatuses[spinnerTillStatus.selectedItemPosition].toString()
                )
            } else {
                requestBody.addFormDataPart("cancelable_status", "0")
            }

            // return_days is sent only while the switch is on. An empty field is still sent as an
            // empty value.
            if (switchIsReturnable.isChecked) {
                requestBody.addFormDataPart("return_status", "1")
                requestBody.addFormDataPart("return_days", edtReturnDays.text.toString().trim())
            } else {
                requestBody.addFormDataPart("return_status", "0")
            }

            // selectedTaxId must not be null here. An empty id leaves tax_id out of the request.
            if (selectedTaxId!!.isNotEmpty()) {
                requestBody.addFormDataPart("tax_id", selectedTaxId.toString())
            }

            requestBody.addFormDataPart(
                "manufacturer",
                edtManufacturer.text.toString().trim()
            )
            requestBody.addFormDataPart("meta_tags", edtMetaTags.text.toString().trim())
            requestBody.addFormDataPart(
                "meta_description",
                edtMetaDescription.text.toString().trim()
            )
            requestBody.addFormDataPart("meta_keywords", edtMetaKeyWords.text.toString().trim())
            requestBody.addFormDataPart("fssai_lic_no", edtFssaiLicNo.text.toString().trim())
            requestBody.addFormDataPart("made_in", edtMadeIn.text.toString().trim())
            // The product-type spinner's row number goes as indicator, the same number getPinCodes
            // used to select that row.
            requestBody.addFormDataPart(
                "indicator",
                spinnerProductType.selectedItemPosition.toString()
            )

            // Only a newly picked local file is sent as image, so an edit with no new pick sends
            // no image part.
            if (mainImage.isNotBlank() && !Patterns.WEB_URL.matcher(mainImage).matches()) {
                val main = File(mainImage)
                requestBody.addFormDataPart("image", main.name, RequestBody.create(getMimeType(main), main))
            }
            // Other images that are web URLs are left out, so only files picked on this device go
            // as other_images[].
            for (j in otherImage) {

                if (!Patterns.WEB_URL.matcher(j).matches()) {
                    val mainOther = File(j)
                    requestBody.addFormDataPart(
                        "other_images[]",
                        mainOther.name,
                        RequestBody.create(getMimeType(mainOther), mainOther)
                    )
                }
            }

            // These four lists are sent for every product type and shipping type.
            requestBody.addFormDataPart("measurement", measurement.joinToString(","))
            requestBody.addFormDataPart("measurement_unit_id", measurementUnitId.joinToString(","))
            requestBody.addFormDataPart("price", price.joinToString(","))
            requestBody.addFormDataPart("hsn_code", hsnCode.joinToString(","))
            requestBody.addFormDataPart("discounted_price", discountedPrice.joinToString(","))

            // Loose products send one stock value and the spinner's unit id. Packet products send
            // the per-variant lists.
            if (productType == "loose") {
                requestBody.addFormDataPart("type", "loose")
                requestBody.addFormDataPart("stock", edtLooseStock.text.toString())
                requestBody.addFormDataPart("stock_unit_id", looseStockId)
            } else {
                requestBody.addFormDataPart("type", "packet")
                requestBody.addFormDataPart("stock", stock.joinToString(","))
                requestBody.addFormDataPart("stock_unit_id", stockUnitId.joinToString(","))
            }

            // POST to the seller API, with a bearer token from ApiConfig.createJWT.
            val request: Request = Request.Builder()
                .url("https://shop.example/seller/api/api-v1.php")
                .method("POST", requestBody.build())
                .addHeader("Authorization", "Bearer " + ApiConfig.createJWT("eKart", "eKart Authentication"))
                .build()

            // The upload runs on OkHttp's own thread, so the screen stays responsive. The answer is
            // read there, which releases the connection, and handled back on the main thread.
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A failed send hides the overlay on the main thread and shows the exception's
                    // message.
                    runOnUiThread {
                        hideProgress()
                        Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val jsonData = response.body()?.string() ?: ""
                    runOnUiThread {
                        try {
                            println(">>>>>>>>>> 1")

                            // A status outside 2xx shows the no-data message. A 2xx body is parsed
                            // as JSON, and its error flag decides what happens next.
                            if (response.isSuccessful) {
                                println(">>>>>>>>>> 2")

                                val jsonObject = JSONObject(jsonData)
                                if (!jsonObject.getBoolean("error")) {
                                    println(">>>>>>>>>> 3 $from")
                                    // In edit mode, the server's copy of the product replaces the
                                    // row at position in the list screen's adapter. A new product
                                    // is inserted at position, which is 0 in that case, so it
                                    // appears first.
                                    if (from == "product") {
                                        println(">>>>>>>>>> 7")
                                        val product =
                                            Gson().fromJson(
                                                jsonObject.getJSONObject("data").toString(),
                                                Product::class.java
                                            )
                                        ProductListActivity.mAdapter.update(position, product)
                                    } else {
                                        println(">>>>>>>>>> 4")
                                        println(">>>>>>>>>> 5")
                                        ProductListActivity.mAdapter.add(
                                            position,
                                            Gson().fromJson(
                                                jsonObject.getJSONObject("data").toString(),
                                                Product::class.java
                                            )
                                        )
                                    }
                                    // The form closes only after the list screen has been changed.
                                    onBackPressed()
                                } else {
                                    System.out.println(">>>>>>>>>> 9")
                                    // A server-side error keeps the form open with the server's
                                    // message, so the seller can correct it and save again.
                                    hideProgress()
                                    Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_SHORT)
                                        .show()
                                }
                            } else {
                                System.out.println(">>>>>>>>>> 10")
                                hideProgress()
                                Toast.makeText(activity, activity.getString(R.string.no_data_found), Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            // Any parse or list-update failure keeps the form open and shows the
                            // exception's message.
                            hideProgress()
                            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                            e.printStackTrace()
                        }
                    }
                }
            })

        } catch (e: Exception) {
            System.out.println(">>>>>>>>>> 11")
            // Any failure while building the request shows the exception message, as a failed
            // send or an unparseable answer does above.
            hideProgress()
            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * A picker page that did not arrive gives back its offset, so the next scroll to the bottom
     * asks for it again.
     */
    private fun retryUnansweredPage() {
        // A page that arrives without error sets isLoadMore false before this runs, so only a
        // failed or unanswered page rolls back. An offset of 30 returns to 0, and the next scroll
        // to the bottom asks for 30 again.
        if (isLoadMore) {
            offset -= 30
            isLoadMore = false
        }
    }

    /**
     * Opens one picker dialog for from = "category", "subCategory", "tax" or "pickupLocations".
     * Any other value shows the dialog with no list loaded. The parameter from hides the field of
     * the same name.
     */
    fun openDialog(activity: Activity, from: String?) {
        // Paging starts afresh with each dialog, whatever an earlier dialog left behind.
        offset = 0
        isLoadMore = false
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        @SuppressLint("InflateParams") val view =
            inflater.inflate(R.layout.dialog_cate_sub_cate_selection, null)
        builder.setView(view)
        builder.setCancelable(true)
        val alertDialog = builder.create()

        // The window draws no background of its own, so only the inflated layout shows.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val scrollView = view.findViewById<NestedScrollView>(R.id.scrollView)
        val tvSearch = view.findViewById<TextView>(R.id.tvSearch)
        val tvAlert = view.findViewById<TextView>(R.id.tvAlert)
        val edtSearch = view.findViewById<EditText>(R.id.searchView)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val shimmerFrameLayout = view.findViewById<ShimmerFrameLayout>(R.id.shimmerFrameLayout)

        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager

        // The shimmer runs until the first answer hides it.
        shimmerFrameLayout.visibility = View.VISIBLE
        shimmerFrameLayout.startShimmer()

        // The clear icon shows at first. The watcher below removes it after any edit that leaves
        // the field empty.
        edtSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
        // shows the clear icon only while there is search text
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().trim().isNotEmpty()) {
                    edtSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
                } else {
                    edtSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
                }
            }
        })

        when (from) {
            "category" -> {
                tvAlert.text = getString(R.string.no_categories_found)
                // The first fetch sends an empty search, so the dialog opens with the unfiltered
                // first page.
                getCategory(
                    "",
                    recyclerView,
                    tvAlert,
                    linearLayoutManager,
                    scrollView,
                    alertDialog,
                    shimmerFrameLayout
                )

                // A search runs only when tvSearch is tapped, not on each keystroke.
                tvSearch.setOnClickListener {
                    getCategory(
                        edtSearch.text.toString().trim(),
                        recyclerView,
                        tvAlert,
                        linearLayoutManager,
                        scrollView,
                        alertDialog,
                        shimmerFrameLayout
                    )
                }

                // While the field has text, every finger-up is consumed here. A release within the
                // right icon's width from the right edge clears the search and reloads the full
                // list. With a field 600 wide and an icon 48 wide, x ≥ 552 clears it.
                edtSearch.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP && edtSearch.text.toString()
                            .trim().length > 0
                    ) {
                        if (event.x >= edtSearch.width - edtSearch.compoundDrawables[2].bounds.width()) {

                            edtSearch.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_search,
                                0,
                                R.drawable.ic_close_,
                                0
                            )
                            // setText("") triggers the watcher, which removes the clear icon that
                            // was set just above.
                            edtSearch.setText("")

                            getCategory(
                                "",
                                recyclerView,
                                tvAlert,
                                linearLayoutManager,
                                scrollView,
                                alertDialog,
                                shimmerFrameLayout
                            )
                        }
                        return@setOnTouchListener true
                    }
                    false
                }
            }
            "pickupLocations" -> {
                // Pickup locations are not paged. A search fetches the list again and filters it
                // on the device.
                tvAlert.text = getString(R.string.no_delivery_places_found)

                getPickupLocations("", recyclerView, tvAlert, alertDialog, shimmerFrameLayout)

                tvSearch.setOnClickListener {
                    getPickupLocations(
                        edtSearch.text.toString().trim(),
                        recyclerView,
                        tvAlert,
                        alertDialog,
                        shimmerFrameLayout
                    )
                }

                // Same clear-icon handling as the category branch, reloading the locations with an
                // empty search.
                edtSearch.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP && edtSearch.text.toString()
                            .trim().length > 0
                    ) {
                        if (event.x >= edtSearch.width - edtSearch.compoundDrawables[2].bounds.width()) {

                            edtSearch.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_search,
                                0,
                                R.drawable.ic_close_,
                                0
                            )
                            edtSearch.setText("")

                            getPickupLocations("", recyclerView, tvAlert, alertDialog, shimmerFrameLayout)
                        }
                        return@setOnTouchListener true
                    }
                    false
                }
            }
            "subCategory" -> {
                tvAlert.text = getString(R.string.no_sub_categories_found)
                // Sends the companion categoryId. The field's listener opens this dialog only
                // after a category is chosen.
                getSubCategory(
                    "",
                    recyclerView,
                    tvAlert,
                    linearLayoutManager,
                    scrollView,
                    alertDialog,
                    shimmerFrameLayout
                )

                tvSearch.setOnClickListener {
                    getSubCategory(
                        edtSearch.text.toString().trim(),
                        recyclerView,
                        tvAlert,
                        linearLayoutManager,
                        scrollView,
                        alertDialog,
                        shimmerFrameLayout
                    )
                }

                // Same clear-icon handling as the category branch, reloading the sub-categories
                // with an empty search.
                edtSearch.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP && edtSearch.text.toString()
                            .trim().length > 0
                    ) {
                        if (event.x >= edtSearch.width - edtSearch.compoundDrawables[2].bounds.width()) {

                            edtSearch.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_search,
                                0,
                                R.drawable.ic_close_,
                                0
                            )
                            edtSearch.setText("")

                            getSubCategory(
                                "",
                                recyclerView,
                                tvAlert,
                                linearLayoutManager,
                                scrollView,
                                alertDialog,
                                shimmerFrameLayout
                            )
                        }
                        return@setOnTouchListener true
                    }
                    false
                }
            }
            "tax" -> {
                tvAlert.text = getString(R.string.no_taxes_found)
                // Taxes are paged like categories but sent without a seller id.
                getTaxes(
                    "",
                    recyclerView,
                    tvAlert,
                    linearLayoutManager,
                    scrollView,
                    alertDialog,
                    shimmerFrameLayout
                )
                tvSearch.setOnClickListener {
                    getTaxes(
                        edtSearch.text.toString().trim(),
                        recyclerView,
                        tvAlert,
                        linearLayoutManager,
                        scrollView,
                        alertDialog,
                        shimmerFrameLayout
                    )
                }

                // Same clear-icon handling as the category branch, reloading the taxes with an
                // empty search.
                edtSearch.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP && edtSearch.text.toString()
                            .trim().length > 0
                    ) {
                        if (event.x >= edtSearch.width - edtSearch.compoundDrawables[2].bounds.width()) {

                            edtSearch.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_search,
                                0,
                                R.drawable.ic_close_,
                                0
                            )
                            edtSearch.setText("")

                            getTaxes(
                                "",
                                recyclerView,
                                tvAlert,
                                linearLayoutManager,
                                scrollView,
                                alertDialog,
                                shimmerFrameLayout
                            )
                        }
                        return@setOnTouchListener true
                    }
                    false
                }
            }
        }
        alertDialog.show()
    }

    /**
     * Loads one page of taxes for search, starting at offset. When offset is 0 it builds the
     * adapter and a scroll listener that asks for 30 more rows at a time. Later pages are appended
     * to arrayListTax by that listener. An error answer shows tvAlert instead of the list.
     */
    private fun getTaxes(
        search: String,
        recyclerView: RecyclerView,
        tvAlert: TextView,
        linearLayoutManager: LinearLayoutManager,
        scrollView: NestedScrollView,
        alertDialog: AlertDialog,
        shimmerFrameLayout: ShimmerFrameLayout
    ) {
        // A new list for each call. The adapter built below holds this one.
        arrayListTax = ArrayList()

        // The activity's progressBar, not a view inside the dialog, shows while the request runs.
        progressBar.visibility = View.VISIBLE

        val params: MutableMap<String, String> = HashMap()
        params["get_taxes"] = "1"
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
                                // total bounds the paging: once the list holds total rows, no more
                                // pages are asked for. A total that does not parse stops parsing
                                // in the catch below.
                                if (jsonObject.has("total")) {
                                    total = jsonObject.getString("total").toInt()
                                }

                                if (!jsonObject.getBoolean("error")) {
                                    for (i in 0 until jsonObject.getJSONArray("data").length()) {
                                        val taxModel: Tax = Gson().fromJson(
                                            jsonObject.getJSONArray("data").getJSONObject(i).toString(),
                                            Tax::class.java
                                        )
                                        arrayListTax.add(taxModel)
                                    }
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }

                            // Only a call at offset 0 attaches a list. With offset above 0 the
                            // call only refills arrayListTax.
                            if (offset == 0) {

                                progressBar.visibility = View.GONE
                                recyclerView.visibility = View.VISIBLE
                                tvAlert.visibility = View.GONE

                                taxAdapter =
                                    TaxAdapter(activity, arrayListTax, alertDialog)
                                // Each row's id is its position.
                                taxAdapter.setHasStableIds(true)
                                recyclerView.adapter = taxAdapter

                                shimmerFrameLayout.visibility = View.GONE
                                shimmerFrameLayout.stopShimmer()

                                scrollView.setOnScrollChangeListener(
                                    NestedScrollView.OnScrollChangeListener { v: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
                                        // if scroll view is at the end and the limit is not over then load more items
                                        if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight && arrayListTax.size < total && !isLoadMore) {
                                            // Fires when the scroll view is at its bottom, that
                                            // is, when scrollY equals the content height minus the
                                            // viewport height. It also needs fewer than total rows
                                            // loaded, no page pending, and the last loaded row
                                            // fully visible. With 30 of 45 rows loaded, offset
                                            // becomes 30 and rows 30 to 44 are asked for.
                                            if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == arrayListTax.size - 1) {
                                                offset += 30

                                                // The next page keeps the search text that built
                                                // this list, so scrolling stays within the same
                                                // filter.
                                                val param: MutableMap<String, String> = HashMap()
                                                param["get_taxes"] = "1"
                                                param["search"] = search
                                                param["offset"] = "" + offset
                                                param["limit"] = "30"

                                                ApiConfig.requestToVolley(
                                                    object : VolleyCallback {
                                                        override fun onSuccess(result: Boolean, response: String?) {
                                                            if (result) {
                                                                try {
                                                                    // Appends the page's rows, redraws the list and
                                                                    // clears isLoadMore. retryUnansweredPage below then
                                                                    // finds nothing to roll back.
                                                                    val pageObject = JSONObject(response.toString())
                                                                    if (!pageObject.getBoolean("error")) {
                                                                        val pageArray = pageObject.getJSONArray("data")
                                                                        for (i in 0 until pageArray.length()) {
                                                                            val taxModel: Tax = Gson().fromJson(
                                                                                pageArray.getJSONObject(i).toString(),
                                                                                Tax::class.java
                                                                            )
                                                                            arrayListTax.add(taxModel)
                                                                        }
                                                                        taxAdapter.notifyDataSetChanged()
                                                                        taxAdapter.setLoaded()
                                                                        isLoadMore = false
                                                                    }
                                                                } catch (e: JSONException) {
                                                                    e.printStackTrace()
                                                                }
                                                            }
                                                            // Runs after every answer, so a page lost to an
                                                            // error does not block paging for good.
                                                            retryUnansweredPage()
                                                        }
                                                    }, activity, "https://shop.example/seller/api/api-v1.php", param, false
                                                )
                                                // Set once a page request goes out, so further scroll
                                                // events do not start another until it is answered.
                                                isLoadMore = true
                                            }
                                        }
                                    })
                            }
                        } else {
                            // An error answer hides the loaders and shows the no-taxes text in
                            // place of the list.
                            shimmerFrameLayout.visibility = View.GONE
                            shimmerFrameLayout.stopShimmer()
                            progressBar.visibility = View.GONE
                            recyclerView.visibility = View.GONE
                            tvAlert.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        // A malformed answer only hides the loaders, and the list area keeps what
                        // it showed before.
                        e.printStackTrace()

                        shimmerFrameLayout.visibility = View.GONE
                        shimmerFrameLayout.stopShimmer()
                        progressBar.visibility = View.GONE
                        e.printStackTrace()
                    }
                }
            }
        }, activity, "https://shop.example/seller/api/api-v1.php", params, false)
    }

    /**
     * Same paging as getTaxes, but for categories. The request carries the session's seller id,
     * and the answer must include total.
     */
    private fun getCategory(
        search: String,
        recyclerView: RecyclerView,
        tvAlert: TextView,
        linearLayoutManager: LinearLayoutManager,
        scrollView: NestedScrollView,
        alertDialog: AlertDialog,
        shimmerFrameLayout: ShimmerFrameLayout
    ) {
        categoryArrayList = ArrayList()

        progressBar.visibility = View.VISIBLE

        val params: MutableMap<String, String> = HashMap()
        params["get_categories"] = "1"
        params["search"] = search
        params["seller_id"] = session.getData("id")
        params["offset"] = "" + offset
        params["limit"] = "30"

        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            try {
                                // A missing total throws into the catch below, which stops
                                // parsing, so the first page shows an empty list with the alert
                                // hidden.
                                total = jsonObject.getString("total").toInt()

                                val jsonArray = JSONObject(response.toString()).getJSONArray("data")

                                val gson = Gson()

                                for (i in 0 until jsonArray.length()) {
                                    val categoryModel: Category = gson.fromJson(
                                        jsonArray.getJSONObject(i).toString(),
                                        Category::class.java
                                    )
                                    categoryArrayList.add(categoryModel)
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }

                            if (offset == 0) {

                                progressBar.visibility = View.GONE
                                recyclerView.visibility = View.VISIBLE
                                tvAlert.visibility = View.GONE

                                categoryAdapter =
                                    CategoryAdapter(activity, categoryArrayList, alertDialog)
                                // Row ids are positions, as getItemId returns them.
                                categoryAdapter.setHasStableIds(true)
                                recyclerView.adapter = categoryAdapter

                                shimmerFrameLayout.visibility = View.GONE
                                shimmerFrameLayout.stopShimmer()

                                scrollView.setOnScrollChangeListener(
                                    NestedScrollView.OnScrollChangeListener { v: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
                                        // if scroll view is at the end and the limit is not over then load more items
                                        if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight && categoryArrayList.size < total && !isLoadMore) {
                                            // Same bottom-of-list rule as the tax dialog. The next
                                            // page keeps the search text and the seller id.
                                            if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == categoryArrayList.size - 1) {
                                                offset += 30

                                                val param: MutableMap<String, String> = HashMap()
                                                param["get_categories"] = "1"
                                                param["search"] = search
                                                param["seller_id"] = session.getData("id")
                                                param["offset"] = "" + offset
                                                param["limit"] = "30"

                                                ApiConfig.requestToVolley(
                                                    object : VolleyCallback {
                                                        override fun onSuccess(result: Boolean, response: String?) {
                                                            if (result) {
                                                                try {
                                                                    val pageObject = JSONObject(response.toString())
                                                                    if (!pageObject.getBoolean("error")) {
                                                                        val pageArray = pageObject.getJSONArray("data")
                                                                        for (i in 0 until pageArray.length()) {
                                                                            val categoryModel: Category = Gson().fromJson(
                                                                                pageArray.getJSONObject(i).toString(),
                                                                                Category::class.java
                                                                            )
                                                                            categoryArrayList.add(categoryModel)
                                                                        }
                                                                        categoryAdapter.notifyDataSetChanged()
                                                                        categoryAdapter.setLoaded()
                                                                        isLoadMore = false
                                                                    }
                                                                } catch (e: JSONException) {
                                                                    e.printStackTrace()
                                                                }
                                                            }
                                                            retryUnansweredPage()
                                                        }
                                                    }, activity, "https://shop.example/seller/api/api-v1.php", param, false
                                                )
                                                // Set after the request is queued. The callback
                                                // clears it when the page lands, or
                                                // retryUnansweredPage clears it and rolls back
                                                // offset.
                                                isLoadMore = true
                                            }
                                        }
                                    })
                            }
                        } else {
                            // An error answer hides the loaders and shows the no-categories text.
                            shimmerFrameLayout.visibility = View.GONE
                            shimmerFrameLayout.stopShimmer()
                            progressBar.visibility = View.GONE
                            recyclerView.visibility = View.GONE
                            tvAlert.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()

                        shimmerFrameLayout.visibility = View.GONE
                        shimmerFrameLayout.stopShimmer()
                        progressBar.visibility = View.GONE
                        e.printStackTrace()
                    }
                }
            }
        }, activity, "https://shop.example/seller/api/api-v1.php", params, false)
    }

    /**
     * Pages the sub-categories of the companion categoryId, with the seller id and the search
     * text. The params allow null because categoryId is nullable.
     */
    private fun getSubCategory(
        search: String,
        recyclerView: RecyclerView,
        tvAlert: TextView,
        linearLayoutManager: LinearLayoutManager,
        scrollView: NestedScrollView,
        alertDialog: AlertDialog,
        shimmerFrameLayout: ShimmerFrameLayout
    ) {
        subCategoryArrayList = ArrayList()

        progressBar.visibility = View.VISIBLE

        val params: MutableMap<String, String?> = HashMap()
        params["get_subcategories"] = "1"
        // The field's listener checked categoryId against "0" and "" before this dialog opened.
        params["category_id"] = categoryId
        params["seller_id"] = session.getData("id")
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
                                // As with categories, a missing or non-numeric total ends parsing
                                // early and leaves the first page empty.
                                total = jsonObject.getString("total").toInt()

                                val jsonArray = jsonObject.getJSONArray("data")
                                val gson = Gson()

                                for (i in 0 until jsonArray.length()) {
                                    val subCategoryModel: SubCategory = gson.fromJson(
                                        jsonArray.getJSONObject(i).toString(),
                                        SubCategory::class.java
                                    )
                                    subCategoryArrayList.add(subCategoryModel)
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }

                            // Only the first page attaches the adapter and the scroll listener.
                            // Later pages append through that listener.
                            if (offset == 0) {

                                progressBar.visibility = View.GONE
                                recyclerView.visibility = View.VISIBLE
                                tvAlert.visibility = View.GONE
                                subCategoryAdapter =
                                    SubCategoryAdapter(
                                        activity,
                                        subCategoryArrayList,
                                        alertDialog
                                    )
                                subCategoryAdapter.setHasStableIds(true)
                                recyclerView.adapter = subCategoryAdapter

                                shimmerFrameLayout.visibility = View.GONE
                                shimmerFrameLayout.stopShimmer()

                                scrollView.setOnScrollChangeListener(
                                    NestedScrollView.OnScrollChangeListener { v: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
                                        // if scroll view is at the end and the limit is not over then load more items
                                        if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight && subCategoryArrayList.size < total && !isLoadMore) {
                                            // Same bottom-of-list rule as the other paged dialogs,
                                            // still filtered by categoryId.
                                            if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == subCategoryArrayList.size - 1) {
                                                offset += 30

                                                val param: MutableMap<String, String?> = HashMap()
                                                param["get_subcategories"] = "1"
                                                param["category_id"] = categoryId
                                                param["seller_id"] = session.getData("id")
                                                param["search"] = search
                                                param["offset"] = "" + offset
                                                param["limit"] = "30"

                                                ApiConfig.requestToVolley(
                                                    object : VolleyCallback {
                                                        override fun onSuccess(result: Boolean, response: String?) {
                                                            if (result) {
                                                                try {
                                                                    val pageObject = JSONObject(response.toString())
                                                                    if (!pageObject.getBoolean("error")) {
                                                                        val pageArray = pageObject.getJSONArray("data")
                                                                        for (i in 0 until pageArray.length()) {
                                                                            val subCategoryModel: SubCategory = Gson().fromJson(
                                                                                pageArray.getJSONObject(i).toString(),
                                                                                SubCategory::class.java
                                                                            )
                                                                            subCategoryArrayList.add(subCategoryModel)
                                                                        }
                                                                        subCategoryAdapter.notifyDataSetChanged()
                                                                        subCategoryAdapter.setLoaded()
                                                                        isLoadMore = false
                                                                    }
                                                                } catch (e: JSONException) {
                                                                    e.printStackTrace()
                                                                }
                                                            }
                                                            retryUnansweredPage()
                                                        }
                                                    }, activity, "https://shop.example/seller/api/api-v1.php", param, false
                                                )
                                                // Blocks further page requests until this one is
                                                // answered.
                                                isLoadMore = true
                                            }
                                        }
                                    })
                            }

                        } else {
                            // An error answer hides the loaders and shows the no-sub-categories
                            // text.
                            shimmerFrameLayout.visibility = View.GONE
                            shimmerFrameLayout.stopShimmer()
                            progressBar.visibility = View.GONE
                            recyclerView.visibility = View.GONE
                            tvAlert.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()

                        shimmerFrameLayout.visibility = View.GONE
                        shimmerFrameLayout.stopShimmer()
                        progressBar.visibility = View.GONE
                        e.printStackTrace()
                    }
                }
            }
        }, activity, "https://shop.example/seller/api/api-v1.php", params, false)
    }

    /**
     * Fetches the seller's whole list of pickup locations in one request. It keeps the entries
     * that contain search, ignoring case, and an empty search keeps them all, because every string
     * contains "".
     */
    private fun getPickupLocations(
        search: String,
        recyclerView: RecyclerView,
        tvAlert: TextView,
        alertDialog: AlertDialog,
        shimmerFrameLayout: ShimmerFrameLayout
    ) {
        val pickupLocations = ArrayList<String>()

        val params: MutableMap<String, String> = HashMap()
        params["get_slug"] = "1"
        params["seller_id"] = session.getData("id")

        ApiConfig.requestToVolley(
            object : VolleyCallback {
                override fun onSuccess(result: Boolean, response: String?) {
                    if (result) {
                        try {
                            val jsonObject = JSONObject(response.toString())
                            if (!jsonObject.getBoolean("error")) {
                                val jsonArray = jsonObject.getJSONArray("data")
                                for (i in 0 until jsonArray.length()) {
                                    // Each entry of the data array is a plain string, with no id.
                                    val location = jsonArray.getString(i)
                                    // keep only the locations matching the search text
                                    if (location.contains(search, true)) {
                                        pickupLocations.add(location)
                                    }
                                }
                                recyclerView.visibility = View.VISIBLE
                                tvAlert.visibility = View.GONE
                                // Each call makes a new adapter over the filtered list.
                                recyclerView.adapter =
                                    PickupLocationsAdapter(activity, pickupLocations, alertDialog)
                            } else {
                                // An error answer shows the no-delivery-places text.
                                recyclerView.visibility = View.GONE
                                tvAlert.visibility = View.VISIBLE
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // The shimmer stops after any answer with result true, whether it carried
                        // rows, an error flag or bad JSON.
                        shimmerFrameLayout.visibility = View.GONE
                        shimmerFrameLayout.stopShimmer()
                    }
                }
            },
            activity,
            "https://shop.example/seller/api/api-v1.php",
            params,
            false
        )
    }

    /**
     * Rows of the tax dialog. Tapping one writes "title - percentage%" into edtTax, stores its id
     * in selectedTaxId for the upload, and closes the dialog. As an inner class it reaches the
     * activity's views and companion fields directly.
     */
    inner class TaxAdapter(
        val activity: Activity?,
        private val taxes: ArrayList<Tax>,
        private val dialog: AlertDialog
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var isLoading = false
        val session = Session(activity!!)

        /**
         * Inserts at position, and later rows move down by one.
         */
        fun add(position: Int, taxModel: Tax) {
            taxes.add(position, taxModel)
            notifyItemInserted(position)
        }

        /**
         * Called after each appended page.
         */
        fun setLoaded() {
            isLoading = false
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(activity)
                .inflate(R.layout.lyt_cate_sub_cate_list, parent, false)
            return ItemHolder(itemView)
        }

        /**
         * A failure while binding is printed, and the row keeps whatever it showed last.
         */
        override fun onBindViewHolder(holderParent: RecyclerView.ViewHolder, position: Int) {


            if (holderParent is ItemHolder) {
                try {
                    val taxModel = taxes[position]

                    holderParent.tvPinCode.text =
                        taxModel.title + " - " + taxModel.percentage + "%"

                    holderParent.tvPinCode.setOnClickListener {
                        // A title "Food" with percentage "5" shows as "Food - 5%", the same format
                        // getPinCodes uses for a saved tax.
                        edtTax.setText(taxModel.title + " - " + taxModel.percentage + "%")
                        selectedTaxId = taxModel.id
                        dialog.dismiss()
                    }

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return taxes.size
        }

        /**
         * Stable ids equal positions, so an id names a slot in the list, not a particular tax.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * All four adapters share the row layout lyt_cate_sub_cate_list and its tvPinCode text
         * view.
         */
        inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvPinCode: TextView = itemView.findViewById(R.id.tvPinCode)
        }
    }

    /**
     * Rows of the category dialog, paged by getCategory.
     */
    inner class CategoryAdapter(
        val activity: Activity?,
        private val categories: ArrayList<Category>,
        private val dialog: AlertDialog
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var isLoading = false
        val session = Session(activity!!)

        fun add(position: Int, categoryModel: Category) {
            categories.add(position, categoryModel)
            notifyItemInserted(position)
        }

        fun setLoaded() {
            isLoading = false
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(activity).inflate(R.layout.lyt_cate_sub_cate_list, parent, false)
            return ItemHolder(itemView)
        }

        override fun onBindViewHolder(holderParent: RecyclerView.ViewHolder, position: Int) {
            if (holderParent is ItemHolder) {
                try {
                    val categoryModel = categories[position]

                    holderParent.tvPinCode.text = categoryModel.name

                    holderParent.tvPinCode.setOnClickListener {
                        // Picking a category resets subCategoryId to "0" and clears the
                        // sub-category text, because the old sub-category belongs to the previous
                        // category. Enabling the field lets its listener open the sub-category
                        // dialog for the new id.
                        edtCategory.setText(categoryModel.name)
                        categoryId = categoryModel.id

                        subCategoryId = "0"
                        edtSubCategory.setText("")
                        edtSubCategory.isEnabled = true
                        dialog.dismiss()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return categories.size
        }

        /**
         * Stable id is the row position, as in TaxAdapter.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvPinCode: TextView = itemView.findViewById(R.id.tvPinCode)
        }
    }

    /**
     * Rows of the sub-category dialog. A tap stores the id that the upload sends as
     * subcategory_id.
     */
    inner class SubCategoryAdapter(
        val activity: Activity?,
        private val subCategories: ArrayList<SubCategory>,
        private val dialog: AlertDialog
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var isLoading = false
        val session = Session(activity!!)

        fun add(position: Int, subCategoryModel: SubCategory) {
            subCategories.add(position, subCategoryModel)
            notifyItemInserted(position)
        }

        fun setLoaded() {
            isLoading = false
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(activity).inflate(R.layout.lyt_cate_sub_cate_list, parent, false)
            return ItemHolder(itemView)
        }

        override fun onBindViewHolder(holderParent: RecyclerView.ViewHolder, position: Int) {
            if (holderParent is ItemHolder) {
                try {
                    val subCategoryModel = subCategories[position]

                    holderParent.tvPinCode.text = subCategoryModel.name

                    holderParent.tvPinCode.setOnClickListener {
                        // Only the sub-category changes. categoryId stays as the category dialog
                        // set it.
                        edtSubCategory.setText(subCategoryModel.name)
                        subCategoryId = subCategoryModel.id
                        dialog.dismiss()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return subCategories.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvPinCode: TextView = itemView.findViewById(R.id.tvPinCode)
        }
    }

    /**
     * Rows are plain location strings. A tap stores selectedLocation, which is sent as
     * pickup_location when shipping is standard.
     */
    inner class PickupLocationsAdapter(
        val activity: Activity?,
        private val pickupLocations: ArrayList<String>,
        private val dialog: AlertDialog
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val session = Session(activity!!)

        fun add(position: Int, pickupLocationModel: String) {
            pickupLocations.add(position, pickupLocationModel)
            notifyItemInserted(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(activity).inflate(R.layout.lyt_cate_sub_cate_list, parent, false)
            return ItemHolder(itemView)
        }

        override fun onBindViewHolder(holderParent: RecyclerView.ViewHolder, position: Int) {


            if (holderParent is ItemHolder) {
                try {
                    val locationModel = pickupLocations[position]

                    holderParent.tvPinCode.text = locationModel

                    holderParent.tvPinCode.setOnClickListener {
                        // selectedLocation is set before the text, and the field shows exactly the
                        // string that will be sent.
                        selectedLocation = locationModel
                        edtStandardDeliveryPlace.setText(selectedLocation)
                        dialog.dismiss()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return pickupLocations.size
        }

        /**
         * Stable id is the row position, as in the other adapters.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvPinCode: TextView = itemView.findViewById(R.id.tvPinCode)
        }
    }
}
