/*
 * Binds the seller's PickupLocation list to lyt_pickup_location_list rows. add lets another screen
 * insert a new location together with the matching insert notice. The list object is the one the
 * adapter was built with, so an insert through add changes the caller's list too.
 */
package com.rallador.seller.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallador.seller.R
import com.rallador.seller.model.PickupLocation

/**
 * One row per pickup location of the seller.
 */
class PickupLocationAdapter(val activity: Activity, private val pickupLocations: ArrayList<PickupLocation>) :
    RecyclerView.Adapter<PickupLocationAdapter.PickupLocationHolder>() {

    /**
     * Position 0 puts the item at the top. A position beyond the current size throws
     * IndexOutOfBoundsException before any notice is sent.
     */
    fun add(position: Int, item: PickupLocation) {
        pickupLocations.add(position, item)
        notifyItemInserted(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickupLocationHolder {
        return PickupLocationHolder(LayoutInflater.from(activity).inflate(R.layout.lyt_pickup_location_list, parent, false))
    }

    override fun onBindViewHolder(holder: PickupLocationHolder, position: Int) {
        val location = pickupLocations[position]
        holder.tvTitle.text = location.pickup_location
        holder.tvName.text = location.name
        holder.tvMobile.text = location.phone
        holder.tvEmail.text = location.email
        // Null or empty parts are skipped, so no stray commas appear. For example, address "Lane
        // 4", an empty address_2 and city "Springfield" give "Lane 4, Springfield, …" followed by
        // the remaining parts.
        holder.tvAddress.text = listOf(location.address, location.address_2, location.city, location.state, location.country, location.pin_code)
            .filter { !it.isNullOrEmpty() }.joinToString(", ")
    }

    override fun getItemCount(): Int {
        return pickupLocations.size
    }

    class PickupLocationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvMobile: TextView = itemView.findViewById(R.id.tvMobile)
        val tvEmail: TextView = itemView.findViewById(R.id.tvEmail)
        val tvAddress: TextView = itemView.findViewById(R.id.tvAddress)
    }
}
