/*
 * Stands in for the view properties that the kotlin-android-extensions plugin generated for
 * res/layout/activity_pickup_location_list.xml: the plugin cannot load into the Maven Kotlin compiler
 * (see ANDROID-BUILD.md). One property per view id that PickupLocationListActivity uses through
 * `import kotlinx.android.synthetic.main.activity_pickup_location_list.*`,
 * typed as the view in the layout.
 */
package kotlinx.android.synthetic.main.activity_pickup_location_list

import android.app.Activity
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallador.seller.R

/**
 * Each property runs findViewById on every read and keeps nothing, so it always reflects the
 * current content view. Reading one before setContentView, or on an activity whose layout lacks
 * the id, throws NullPointerException from the !! instead of returning null.
 */
val Activity.fabAdd: FloatingActionButton get() = findViewById(R.id.fabAdd)!!
/**
 * The declared type fixes findViewById's type parameter, so a view of another class under this id
 * fails with ClassCastException at the read.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)!!
val Activity.scrollView: NestedScrollView get() = findViewById(R.id.scrollView)!!
val Activity.swipeLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeLayout)!!
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)!!
val Activity.tvNote: TextView get() = findViewById(R.id.tvNote)!!
val Activity.tvShowFullNote: TextView get() = findViewById(R.id.tvShowFullNote)!!
