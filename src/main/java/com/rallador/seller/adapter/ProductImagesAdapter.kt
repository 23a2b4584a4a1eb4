/*
 * Shows a list of product or variant images, each with a thumbnail and a delete button, in a
 * RecyclerView. Strings that match the web URL pattern load as URLs. All other strings load as
 * local files. Deleting a local image only removes it from `images`. Deleting a URL image first
 * asks for confirmation, then sends a delete request to the server. The image is removed from the
 * list only when the server's JSON reply has `error` false. `images` is changed in place, so the
 * caller's list holder sees the same removals.
 */
package com.rallador.seller.adapter

import android.app.Activity
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.rallador.seller.R
import com.rallador.seller.helper.ApiConfig
import com.rallador.seller.helper.VolleyCallback
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * `from` picks which delete parameters are sent ("product" or "variant"). `id` is sent as
 * `product_id` or `variant_id` to match.
 */
class ProductImagesAdapter(
    val activity: Activity, val images: ArrayList<String>, val from: String,
    val id: String
) : RecyclerView.Adapter<ProductImagesAdapter.ImageHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.lyt_image_list, parent, false)
        return ImageHolder(view)
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {

        // Local files are loaded from disk, web URLs directly
        if (!Patterns.WEB_URL.matcher(images[position]).matches()) {
            Glide.with(activity).load(File(images[position]))
        } else {

            Glide.with(activity).load(images[position])
        }.apply(RequestOptions().centerInside())
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .into(holder.imgProductImage)

        // The listener reads `images[position]` when it is clicked, using the position from this
        // bind.
        holder.imgProductImageDelete.setOnClickListener {
            // Uploaded images are deleted on the server, local ones only from the list
            if (Patterns.WEB_URL.matcher(images[position]).matches()) {
                removeImage(activity, "" + position, images[position])

            } else {


                // Removal is by value, so the first equal string goes. Rebinding every row
                // refreshes the positions held by the other listeners.
                images.remove(images[position])
                notifyDataSetChanged()


            }
        }
    }

    /**
     * The `position` argument is the list index as a string, and it is sent under the `image` key.
     * The `image` argument is the URL, which is removed from the list only after the server
     * reports success.
     */
    private fun removeImage(activity: Activity, position: String, image: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.remove_image)
        builder.setMessage(R.string.remove_image_msg)
        builder.setCancelable(false)
        val dialog = builder.create()
        builder.setPositiveButton(R.string.yes) { dialogInterface, _ ->
            val params: MutableMap<String, String> = HashMap()
            // If `from` is neither value, only the `image` parameter is sent.
            if (from == "product") {
                params["delete_other_images"] = "1"
                params["product_id"] = id
            }
            if (from == "variant") {
                params["delete_variant_images"] = "1"
                params["variant_id"] = id
            }
            params["image"] = position
            ApiConfig.requestToVolley(object : VolleyCallback {
                override fun onSuccess(result: Boolean, response: String) {
                    // A failed request leaves the list unchanged.
                    if (result) {


                        try {
                            // A reply that is not JSON or lacks a boolean `error` key falls into
                            // the catch, and the list stays as it was.
                            if (JSONObject(response).getBoolean("error")) {

                                dialogInterface.dismiss()
                            } else {
                                images.remove(image)
                                notifyDataSetChanged()

                            }
                        } catch (e: JSONException) {
                            dialogInterface.dismiss()
                            e.printStackTrace()
                        }


                    }


                }
            }, activity, "https://shop.example/seller/api/api-v1.php", params, false)
        }
        builder.setNegativeButton(R.string.no) { _, _ -> dialog.dismiss() }
        builder.show()

    }

    override fun getItemCount(): Int {
        return images.size
    }

    /**
     * The id equals the position, so it shifts when an earlier image is removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every position gets its own view type, so a holder is only reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position


    }

    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgProductImage: ImageView = itemView.findViewById(R.id.imgProductImage)
        val imgProductImageDelete: ImageView = itemView.findViewById(R.id.imgProductImageDelete)
    }


}
