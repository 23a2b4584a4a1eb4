/*
 * BaseAdapter over a fixed array of strings. Positions double as item IDs, and a null entry shows
 * as an empty row.
 */
package com.rallador.seller.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.rallador.seller.R

/**
 * Shows plain texts in a spinner, one lyt_spinner_item row each.
 */
class SpinnerAdapter(val activity: Activity, private val items: Array<String?>) : BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): String? {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused with only its text reset. BaseAdapter's drop-down view calls
        // getView, so the open list uses this same row layout.
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.lyt_spinner_item, parent, false)
        view.findViewById<TextView>(R.id.tvMeasurement).text = items[position]
        return view
    }
}
