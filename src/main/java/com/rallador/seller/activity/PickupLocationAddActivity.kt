/*
 * Takes a new pickup location from a form and posts it to the seller API. When fine location is
 * granted, one GPS reading fills in latitude and longitude first. If the server answers without an
 * error flag, the same form values become a PickupLocation. It is inserted at the top of
 * PickupLocationListActivity's shared adapter and the screen closes. The session supplies the
 * seller ID, and ApiConfig does the sending, validation and progress toggling.
 */
package com.rallador.seller.activity

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.rallador.seller.R
import com.rallador.seller.helper.ApiConfig
import com.rallador.seller.helper.Constant
import com.rallador.seller.helper.GPSTracker
import com.rallador.seller.helper.Session
import com.rallador.seller.helper.VolleyCallback
import com.rallador.seller.model.PickupLocation
import org.json.JSONException
import org.json.JSONObject

/**
 * Adds a pickup location for the seller. Latitude and longitude come from GPSTracker.
 */
class PickupLocationAddActivity : AppCompatActivity() {
    /**
     * Gives the logged-in seller's ID for the request. It is set in onCreate, before the add
     * button gets its listener, so it is always ready when read.
     */
    lateinit var session: Session

    companion object {
        /**
         * Cleared by the list screen before it opens this one.
         */
        var address: List<Address> = listOf()
    }

    /**
     * Registered as a property initialiser so it exists before the activity starts, as the
     * Activity Result API needs. A refusal leaves the coordinate fields empty for the seller to
     * fill.
     */
    private val requestPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                setLocation()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pickup_location_add)
        session = Session(this)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.title = getString(R.string.add_pickup_location)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Both paths end in setLocation: directly when permission is already held, otherwise
        // through the requestPermission callback once the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setLocation()
        } else {
            requestPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        findViewById<Button>(R.id.btnAdd).setOnClickListener { addPickupLocation() }
    }

    private fun setLocation() {
        val gpsTracker = GPSTracker(this)
        // With no fix from GPSTracker the seller types the position.
        if (gpsTracker.location != null) {
            findViewById<EditText>(R.id.edtLatitude).setText(gpsTracker.latitude.toString())
            findViewById<EditText>(R.id.edtLongitude).setText(gpsTracker.longitude.toString())
        }
        // The position is read once, so the tracker's updates end here.
        gpsTracker.stopUsingGPS()
    }

    private fun addPickupLocation() {
        // A linked map keeps this listed order, so the first bad field in that order is the one
        // flagged and focused. The keys are the API parameter names.
        val fields = linkedMapOf(
            Constant.PICKUP_LOCATION to R.id.edtLocationName,
            Constant.NAME to R.id.edtName,
            Constant.EMAIL to R.id.edtEmail,
            Constant.PHONE to R.id.edtPhone,
            Constant.ADDRESS to R.id.edtAddress,
            Constant.ADDRESS2 to R.id.edtAddress2,
            Constant.CITY to R.id.edtCity,
            Constant.STATE to R.id.edtState,
            Constant.COUNTRY to R.id.edtCountry,
            Constant.PIN_CODE to R.id.edtPinCode,
            Constant.LATITUDE to R.id.edtLatitude,
            Constant.LONGITUDE to R.id.edtLongitude
        )
        val params = HashMap<String, String>()
        for ((key, id) in fields) {
            val editText = findViewById<EditText>(id)
            val text = editText.text.toString().trim()
            // The second address line is the only field that may stay empty.
            if (key != Constant.ADDRESS2 && ApiConfig.checkValidation(text, false, false)) {
                editText.error = getString(R.string.field_is_required)
                editText.requestFocus()
                return
            } else if (key == Constant.EMAIL && ApiConfig.checkValidation(text, true, false)) {
                editText.error = getString(R.string.invalid_email)
                editText.requestFocus()
                return
            }
            // Stored trimmed, so text typed with trailing spaces goes out without them.
            params[key] = text
        }
        // Marks the request as an add. requestToVolley also writes the access key into this same
        // map before sending.
        params[Constant.ADD_PICKUP_LOCATION] = "1"
        params[Constant.SELLER_ID] = session.getData(Constant.ID)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        ApiConfig.showProgress(this, progressBar)
        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                ApiConfig.hideProgress(this@PickupLocationAddActivity, progressBar)
                // A failed request only hides the bar: no message is shown and the form keeps what
                // was typed.
                if (result) {
                    try {
                        // A null response becomes the text "null", which is not a JSON object, so
                        // it ends in the catch.
                        val jsonObject = JSONObject(response.toString())
                        // The server's message is shown whether or not it reports an error. Only a
                        // false error flag adds the row and closes the form, so a rejected form
                        // stays open for correction.
                        Toast.makeText(this@PickupLocationAddActivity, jsonObject.getString(Constant.MESSAGE), Toast.LENGTH_SHORT).show()
                        if (!jsonObject.getBoolean(Constant.ERROR)) {
                            // Gson turns the params map into JSON and back, so each key fills the
                            // PickupLocation field of the same name. Gson ignores keys with no
                            // matching field.
                            PickupLocationListActivity.pickupLocationAdapter.add(
                                0, Gson().fromJson(Gson().toJson(params), PickupLocation::class.java)
                            )
                            finish()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }, this, "https://shop.example/seller/api/api-v1.php", params, false)
    }

    /**
     * Up in the toolbar acts like Back and closes the form without saving.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
