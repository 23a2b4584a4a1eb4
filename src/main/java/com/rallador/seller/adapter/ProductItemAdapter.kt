/*
 * Binds a list of PriceVariation objects to editable rows, one row per variant, where a seller
 * sets measurement, prices, HSN code, stock, dimensions, units, status and images. Text watchers
 * and spinner listeners write each edit into a variant as it happens. The add button checks the
 * row, copies its fields in and appends a new variant; the delete button drops unsaved variants
 * locally and asks the server before dropping saved ones. Picking images takes two steps: a row's
 * click stores variantPosition and opens Gallery, then onIntent uses that position to store the
 * returned images. The stock, status and shipping fields show or hide according to productType and
 * shippingType from ProductDetailActivity.
 */
package com.rallador.seller.adapter

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallador.seller.R
import com.rallador.seller.activity.ProductDetailActivity.Companion.product
import com.rallador.seller.activity.ProductDetailActivity.Companion.productType
import com.rallador.seller.activity.ProductDetailActivity.Companion.shippingType
import com.rallador.seller.com.coursion.freakycoder.mediapicker.galleries.Gallery
import com.rallador.seller.helper.ApiConfig
import com.rallador.seller.helper.OnIntentReceived
import com.rallador.seller.helper.Session
import com.rallador.seller.helper.VolleyCallback
import com.rallador.seller.model.PriceVariation
import com.rallador.seller.model.Unit
import org.json.JSONException
import org.json.JSONObject

