/*
 * RecyclerView adapter that binds each TrackTimeLine entry, in list order, to one
 * lyt_order_time_line row showing its activity, location and date. The list is held by reference
 * and never changed or sorted here. A caller that edits it must notify the adapter itself.
 */
package com.rallador.seller.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallador.seller.R
import com.rallador.seller.model.TrackTimeLine

/**
 * The tracking timeline of an order item: one row per shipment activity.
 */
class OrderTimeLineAdapter(val activity: Activity, private val timeLines: ArrayList<TrackTimeLine>) :
    RecyclerView.Adapter<OrderTimeLineAdapter.TimeLineHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineHolder {
        return TimeLineHolder(LayoutInflater.from(activity).inflate(R.layout.lyt_order_time_line, parent, false))
    }

    override fun onBindViewHolder(holder: TimeLineHolder, position: Int) {
        val timeLine = timeLines[position]
        holder.tvTrackerDetail.text = timeLine.activity
        holder.tvLocation.text = timeLine.location
        holder.tvOrderDate.text = timeLine.date
    }

    override fun getItemCount(): Int {
        return timeLines.size
    }

    /**
     * Looks up the three text views once, when the row is inflated, so binding only sets texts.
     */
    class TimeLineHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTrackerDetail: TextView = itemView.findViewById(R.id.tvTrackerDetail)
        val tvLocation: TextView = itemView.findViewById(R.id.tvLocation)
        val tvOrderDate: TextView = itemView.findViewById(R.id.tvOrderDate)
    }
}
