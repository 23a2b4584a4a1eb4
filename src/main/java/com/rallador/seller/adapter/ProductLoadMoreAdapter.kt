/*
 * Shows a seller's products as rows, each with name, thumbnail, food-type indicator, approval
 * status and a variant spinner. `onBindViewHolder` fills the fixed fields and builds parallel
 * arrays of variant labels and stock status. Those arrays feed `CustomAdapter`, which draws the
 * spinner entries. Choosing a variant, and the first bind, call `setSelectedData`, which writes
 * that variant's measurement, stock, status and tax-inclusive prices into the row. Tapping a row
 * opens `ProductDetailActivity` with the row's position and product. The dataset is the caller's
 * own list, and `add` and `update` change it in place.
 */
package com.rallador.seller.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.rallador.seller.R
import com.rallador.seller.activity.ProductDetailActivity
import com.rallador.seller.helper.ApiConfig
import com.rallador.seller.helper.Constant
import com.rallador.seller.model.PriceVariation
import com.rallador.seller.model.Product

/**
 * `context` must be an Activity, because the cast in `init` throws otherwise. `resource` is the
 * row layout inflated for every item.
 */
class ProductLoadMoreAdapter(
    val context: Context,
    myDataset: ArrayList<Product?>,
    private val resource: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val activity: Activity
    /**
     * This is the same list object the caller passed, not a copy, so changes made on either side
     * are shared.
     */
    private val mDataset: ArrayList<Product?>

    init {
        activity = context as Activity
        mDataset = myDataset
    }

    /**
     * Only the inserted row is notified, and later items shift down by one.
     */
    fun add(position: Int, item: Product?) {
        mDataset.add(position, item)
        notifyItemInserted(position)
    }

    /**
     * Replaces the item in place without shifting its neighbours.
     */
    fun update(position: Int, item: Product?) {
        mDataset.removeAt(position)
        mDataset.add(position, item)
        notifyItemChanged(position)
    }

    /**
     * `viewType` is ignored, so every row is a `ViewHolderRow`.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(activity).inflate(resource, parent, false)
        return ViewHolderRow(v)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolderRow) {
            // Holders are not recycled. Visibility changes made only in one direction here, such
            // as hiding the spinner or showing the indicator, never carry over to another product.
            holder.setIsRecyclable(false)
            // Entries are assumed non-null, and a null at this position throws.
            val product = mDataset[position]!!
            val priceVariations =
                product.variants
            // The spinner is hidden only when there is exactly one variant.
            if (priceVariations.size == 1) {
                holder.spinner.visibility = View.GONE
            }
            // "1" shows the veg icon and "2" the non-veg icon. Any other non-"0" value shows the
            // indicator with its layout default image.
            if (product.indicator != "0") {
                holder.imgIndicator.visibility = View.VISIBLE
                if (product.indicator == "1") {
                    holder.imgIndicator.setImageResource(R.drawable.ic_veg_icon)
                } else if (product.indicator == "2") {
                    holder.imgIndicator.setImageResource(R.drawable.ic_non_veg_icon)
                }
            }
            holder.tvProductName.text = Html.fromHtml(
                product.name,
                Html.FROM_HTML_MODE_LEGACY
            )
            Glide.with(activity).load(product.image)
                .centerInside().placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                .into(holder.imgThumb)
            // The position sent is the one captured at bind time.
            holder.lytMain.setOnClickListener {
                activity.startActivity(
                    Intent(activity, ProductDetailActivity::class.java).putExtra(
                        "position",
                        position
                    ).putExtra("from", "product").putExtra("model", product)
                )
            }
            // "0" is pending and "1" is approved. Any other value, including empty, shows as not
            // approved.
            val status = product.is_approved
            if (status == "0") {
                holder.txtStatus.text = activity.getString(R.string.not_processed)

                holder.txtStatus
                    .setTextColor(ContextCompat.getColor(activity, R.color.status_pending))
            } else if (status == "1") {
                holder.txtStatus.text = activity.getString(R.string.approved)

                holder.txtStatus
                    .setTextColor(ContextCompat.getColor(activity, R.color.user_active))

            } else {
                holder.txtStatus.text = activity.getString(R.string.not_approved)

                holder.txtStatus
                    .setTextColor(ContextCompat.getColor(activity, R.color.user_deactivate))
            }
            // The arrays follow the variant order, so spinner index i is variant i. For example,
            // measurement "500" with unit "gm" gives the label "500 gm".
            val variantNames: Array<String?> =
                arrayOfNulls(priceVariations.size)
            val variantStockStatus: Array<String?> =
                arrayOfNulls(priceVariations.size)
            var pos = 0
            for (priceVariation in priceVariations) {
                variantNames[pos] =
                    priceVariation.measurement + " " + priceVariation.measurement_unit_name
                variantStockStatus[pos] = priceVariation.serve_for
                pos++

            }
            holder.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    i: Int,
                    l: Long
                ) {
                    setSelectedData(holder, priceVariations[i], product)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            }

            // Fills the row at once with the first variant. With no variants, the index throws,
            // the exception is caught and printed, and the price fields stay unset.
            val adapter = CustomAdapter(activity, variantNames, variantStockStatus)
            holder.spinner.adapter = adapter
            try {
                setSelectedData(holder, priceVariations[0], product)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun getItemCount(): Int {
        return mDataset.size
    }

    override fun getItemId(position: Int): Long {
        val product = mDataset[position]
        // Converts the product id to Int. A null entry throws.
        return product?.id!!.toInt().toLong()
    }

    class ViewHolderRow(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvProductName: TextView
        val tvPrice: TextView
        val tvMeasurement: TextView
        val tvOriginalPrice: TextView
        val tvStatus: TextView
        val txtAvailableQty: TextView
        val txtStatus: TextView
        val imgThumb: ImageView
        val imgIndicator: ImageView
        val lytMain: RelativeLayout
        val spinner: AppCompatSpinner

        init {
            tvProductName = itemView.findViewById(R.id.tvProductName)
            tvPrice = itemView.findViewById(R.id.tvPrice)
            tvMeasurement = itemView.findViewById(R.id.tvMeasurement)
            tvOriginalPrice = itemView.findViewById(R.id.tvOriginalPrice)
            tvStatus = itemView.findViewById(R.id.tvStatus)
            txtAvailableQty = itemView.findViewById(R.id.txtAvailableQty)
            txtStatus = itemView.findViewById(R.id.txtStatus)
            imgThumb = itemView.findViewById(R.id.imgThumb)
            imgIndicator = itemView.findViewById(R.id.imgIndicator)
            lytMain = itemView.findViewById(R.id.lytMain)
            spinner = itemView.findViewById(R.id.spinner)
        }
    }

    /**
     * Spinner adapter over the parallel label and stock-status arrays built in `onBindViewHolder`.
     */
    class CustomAdapter(
        internal var activity: Activity,
        private var variantNames: Array<String?>,
        private var variantsStockStatus: Array<String?>
    ) :
        BaseAdapter() {
        private var inflater: LayoutInflater = LayoutInflater.from(activity)
        override fun getCount(): Int {
            return variantNames.size
        }

        override fun getItem(i: Int): String? {
            return variantNames[i]

        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A fresh view is inflated on every call, and `convertView` is ignored.
            val view: View = inflater.inflate(R.layout.lyt_spinner_item, null)
            val tvMeasurement = view.findViewById<TextView>(R.id.tvMeasurement)
            // The match is exact and case-sensitive, so only "Sold Out" turns the label red.
            if (variantsStockStatus[position] == "Sold Out") {

                tvMeasurement.setTextColor(ContextCompat.getColor(activity, R.color.red))
            } else {

                tvMeasurement.setTextColor(ContextCompat.getColor(activity, R.color.txt_color))
            }

            tvMeasurement.text = variantNames[position]


            return view
        }
    }

    /**
     * Writes one variant's details into the row. Prices are price plus price × tax / 100. For
     * example, discounted "90" and price "100" at tax "10" give 99.0 shown as the price and 110.0
     * struck through.
     */
    fun setSelectedData(
        holder: ViewHolderRow,
        extra: PriceVariation,
        product: Product?
    ) {
        @SuppressLint("DefaultLocale") val text = String.format(
            "%s%s %s",
            activity.getString(R.string.unit_), extra.measurement, extra.measurement_unit_name
        )
        holder.tvMeasurement.text = text
        val s = String.format("%s%s", activity.getString(R.string.qty), extra.stock)
        holder.txtAvailableQty.text = s
        holder.tvStatus.text =

            String.format("%s%s", activity.getString(R.string.status_), extra.serve_for)
        var discountPrice: Double

        // Uses the product's tax only if it parses to a value above zero. A null product, a
        // non-numeric value or a value of zero or below becomes "0".
        val tax_percentage: String = try {
            if (product!!.tax_percentage.toDouble() > 0) {
                product.tax_percentage
            } else {
                "0"
            }
        } catch (e: Exception) {


            "0"
        }
        // Prices are shown including tax
        if (extra.discounted_price != "0" && extra.discounted_price != "") {
            // A discount counts as present for any string other than "0" or empty, so "0.0" still
            // shows a struck-through original price.
            holder.tvOriginalPrice.visibility = View.VISIBLE
            discountPrice =
                (extra.discounted_price.toFloat() + extra.discounted_price.toFloat() * tax_percentage.toFloat() / 100).toDouble()
            val price =
                (extra.price.toFloat() + extra.price.toFloat() * tax_percentage.toFloat() / 100).toDouble()
            holder.tvOriginalPrice.paintFlags =
                holder.tvOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            val strPrice =
                String.format("%s%s", Constant.SETTING_CURRENCY_SYMBOL, ApiConfig.stringFormat("" + price))
            holder.tvOriginalPrice.text = strPrice
        } else {


            holder.tvOriginalPrice.visibility = View.GONE
            // Without a discount, the tax-inclusive regular price is shown, for example price
            // "100" at tax "0" gives 100.0.
            discountPrice =
                (extra.price.toFloat() + extra.price.toFloat() * tax_percentage.toFloat() / 100).toDouble()
        }

        val strPrice =
            String.format("%s%s", Constant.SETTING_CURRENCY_SYMBOL, ApiConfig.stringFormat("$discountPrice"))

        holder.tvPrice.text = strPrice
    }
}
