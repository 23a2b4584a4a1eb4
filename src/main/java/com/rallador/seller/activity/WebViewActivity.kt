/*
 * A bare page viewer: the caller supplies both extras, and Up in the toolbar acts as Back.
 */
package com.rallador.seller.activity

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.rallador.seller.R

/**
 * Shows the page of the "link" extra under the "title" extra.
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.title = intent.getStringExtra("title")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // toString() turns a missing "link" extra into the text "null", which is then loaded as
        // the address. No WebView settings are changed, so the page loads with the WebView's
        // defaults.
        findViewById<WebView>(R.id.webView).loadUrl(intent.getStringExtra("link").toString())
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
