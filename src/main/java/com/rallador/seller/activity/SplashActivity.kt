/*
 * Shows the splash screen and applies the configured language. It then asks the server for the
 * maintenance flag, shipping type and currency symbol before deciding where to go. On a successful
 * reply with no error flag and a maintenance value of "0", it saves those values and, after one
 * second, opens MainActivity if the Session says the user is logged in, or LoginActivity if not.
 * Any request failure, error flag, parse exception or other maintenance value opens the
 * maintenance dialog instead.
 */
package com.rallador.seller.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.rallador.seller.R
import com.rallador.seller.helper.ApiConfig
import com.rallador.seller.helper.Constant
import com.rallador.seller.helper.Session
import com.rallador.seller.helper.VolleyCallback

import java.util.HashMap
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {
    lateinit var session: Session
    lateinit var activity: Activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        session = Session(activity)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimary)
        setContentView(R.layout.activity_splash)

        val dm = resources.displayMetrics
        val conf = resources.configuration
        // Resources used from here on resolve against the locale built from Constant.LANGUAGE in
        // lower case.
        conf.setLocale(Locale(Constant.LANGUAGE.lowercase(Locale.getDefault())))
        resources.updateConfiguration(conf, dm)

        val params = HashMap<String, String>()
        params["get_shipping_type"] = "1"
        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {

                            // Both values are saved before the maintenance check, so they are
                            // stored even when the dialog is shown afterwards.
                            session.setData("maintenance", jsonObject.getString("maintenance"))
                            session.setData("shipping_type", jsonObject.getString("shipping_type"))
                            // The currency symbol goes into Constant, not Session.
                            Constant.SETTING_CURRENCY_SYMBOL = jsonObject.getString(Constant.CURRENCY)
                            // Only the exact string "0" counts as normal operation; "1" or any
                            // other value opens the dialog.
                            if (jsonObject.getString("maintenance") != "0") {
                                ApiConfig.openUnderMaintenanceDialog(this@SplashActivity.activity)
                            } else {

                                val handler = Handler()

                                // The one-second delay keeps the splash visible before isLogIn
                                // runs.
                                handler.postDelayed({
                                    isLogIn()
                                }, 1000)
                            }
                        } else {
                            ApiConfig.openUnderMaintenanceDialog(this@SplashActivity.activity)
                        }
                    } catch (e: JSONException) {
                        // A missing key or malformed body lands here; for example, a reply lacking
                        // the currency key has already saved maintenance and shipping_type.
                        e.printStackTrace()
                        ApiConfig.openUnderMaintenanceDialog(this@SplashActivity.activity)
                    }
                } else {
                    ApiConfig.openUnderMaintenanceDialog(this@SplashActivity.activity)
                }
            }
        }, this@SplashActivity, "https://shop.example/seller/api/api-v1.php", params, false)
    }

    /**
     * The clear-task and new-task flags start a fresh task, so pressing Back from the next screen
     * does not return to the splash.
     */
    private fun isLogIn() {
        if (session.isUserLoggedIn)
            startActivity(Intent(this@SplashActivity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        else
            startActivity(Intent(this@SplashActivity, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
