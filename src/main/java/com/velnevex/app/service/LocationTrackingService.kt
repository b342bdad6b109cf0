package com.velnevex.app.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

/**
 * Writes the driver's position into orders/{orderId} while an accepted order runs: driverLat,
 * driverLng and driverLocationUpdatedAt on every fix (read by MapActivity), and on the first fix the
 * place as text, driverPickupLocationText (shown by OrderAdapter and MainActivity).
 */
class LocationTrackingService : Service(), LocationListener {

    private lateinit var locationManager: LocationManager
    private var orderId = ""
    private var firstFix = true

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val newOrderId = intent?.getStringExtra(EXTRA_ORDER_ID) ?: ""
        if (newOrderId.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A new order replaces the one tracked so far.
        locationManager.removeUpdates(this)
        orderId = newOrderId
        firstFix = true
        try {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, this)
                }
            }
        } catch (e: SecurityException) {
            // Without the location permission there is nothing to track.
            stopSelf()
        }
        return START_REDELIVER_INTENT
    }

    override fun onLocationChanged(location: Location) {
        val order = FirebaseFirestore.getInstance().collection("orders").document(orderId)
        order.update(mapOf(
            "driverLat" to location.latitude,
            "driverLng" to location.longitude,
            "driverLocationUpdatedAt" to System.currentTimeMillis()
        ))
        if (firstFix) {
            firstFix = false
            // The geocoder blocks on a lookup, so the place is written from a worker thread;
            // without an address the coordinates stand in for it.
            Thread {
                val address = try {
                    Geocoder(this, Locale.TRADITIONAL_CHINESE)
                        .getFromLocation(location.latitude, location.longitude, 1)
                        ?.firstOrNull()?.getAddressLine(0)
                } catch (e: Exception) {
                    null
                }
                order.update("driverPickupLocationText", address ?: "${location.latitude}, ${location.longitude}")
            }.start()
        }
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ORDER_ID = "order_id"
        private const val UPDATE_INTERVAL_MS = 5000L
        private const val UPDATE_DISTANCE_M = 10f

        fun start(context: Context, orderId: String) {
            context.startService(Intent(context, LocationTrackingService::class.java).putExtra(EXTRA_ORDER_ID, orderId))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationTrackingService::class.java))
        }
    }
}
