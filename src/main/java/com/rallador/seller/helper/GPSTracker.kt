package com.rallador.seller.helper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log

import androidx.core.app.ActivityCompat

/**
 * Registers for updates at construction. The listener callbacks are empty, so the position only
 * comes from the last-known fixes read in initLocation. stopUsingGPS ends the updates.
 */
open class GPSTracker : LocationListener {
    private val mContext: Context
    private var isNetworkEnabled: Boolean = false
    private lateinit var locationManager: LocationManager
    var location: Location? = null
    private var canGetLocation = false

    private var isGPSEnabled: Boolean = false

    constructor(mContext: Context) {
            this.mContext = mContext
            initLocation()
    }

    private fun initLocation() {
        try {
            locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            Log.v("isGPSEnabled", "=" + isGPSEnabled)

            // Getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            Log.v("isNetworkEnabled", "=" + isNetworkEnabled)
            // Nothing below runs unless a provider is on. Otherwise canGetLocation stays false
            // and location stays null.
            if (isGPSEnabled || isNetworkEnabled) {
                this.canGetLocation = true
                // First get location from Network Provider
                if (ActivityCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Missing permissions are not handled here
                }
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(), this
                    )
                    Log.d("Network", "Network")
                    // Null when the device has no cached network fix.
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (location != null) {
                        latitude = location!!.latitude
                        longitude = location!!.longitude
                    }
                }
                // When a GPS fix exists, it replaces the network fix read above.
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(), this)
                    Log.d("GPS Enabled", "GPS Enabled")
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: location
                    if (location != null) {
                        latitude = location!!.latitude
                        longitude = location!!.longitude
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopUsingGPS() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
    }
    
    /**
     * Each read refreshes the value from location, so it follows whatever fix location currently
     * holds.
     */
    var latitude: Double = 0.0
        get() {
            field = location?.latitude ?: field
            return field
        }
        private set

    var longitude: Double = 0.0
        get() {
            field = location?.longitude ?: field
            return field
        }
        private set


    /**
     * With thresholds of 1 ms and 1 m, updates are requested almost continuously.
     */
    companion object {

        // The minimum distance to change Updates in meters
        private const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 1L

        // The minimum time between updates in milliseconds
        private const val MIN_TIME_BW_UPDATES = 1L
    }
}
