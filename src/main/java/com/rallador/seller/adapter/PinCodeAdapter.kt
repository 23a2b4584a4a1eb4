/*
 * RecyclerView adapter listing PinCode entries, one lyt_pincode row each, showing only the pincode
 * text. The list is held by reference and never changed here, so a caller that edits it must
 * notify the adapter.
 */
package com.rallador.seller.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallador.seller.R
import com.rallador.seller.model.PinCode

/**
 * Shows the chosen pin codes.
 */
class PinCodeAdapter(val activity: Activity, private val pinCodes: ArrayList<PinCode>) :
    RecyclerView.Adapter<PinCodeAdapter.PinCodeHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PinCodeHolder {
        return PinCodeHolder(LayoutInflater.from(activity).inflate(R.layout.lyt_pincode, parent, false))
    }

    override fun onBindViewHolder(holder: PinCodeHolder, position: Int) {
        holder.tvPinCode.text = pinCodes[position].pincode
    }

    override fun getItemCount(): Int {
        return pinCodes.size
    }

    /**
     * Finds the text view once per inflated row, so rebinding only sets the text.
     */
    class PinCodeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPinCode: TextView = itemView.findViewById(R.id.tvPinCode)
    }
}