class ProductItemAdapter(
    val activity: Activity,
    private val variants: ArrayList<PriceVariation>,
    val arrayListUnit: ArrayList<Unit>,
    val from: String
) : RecyclerView.Adapter<ProductItemAdapter.ProductItemHolder>(), OnIntentReceived {



    /**
     * Set to the row being bound on every onBindViewHolder call, so it holds the last row bound.
     */
    private var holder: ProductItemHolder? = null
    val session: Session = Session(activity)
    /**
     * Index of the variant waiting for gallery images, or -1 when none is waiting. The image
     * button click sets it, and onIntent reads it and then resets it to -1.
     */
    private var variantPosition: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductItemHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.lyt_product_items, parent, false)
        return ProductItemHolder(view)
    }

    /**
     * Writes one field of a single variant each time the text changes, with the type key choosing
     * the setter. A key not listed in the when does nothing.
     */
    private class GeneralTextWatcher(val priceVariation: PriceVariation, val type: String) : TextWatcher {

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            // Empty text is skipped, so clearing a field keeps the variant's last non-empty value
            // for that field.
            if (s.isNotEmpty()) {
                when (type) {
                    "measure" -> priceVariation.setMeasurement(s.toString())
                    "price" -> priceVariation.setPrice(s.toString())
                    "hsn_code" -> priceVariation.setHsn_code(s.toString())
                    "dis_price" -> priceVariation.setDiscounted_price(s.toString())
                    "weight" -> priceVariation.setWeight(s.toString())
                    "height" -> priceVariation.setHeight(s.toString())
                    "breadth" -> priceVariation.setBreadth(s.toString())
                    "length" -> priceVariation.setLength(s.toString())
                    "stock" -> priceVariation.setStock(s.toString())
                }
            }
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun afterTextChanged(s: Editable) {

        }

    }

    /**
     * Appends a blank variant. Its id is "", which the delete handler treats as unsaved.
     * Measurement and stock start at "1", the discounted price at "0", and the status at
     * "Available". Both unit ids get unitId.
     */
    private fun addItem(unitId: String) {
        val priceVariation = PriceVariation()
        priceVariation.setId("")
        priceVariation.setType("packet")
        priceVariation.setMeasurement("1")
        priceVariation.setMeasurement_unit_id(unitId)
        priceVariation.setPrice("")
        priceVariation.setHsn_code("")
        priceVariation.setDiscounted_price("0")
        priceVariation.setServe_for("Available")
        priceVariation.setStock("1")
        priceVariation.setStock_unit_id(unitId)
        priceVariation.setMeasurement_unit_name("")
        priceVariation.setWeight("")
        priceVariation.setHeight("")
        priceVariation.setLength("")
        priceVariation.setBreadth("")
        priceVariation.setImages(ArrayList<String>())
        variants.add(priceVariation)
        // itemCount already includes the new variant, so with 2 variants before the add the new
        // row is announced at index 2.
        notifyItemInserted(itemCount - 1)

    }

    /**
     * After the removal every row is rebound, not just the removed one. The listeners capture
     * position when they are bound, and every row after the removed one moves up by one.
     */
    internal fun removeItem(priceVariation: PriceVariation) {

        variants.remove(priceVariation)
        notifyDataSetChanged()

    }

    /**
     * Runs the whole bind inside one try block. If any step throws, the stack trace is printed and
     * the rest of the row stays unbound.
     */
    override fun onBindViewHolder(holder: ProductItemHolder, position: Int) {
        try {
            this.holder = holder
            val priceVariation = variants[position]

            holder.recyclerViewImageGallery.setLayoutManager(
                LinearLayoutManager(
                    activity,
                    RecyclerView.HORIZONTAL,
                    false
                )
            )

            holder.lytStandardShippingParam.visibility =
                if (session.getData("maintenance") == "local") View.GONE else View.VISIBLE

            if (itemCount == 0) {
                holder.imgDelete.visibility = View.INVISIBLE
            } else {
                holder.imgDelete.visibility = View.VISIBLE

            }

            // The click saves this row's position before starting Gallery with request code 3.
            // When the result comes back through onIntent, it goes to this variant.
            holder.btnOtherImages.setOnClickListener {
                variantPosition = position
                val intent = Intent(activity, Gallery::class.java)
                intent.putExtra("title", activity.getString(R.string.select_media))
                intent.putExtra("mode", 2)
                intent.putExtra("maxSelection", 10)
                intent.putExtra("tabBarHidden", true)
                activity.startActivityForResult(intent, 3)
            }
            val imgMedia = priceVariation.getImages()
            holder.recyclerViewImageGallery.isNestedScrollingEnabled = false
            // Each bind builds a new image adapter over this variant's image list, tagged
            // "variant" together with the variant's id.
            val productImagesAdapter = ProductImagesAdapter(activity, imgMedia, "variant", priceVariation.getId())

            holder.recyclerViewImageGallery.adapter = productImagesAdapter
            // A loose product removes the stock block from the layout. The status block is only
            // made invisible, so it still takes up its space.
            holder.stockLyt.visibility = if (productType == "loose") View.GONE else View.VISIBLE
            holder.lytStatus.visibility = if (productType == "loose") View.INVISIBLE else View.VISIBLE
            // This assignment is the one in effect after binding. A "local" shipping type hides
            // the weight and size fields.
            holder.lytStandardShippingParam.visibility =
                if (shippingType == "local") View.GONE else View.VISIBLE
            // The dimension fields are filled only when shippingType is "standard".
            if (shippingType == "standard") {
                holder.edtWeight.setText(priceVariation.getWeight())
                holder.edtBreadth.setText(priceVariation.getBreadth())
                holder.edtLength.setText(priceVariation.getLength())
                holder.edtHeight.setText(priceVariation.getHeight())
            }

            // These watchers are attached before the setText calls at the end of binding, so those
            // calls also pass through them and write the same values back into the variant. Each
            // field keeps its watcher in its tag, so a reused row first drops the one of the variant
            // it showed before.
            fun EditText.watch(type: String) {
                (tag as? TextWatcher)?.let { removeTextChangedListener(it) }
                tag = GeneralTextWatcher(priceVariation, type).also { addTextChangedListener(it) }
            }
            holder.edtMeasurement.watch("measure")
            holder.edtOriginalPrice.watch("price")
            holder.edtHSNCode.watch("hsn_code")
            holder.edtDiscountedPrice.watch("dis_price")
            holder.edtStock.watch("stock")
            holder.edtWeight.watch("weight")
            holder.edtHeight.watch("height")
            holder.edtBreadth.watch("breadth")
            holder.edtLength.watch("length")

            // Any selected label other than the available string is stored as "Sold Out".
            holder.spinnerStatus.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapterView: AdapterView<*>?,
                        view: View?,
                        i: Int,
                        l: Long
                    ) {
                        if (holder.spinnerStatus.selectedItem.toString() == activity.getString(R.string.available)) {
                            priceVariation.setServe_for("Available")
                        } else {
                            priceVariation.setServe_for("Sold Out")
                        }
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
                }

            // Builds two arrays that share indexes: names for display and ids for storage. With
            // units kg (id "1") and g (id "2"), spinner index 1 shows "g" and maps back to id "2".
            val unitArray = arrayOfNulls<String>(arrayListUnit.size)
            val unitIdArray = arrayOfNulls<String>(arrayListUnit.size)

            var index = 0
            for (unit in arrayListUnit) {

                unitArray[index] = unit.getName()
                unitIdArray[index] = unit.getId()
                index++

            }
            // Writes the chosen unit id into product.variants at this row's position, not into the
            // variants list held by this adapter.
            holder.spinnerUnit.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapterView: AdapterView<*>?,
                        view: View?,
                        i: Int,
                        l: Long
                    ) {
                        val p: PriceVariation = product.variants[position]
                        p.setMeasurement_unit_id(arrayListUnit[i].getId())
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
                }

            val spinnerAdapter = SpinnerAdapter(activity, unitArray)
            holder.spinnerUnit.adapter = spinnerAdapter
            // The listener is set before this call, so the selection made here can reach it and be
            // written to product.variants. indexOf returns -1 when the variant's unit id is not
            // among the units.
            holder.spinnerUnit.setSelection(unitIdArray.indexOf(variants[position].getMeasurement_unit_id()))


            // Works like the measurement unit spinner, but sets the stock unit id of
            // product.variants at this position.
            holder.spinnerUnitStock.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapterView: AdapterView<*>?,
                        view: View?,
                        i: Int,
                        l: Long
                    ) {
                        val p: PriceVariation = product.variants[position]
                        p.setStock_unit_id(arrayListUnit[i].getId())
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
                }

            val stockSpinner = SpinnerAdapter(activity, unitArray)
            holder.spinnerUnitStock.adapter = stockSpinner
            holder.spinnerUnitStock.setSelection(unitIdArray.indexOf(variants[position].getStock_unit_id()))



            // An empty status counts as available. This relies on the status spinner listing the
            // available label at index 0 and the other status at index 1.
            if (priceVariation.getServe_for() == "Available" || priceVariation.getServe_for() == "") {
                holder.spinnerStatus.setSelection(0)
            } else {
                holder.spinnerStatus.setSelection(1)
            }

            // Checks the fields in a fixed order: measurement, original price, discounted price,
            // then weight only for standard shipping and stock only for packet products. The first
            // empty one stops the check. The HSN code may be empty.
            holder.imgAdd.setOnClickListener(View.OnClickListener {

                val edtStr_Measurement = holder.edtMeasurement.text.toString()
                // The spinner's selected index is turned into a unit id through unitIdArray, which
                // uses the same indexes as arrayListUnit.
                val edtStr_Unit = unitIdArray[holder.spinnerUnit.selectedItemPosition].toString()
                val edtStr_OriginalPrice = holder.edtOriginalPrice.text.toString()
                val edtStr_HSNCode = holder.edtHSNCode.text.toString()
                val edtStr_DiscountedPrice = holder.edtDiscountedPrice.text.toString()
                // The stored status is the fixed "Available" or "Sold Out", not the shown label.
                val edtStr_ServeFor = if (holder.spinnerStatus.selectedItem.toString() == activity.getString(R.string.available)) "Available" else "Sold Out"
                val edtStr_Weight = holder.edtWeight.text.toString()
                val edtStr_Stock = holder.edtStock.text.toString()
                val edtStr_UnitStock = unitIdArray[holder.spinnerUnitStock.selectedItemPosition].toString()
                if (edtStr_Measurement.length == 0) {
                    holder.edtMeasurement.error = activity.getString(R.string.field_is_required)
                    holder.edtMeasurement.requestFocus()
                } else if (edtStr_OriginalPrice.length == 0) {
                    holder.edtOriginalPrice.error = activity.getString(R.string.field_is_required)
                    holder.edtOriginalPrice.requestFocus()
                } else if (edtStr_DiscountedPrice.length == 0) {
                    holder.edtDiscountedPrice.error = activity.getString(R.string.field_is_required)
                    holder.edtDiscountedPrice.requestFocus()
                } else if (shippingType == "standard" && edtStr_Weight.length == 0) {
                    holder.edtWeight.error = activity.getString(R.string.field_is_required)
                    holder.edtWeight.requestFocus()
                } else if (productType == "packet" && edtStr_Stock.length == 0) {
                    // Missing stock is reported with a toast instead of an error mark on the
                    // field.
                    Toast.makeText(activity, "Enter stocks!!", Toast.LENGTH_SHORT).show()

                } else {
                    // On success the current values are copied into this row's variant, and a new
                    // variant is appended using the first unit's id.
                    val priceVariation = variants[position]
                    priceVariation.setMeasurement(edtStr_Measurement)
                    priceVariation.setMeasurement_unit_id(edtStr_Unit)
                    priceVariation.setPrice(edtStr_OriginalPrice)
                    priceVariation.setHsn_code(edtStr_HSNCode)
                    priceVariation.setDiscounted_price(edtStr_DiscountedPrice)
                    priceVariation.setServe_for(edtStr_ServeFor)
                    priceVariation.setStock_unit_id(edtStr_UnitStock)
                    addItem(unitIdArray[0].toString())


                }


            })


            // The delete listener is attached only when there is more than one variant at bind
            // time.
            if (variants.size > 1) {

                holder.imgDelete.setOnClickListener {

                    // Focus is cleared from the text fields before the row is removed.
                    holder.edtMeasurement.clearFocus()
                    holder.edtDiscountedPrice.clearFocus()
                    holder.edtOriginalPrice.clearFocus()
                    holder.edtHSNCode.clearFocus()
                    holder.edtStock.clearFocus()
                    // The id is read from product.variants at this position. The variant that is
                    // then removed is the one bound to this row.
                    val p = product.variants[position]
                    // An unsaved variant (id "0", or "" from addItem) is dropped locally; any other
                    // id goes through server confirmation first.
                    if (p.getId() != "0" && p.getId() != "") {
                        removeVariant(activity, priceVariation)

                    } else {
                        removeItem(priceVariation)

                    }
                }
            }

            holder.edtMeasurement.setText(priceVariation.getMeasurement())

            holder.edtOriginalPrice.setText(priceVariation.getPrice())
            holder.edtHSNCode.setText(priceVariation.getHsn_code())
            holder.edtDiscountedPrice.setText(priceVariation.getDiscounted_price())

            holder.edtStock.setText(priceVariation.getStock())


        } catch (e: Exception) {
            // Logs the exception. Fields not yet set keep whatever the row showed before.
            e.printStackTrace()
        }

    }

    /**
     * Replaces the images of the variant at variantPosition with the returned "result" list and
     * rebinds only that row. A missing list throws on !!, and that exception is caught and logged.
     * So does an index of -1 when no row asked for images.
     */
    override fun onIntent(data: Intent) {
        try {
            val result = data.getStringArrayListExtra("result")
            val arrayList = ArrayList<String>()
            for (uri in result!!) {
                arrayList.add(uri)
            }
            variants[variantPosition].setImages(arrayList)
            notifyItemChanged(variantPosition)
            // Reset so that a later result cannot go to the same row by mistake.
            variantPosition = -1
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks the user to confirm in a dialog that cannot be cancelled. On Yes it posts a delete
     * request with the seller id from the session and the variant's id. The variant leaves the
     * list only after a response whose "error" flag is false.
     */
    private fun removeVariant(activity: Activity, priceVariation: PriceVariation) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.remove_variant)
        builder.setMessage(R.string.remove_variant_msg)
        builder.setCancelable(false)
        val alert: AlertDialog = builder.create()
        builder.setPositiveButton(
            R.string.yes
        ) { dialog, which ->
            val parameters = HashMap<String, String>()
            parameters["id"] = session.getData("id")
            parameters["delete_variant"] = "1"
            parameters["variant_id"] = priceVariation.getId()
            ApiConfig.requestToVolley(object : VolleyCallback {
                override fun onSuccess(result: Boolean, response: String?) {
                    // If the request reports failure, nothing happens: the variant stays and the
                    // dialog is not touched here.
                    if (result) {
                        try {
                            val jsonObject = JSONObject(response.toString())
                            if (!jsonObject.getBoolean("error")) {
                                removeItem(priceVariation)
                            } else {
                                dialog.dismiss()
                            }
                        } catch (e: JSONException) {
                            dialog.dismiss()
                            e.printStackTrace()
                        }
                    }
                }

            }, activity, "https://shop.example/seller/api/api-v1.php", parameters, false)

        }

        builder.setNegativeButton(
            R.string.no
        ) { dialog, which ->
            alert.dismiss()
        }
        builder.show()
    }


    /**
     * The row count always matches the adapter's own variants list, so adding to it or removing
     * from it changes the number of rows directly.
     */
    override fun getItemCount(): Int {
        return variants.size
    }

    override fun getItemId(position: Int): Long {
        // Ids are row positions, so a variant's id changes when a variant above it is removed.
        return position.toLong()
    }

    /**
     * Every position is its own view type. A pooled row view is therefore reused only for the same
     * position and never moves to a different index.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Finds every input and layout of a row once, when the row is created, so binding does not
     * look up views again.
     */
    class ProductItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val edtMeasurement: EditText = itemView.findViewById(R.id.edtMeasurement)
        val edtOriginalPrice: EditText = itemView.findViewById(R.id.edtOriginalPrice)
        val edtHSNCode: EditText = itemView.findViewById(R.id.edtHSNCode)
        val edtDiscountedPrice: EditText = itemView.findViewById(R.id.edtDiscountedPrice)
        val edtStock: EditText = itemView.findViewById(R.id.edtStock)
        val edtWeight: EditText = itemView.findViewById(R.id.edtWeight)
        val edtLength: EditText = itemView.findViewById(R.id.edtLength)
        val edtHeight: EditText = itemView.findViewById(R.id.edtHeight)
        val edtBreadth: EditText = itemView.findViewById(R.id.edtBreadth)
        val btnOtherImages: TextView = itemView.findViewById(R.id.btnOtherImages)
        val spinnerUnit: Spinner = itemView.findViewById(R.id.spinnerUnit)
        val spinnerUnitStock: Spinner = itemView.findViewById(R.id.spinnerUnitStock)
        val spinnerStatus: Spinner = itemView.findViewById(R.id.spinnerStatus)
        val imgDelete: ImageView = itemView.findViewById(R.id.imgDelete)
        val imgAdd: ImageView = itemView.findViewById(R.id.imgAdd)
        val stockLyt: LinearLayout = itemView.findViewById(R.id.stockLyt)
        val lytStatus: RelativeLayout = itemView.findViewById(R.id.lytStatus)
        val recyclerViewImageGallery: RecyclerView = itemView.findViewById(R.id.recyclerViewImageGallery)
        val lytStandardShippingParam: LinearLayout = itemView.findViewById(R.id.lytStandardShippingParam)

    }
}
