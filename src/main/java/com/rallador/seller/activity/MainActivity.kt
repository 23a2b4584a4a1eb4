/*
 * Seller home screen. The three product tiles each open ProductListActivity with a "from" extra
 * that names a stock filter, and the pickup tile opens PickupLocationListActivity.
 */
package com.rallador.seller.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.rallador.seller.R

/**
 * The logged-in seller's start screen: opens the product lists and the pickup locations.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<TextView>(R.id.lytProducts).setOnClickListener { openProducts("all_stock") }
        findViewById<TextView>(R.id.lytSoldOut).setOnClickListener { openProducts("out_stock") }
        findViewById<TextView>(R.id.lytLowStock).setOnClickListener { openProducts("low_stock") }
        findViewById<TextView>(R.id.lytPickupLocations).setOnClickListener {
            startActivity(Intent(this, PickupLocationListActivity::class.java))
        }
    }

    /**
     * The filter goes as a plain string under the key "from". "all_stock", "out_stock" and
     * "low_stock" are the only values this screen sends.
     */
    private fun openProducts(from: String) {
        startActivity(Intent(this, ProductListActivity::class.java).putExtra("from", from))
    }
}
