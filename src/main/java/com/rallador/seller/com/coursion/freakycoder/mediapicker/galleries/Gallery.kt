/*
 * Image picker screen. It reads the file paths of all external images into images, newest first,
 * and shows them in a three-column grid. Each tap toggles that path in selected, which keeps tap
 * order and is capped by the maxSelection extra. The floating button returns selected as the
 * activity result. Both lists live only in this activity, so a recreated screen starts with no
 * selection.
 */
package com.rallador.seller.com.coursion.freakycoder.mediapicker.galleries

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallador.seller.R
import java.io.File

/**
 * Lists the device's images; the user picks up to "maxSelection" of them, and the done button
 * returns their file paths in the "result" string list.
 */
class Gallery : AppCompatActivity() {
    private val images = ArrayList<String>()
    private val selected = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.multi_select_activity_gallery)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.title = intent.getStringExtra("title")
        // A caller that sends no extra gets single selection. A value of 0 or less blocks every
        // pick, since selected.size is never below it.
        val maxSelection = intent.getIntExtra("maxSelection", 1)

        // Only the DATA column is requested, so index 0 is the path. A null cursor leaves the grid
        // empty, and use closes the cursor after reading.
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0))
            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.multi_select_media_item, parent, false)
                ) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val path = images[position]
                Glide.with(this@Gallery).load(File(path)).centerCrop()
                    .into(holder.itemView.findViewById<ImageView>(R.id.iv_album_content_image))
                // The check mark follows selected on every bind, so a recycled cell never keeps
                // another image's mark.
                holder.itemView.findViewById<ImageView>(R.id.image2).visibility =
                    if (selected.contains(path)) View.VISIBLE else View.GONE
                holder.itemView.setOnClickListener {
                    if (selected.contains(path)) {
                        selected.remove(path)
                    } else if (selected.size < maxSelection) {
                        selected.add(path)
                    }
                    // Rebinds just this cell to redraw its mark, using the holder's current
                    // position.
                    notifyItemChanged(holder.bindingAdapterPosition)
                }
            }

            override fun getItemCount(): Int {
                return images.size
            }
        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra("result", selected))
            finish()
        }
    }
}
