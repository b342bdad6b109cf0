/*
 * Shows the driver for one order on a map. onCreate reads the order id from the intent and
 * finishes at once if it is missing. Otherwise it binds the views, asks for the map asynchronously
 * and loads the driver and route text once. When the map is ready, a Firestore snapshot listener
 * on the same order document moves a single blue marker and updates the last-update time on each
 * change. The listener is stored so onDestroy can detach it. Location handling starts only after
 * the map is ready because the marker code uses googleMap.
 */
package com.velnevex.app.ui

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velnevex.app.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MapActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var googleMap: GoogleMap
    private val db = FirebaseFirestore.getInstance()
    /**
     * Stays null until the first usable location arrives, and decides whether a marker is added
     * with a zoom or the existing one is moved.
     */
    private var driverMarker: Marker? = null
    private var orderId = ""
    /**
     * Kept only so onDestroy can detach the snapshot listener; it stays null if the map never
     * becomes ready.
     */
    private var listenerRegistration: ListenerRegistration? = null

    private lateinit var tvDriverInfo: TextView
    private lateinit var tvRouteInfo: TextView
    private lateinit var tvLastUpdate: TextView
    private lateinit var btnRefresh: Button

    companion object {
        const val EXTRA_ORDER_ID = "order_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        // A missing extra becomes an empty string, which the next check rejects.
        orderId = intent.getStringExtra(EXTRA_ORDER_ID) ?: ""
        if (orderId.isEmpty()) {
            Toast.makeText(this, "訂單ID無效", Toast.LENGTH_SHORT).show()
            finish()
            // finish() does not stop onCreate, so this return keeps view binding and the Firestore
            // reads from running without an order.
            return
        }

        tvDriverInfo = findViewById(R.id.tvDriverInfo)
        tvRouteInfo = findViewById(R.id.tvRouteInfo)
        tvLastUpdate = findViewById(R.id.tvLastUpdate)
        btnRefresh = findViewById(R.id.btnRefresh)

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.mapView) as? SupportMapFragment
        // Without the fragment, onMapReady never runs, so no location listener starts and only the
        // one-time order text loads.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this)
        } else {
            Toast.makeText(this, "地圖初始化失敗", Toast.LENGTH_SHORT).show()
        }

        // This only shows a toast, since locations already refresh through the snapshot listener.
        btnRefresh.setOnClickListener {
            Toast.makeText(this, "正在重新整理...", Toast.LENGTH_SHORT).show()
        }

        loadOrderInfo()
    }

    private fun loadOrderInfo() {
        // One-time read: a missing document leaves the text views unchanged, and a failed read
        // shows a toast.
        db.collection("orders").document(orderId).get()
            .addOnSuccessListener { doc ->
                if (!doc.exists()) return@addOnSuccessListener

                val driverName = doc.getString("driverName") ?: "未知"
                val driverPhone = doc.getString("driverPhone") ?: ""
                val fromLocation = doc.getString("fromLocation") ?: ""
                val toLocation = doc.getString("toLocation") ?: ""

                // With no phone stored, the parentheses are shown empty.
                tvDriverInfo.text = "司機：$driverName ($driverPhone)"
                tvRouteInfo.text = "$fromLocation → $toLocation"
            }
            .addOnFailureListener {
                Toast.makeText(this, "載入訂單失敗", Toast.LENGTH_SHORT).show()
            }
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        googleMap.uiSettings.isZoomControlsEnabled = true
        googleMap.uiSettings.isMyLocationButtonEnabled = true

        // Started here rather than in onCreate because updateDriverMarker needs googleMap to be
        // initialized.
        startListeningDriverLocation()
    }

    private fun startListeningDriverLocation() {
        listenerRegistration = db.collection("orders").document(orderId)
            .addSnapshotListener { doc, error ->
                if (error != null) return@addSnapshotListener

                doc?.let {
                    if (!it.exists()) return@addSnapshotListener

                    val driverLat = it.getDouble("driverLat") ?: 0.0
                    val driverLng = it.getDouble("driverLng") ?: 0.0
                    val updatedAt = it.getLong("driverLocationUpdatedAt") ?: 0L

                    // A zero in either coordinate, including a missing field, counts as no
                    // position, so the waiting text is shown and the marker is not moved.
                    if (driverLat == 0.0 || driverLng == 0.0) {
                        tvLastUpdate.text = "司機位置：等待中..."
                        return@addSnapshotListener
                    }

                    val driverLatLng = LatLng(driverLat, driverLng)
                    updateDriverMarker(driverLatLng)
                    updateLastUpdateTime(updatedAt)
                }
            }
    }

    private fun updateDriverMarker(location: LatLng) {
        // The first fix adds the marker and jumps to zoom 15; later fixes move it and pan without
        // changing the zoom.
        if (driverMarker == null) {
            driverMarker = googleMap.addMarker(
                MarkerOptions()
                    .position(location)
                    .title("司機位置")
                    .icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_BLUE))
            )
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(location, 15f)
            )
        } else {
            driverMarker?.position = location
            googleMap.animateCamera(
                CameraUpdateFactory.newLatLng(location)
            )
        }
    }

    private fun updateLastUpdateTime(timestamp: Long) {
        // Zero, the default for a missing field, keeps the previous text; other values are read as
        // epoch milliseconds and shown as local HH:mm:ss.
        if (timestamp > 0) {
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val timeStr = sdf.format(Date(timestamp))
            tvLastUpdate.text = "最後更新：$timeStr"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops snapshot callbacks from touching views of a destroyed activity; it is
        // null when the map never became ready.
        listenerRegistration?.remove()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
