/*
 * Robolectric tests cover the driver side: the order hall fragment in a bare host activity,
 * accepting an order, the location tracking service and the driver map. Each test runs as driver1,
 * set in prefs before it, and seeds members, orders and settings in db. The hall's delay for
 * normal members is checked in two steps. idleUntil holds the main looper's clock still, and
 * idleFor then moves it, so the delay is seen both pending and elapsed without waiting in real
 * time. The map runs against FakeMap, a proxy for the Play services map delegate that records
 * marker positions for the assertions.
 */
package com.velnevex.app

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.velnevex.app.data.Order
import com.velnevex.app.data.OrderRepository
import com.velnevex.app.service.LocationTrackingService
import com.velnevex.app.ui.MapActivity
import com.velnevex.app.ui.OrderAdapter
import com.velnevex.app.ui.OrderListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.Duration

/** The order hall in a host activity, location tracking, the driver map. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class OrderHallTest {
    /**
     * The application context, used for started services, permissions and the location manager
     * shadow.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured once, so seeded createdAt values are offsets from it.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun signedInDriver() {
        // Runs before each test, so the hall and the accept flow see a signed-in driver; this name
        // and phone are what the accept writes into the order.
        prefs.setUserId("driver1")
        prefs.register("陳師傅", "+85298765432")
        prefs.setLoggedIn(true)
    }

    /**
     * A member carries points and a level: the level decides whether the hall delays new orders,
     * and the points whether an accept can be paid.
     */
    private fun member(id: String, points: Int, level: String = "normal") =
        db.collection("members").document(id).set(mapOf("nickname" to id, "points" to points, "level" to level))

    /**
     * Seeds an order with a given status and age; only pending, unexpired ones are expected in the
     * hall.
     */
    private fun place(id: String, createdAt: Long = now, points: Int = 0, status: String = "pending", passenger: String = "p1") =
        db.collection("orders").document(id).set(Order(id = id, passengerId = passenger, passengerName = "乘客",
            passengerPhone = "+85291234567", fromLocation = "起點$id", toLocation = "終點$id",
            pointsRequired = points, status = status, createdAt = createdAt))

    /** A host activity with the hall placed in its container, as the README says. */
    private fun hall(): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set on the activity before setup, so it is in place when onCreate inflates
        // views.
        controller.get().setTheme(R.style.Theme_VelneVexApp)
        val host = controller.setup().get()
        val container = FrameLayout(host).apply { id = View.generateViewId() }
        host.setContentView(container)
        // commitNow adds the fragment at once, so its views exist on the host when hall returns.
        host.supportFragmentManager.beginTransaction().add(container.id, OrderListFragment()).commitNow()
        return host
    }

    /** Like waitUntil, but the main looper's clock stands still. */
    private fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        // The timeout runs on wall-clock time, since the looper clock never moves here.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // idle runs only tasks already due, so anything posted with a delay stays queued;
            // results from other threads get in during the 5 ms sleeps between passes.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(5)
        }
        // Returns false instead of failing, so a test can assert that something did not happen
        // within the timeout.
        return false
    }

    /**
     * The order count label, such as "2 單".
     */
    private fun AppCompatActivity.count() = findViewById<TextView>(R.id.tvOrderCount).text.toString()

    private fun AppCompatActivity.cards(count: Int): List<View> {
        val list = findViewById<RecyclerView>(R.id.rvOrders)
        // Waits until the list holds exactly count cards, each with a bound holder, before the
        // item views are read.
        waitUntil("$count cards") { list.adapter?.itemCount == count && (0 until count).all { list.findViewHolderForAdapterPosition(it) != null } }
        return (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun hallListsPendingOrdersClearsExpiredAndDelaysNormalMembers() {
        member("driver1", 0)
        // A 5-second delay for normal members, read from the app settings document.
        db.collection("settings").document("app_settings").set(mapOf("delay_seconds" to 5))
        place("fresh1")
        place("fresh2")
        // Three minutes old, past the expiry age, so opening the hall deletes it.
        place("expired", createdAt = now - 3 * 60 * 1000)
        place("taken", status = "accepted")

        // Without the clock moving, a normal member's new orders wait for the delay...
        val host = hall()
        // The expired order goes while the clock stands still, so clearing does not wait for the
        // delay.
        assertTrue(idleUntil { !doc("orders", "expired").exists() })
        // Half a second of real time with no looper time passing: fresh1 and fresh2 stay hidden.
        assertFalse(idleUntil(500) { host.count() == "2 單" })
        // ...and show once the 5 seconds have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Once idleFor has moved the clock 5 seconds, fresh1 and fresh2 are listed; taken, being
        // accepted, never is.
        waitUntil("hall listed") { host.count() == "2 單" }
        assertEquals(setOf("起點fresh1", "起點fresh2"), host.cards(2).map { it.findViewById<TextView>(R.id.tvFrom).text.toString() }.toSet())

        // Refreshing clears orders that expired since.
        place("expiring", createdAt = System.currentTimeMillis() - 2 * 60 * 1000 + 1500)
        // expiring was created 1.5 s short of two minutes old, so at first it is still listed.
        waitUntil("three listed") { host.count() == "3 單" }
        // After 1.6 s it is 0.1 s past two minutes. It is listed before and deleted after, which
        // places the expiry age near two minutes.
        Thread.sleep(1600)
        // SwipeRefreshLayout has no public call that runs its listener, so the private mListener
        // is read by reflection and onRefresh is called as a swipe would.
        val refresh = host.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh counts as done only when the count is back to two and the spinner has
        // stopped.
        waitUntil("refreshed") { host.count() == "2 單" && !refresh.isRefreshing }
        assertFalse(doc("orders", "expiring").exists())
        // After the refresh a new order still waits for the delay.
        place("late")
        // An order placed after a refresh is held back again while the clock stands still.
        assertFalse(idleUntil(500) { host.count() == "3 單" })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil("late listed") { host.count() == "3 單" }
        // Removed so that the hall can be emptied below.
        db.collection("orders").document("late").delete()

        // Taken orders leave the hall; an empty hall shows the empty view.
        db.collection("orders").document("fresh1").delete()
        // One order is deleted and one accepted, the two ways an order leaves the pending list.
        db.collection("orders").document("fresh2").update("status", "accepted")
        waitUntil("empty hall") { host.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        // The label shows zero, not a blank, when the hall is empty.
        assertEquals("0 單", host.count())

        // Other levels see new orders at once.
        member("driver1", 0, level = "vip")
        // driver1 is now vip and opens a new hall.
        place("fresh3")
        val vipHost = hall()
        // idleUntil never moves the clock, so reaching one order shows that no delay was applied.
        assertTrue(idleUntil { vipHost.count() == "1 單" })
    }

    @Test
    fun acceptingChecksPointsTracksTheDriverAndShowsTheMap() {
        // Two points against an order that costs the driver 5.
        member("driver1", 2, level = "vip")
        member("p1", 0)
        place("o1", points = 5)
        val host = hall()
        fun accept() {
            // Accept opens a confirmation dialog with the order's origin and passenger name; its
            // confirm button performs the accept.
            host.cards(1).single().findViewById<Button>(R.id.btnAccept).performClick()
            settle(100)
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("起點o1", dialog.findViewById<TextView>(R.id.tvDialogFrom).text.toString())
            assertEquals("乘客：乘客", dialog.findViewById<TextView>(R.id.tvDialogPassenger).text.toString())
            dialog.findViewById<Button>(R.id.btnConfirm).performClick()
            settle()
        }
        accept()
        // The refusal states both the cost and the balance, 5 needed against 2 held, and leaves
        // the order pending.
        waitForToast("接單失敗：積分不足！接呢單要扣你 5 分，你得 2 分")
        assertEquals("pending", doc("orders", "o1").getString("status"))

        // Raised to 10, so the same accept can now be paid.
        member("driver1", 10, level = "vip")
        accept()
        waitUntil("accepted") { doc("orders", "o1").getString("status") == "accepted" }
        val order = doc("orders", "o1")
        assertEquals("driver1", order.getString("driverId"))
        assertEquals("陳師傅", order.getString("driverName"))
        assertEquals("+85298765432", order.getString("driverPhone"))
        // The driver has 10 − 5 = 5 left, and the passenger goes from 0 + 5 to 5, so the order's
        // points move at accept.
        assertEquals(5L, doc("members", "driver1").getLong("points"))
        assertEquals(5L, doc("members", "p1").getLong("points"))
        // Accepting also opens the dialer on the passenger's phone and starts tracking.
        val dial = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+85291234567", dial.dataString)
        val tracking = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService::class.java.name, tracking.component!!.className)

        // The tracking service writes each device position into the order.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The location manager shadow lets the test enable GPS and push fixes.
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The service is built from the very intent the accept started, so it receives the same
        // extras; create followed by startCommand runs it as the system would.
        val service = Robolectric.buildService(LocationTrackingService::class.java, tracking).create().startCommand(0, 1)
        // Each fix comes after six seconds of looper time and is followed by settle, so both the
        // service and the map have handled it before the next assertion.
        fun move(lat: Double, lng: Double) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            settle()
        }

        // The driver map: labels from the order, the marker placed and then moved.
        val map = Robolectric.buildActivity(MapActivity::class.java,
            Intent(app, MapActivity::class.java).putExtra(MapActivity.EXTRA_ORDER_ID, "o1")).setup().get()
        settle()
        assertEquals("司機：陳師傅 (+85298765432)", map.findViewById<TextView>(R.id.tvDriverInfo).text.toString())
        assertEquals("起點o1 → 終點o1", map.findViewById<TextView>(R.id.tvRouteInfo).text.toString())
        // onMapReady is called by hand with the FakeMap's GoogleMap.
        val fake = FakeMap()
        map.onMapReady(fake.googleMap)
        settle()
        // No fix has come yet, so the label shows its waiting text.
        assertEquals("司機位置：等待中...", map.findViewById<TextView>(R.id.tvLastUpdate).text.toString())

        move(22.30, 114.17)
        // The first fix writes latitude, longitude and an update time into the order.
        waitUntil("first fix") { doc("orders", "o1").getDouble("driverLat") == 22.30 }
        assertEquals(114.17, doc("orders", "o1").getDouble("driverLng")!!, 0.0)
        assertTrue(doc("orders", "o1").getLong("driverLocationUpdatedAt")!! > 0)
        // The pickup text is the fix's coordinates, and 22.30 prints as 22.3 in Kotlin's Double
        // formatting.
        waitUntil("pickup text") { doc("orders", "o1").getString("driverPickupLocationText") == "22.3, 114.17" }
        // The map follows the order's stored position: the marker ends at the first fix.
        waitUntil("marker") { fake.markerPositions.lastOrNull() == LatLng(22.30, 114.17) }
        assertTrue(map.findViewById<TextView>(R.id.tvLastUpdate).text.startsWith("最後更新："))

        move(22.31, 114.18)
        waitUntil("marker moved") { fake.markerPositions.last() == LatLng(22.31, 114.18) }
        // The marker was added once and then moved, never added a second time.
        assertEquals(1, fake.markersAdded)
        // The pickup text keeps the first fix; later moves do not change it.
        assertEquals("22.3, 114.17", doc("orders", "o1").getString("driverPickupLocationText"))

        // stop() ends it: later positions are not written.
        LocationTrackingService.stop(app)
        // stop asks the system to stop the service, and the controller's destroy then runs its
        // teardown.
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        move(22.40, 114.20)
        // The position from before stop is the one still stored.
        assertEquals(22.31, doc("orders", "o1").getDouble("driverLat")!!, 0.0)

        // The driver's completion button confirms on the driver's side.
        val accepted = doc("orders", "o1").toObject(Order::class.java)!!.copy(id = "o1")
        // An adapter bound to the accepted order, viewed as driver1, shows the driver's card.
        val adapter = OrderAdapter(listOf(accepted), prefs, OrderRepository())
        val card = adapter.onCreateViewHolder(FrameLayout(host), 0).also { adapter.onBindViewHolder(it, 0) }
        // On a driver's accepted card, btnCancel is the completion button.
        card.btnCancel.performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitForToast("✅ 訂單已完成！")
        assertEquals(true, doc("orders", "o1").getBoolean("driverConfirmed"))
    }

    @Test
    fun mapWithoutAnOrderIdClosesWithItsMessage() {
        // Built with no intent extra, so there is no order id.
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        waitForToast("訂單ID無效")
        assertTrue(map.isFinishing)
    }

    /**
     * Google Play services draws the map and is not on this host: this stands in for its map
     * delegate and records the marker's positions.
     */
    private class FakeMap {
        /**
         * The delegate type Marker wraps, taken from the only parameter of Marker's only
         * constructor. A call that returns this type counts as adding a marker, and calls on a
         * fake of it count as moving one.
         */
        private val markerType = Marker::class.java.constructors.single().parameterTypes.single()
        /**
         * Every position seen, in order; the last one is where the marker is now.
         */
        val markerPositions = mutableListOf<LatLng>()
        /**
         * Counts calls that returned a marker delegate.
         */
        var markersAdded = 0

        /**
         * CameraUpdateFactory and BitmapDescriptorFactory need their static delegates set before
         * use, so each is given a fake here.
         */
        init {
            CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate::class.java))
            // BitmapDescriptorFactory's setter is found as the one-parameter method of that name
            // and invoked statically with a fake of its parameter type.
            BitmapDescriptorFactory::class.java.methods.single { it.name == "zza" && it.parameterTypes.size == 1 }
                .let { it.invoke(null, fake(it.parameterTypes.single())) }
        }

        /**
         * Declared after init so the factories are set before the map is built; Kotlin runs
         * property initializers and init blocks in source order.
         */
        val googleMap = GoogleMap(fake(IGoogleMapDelegate::class.java))

        /**
         * Any interface is answered by a dynamic proxy whose handler first records positions, then
         * picks a return value by method.
         */
        @Suppress("UNCHECKED_CAST")
        private fun <T> fake(type: Class<T>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            if (type == markerType) args?.filterIsInstance<LatLng>()?.let { markerPositions += it }
            // A call that returns the marker type counts as adding a marker, and the position in
            // its MarkerOptions is recorded.
            if (method.returnType == markerType) {
                markersAdded++
                args?.filterIsInstance<MarkerOptions>()?.forEach { markerPositions += it.position }
            }
            when {
                // A proxy also receives equals, hashCode and toString, so these are answered by
                // identity.
                method.name == "equals" -> proxy === args?.get(0)
                method.name == "hashCode" -> System.identityHashCode(proxy)
                method.name == "toString" -> "fake ${type.name}"
                // A LatLng result is the last recorded position, so reading a marker's position
                // back gives where it was moved.
                method.returnType == LatLng::class.java -> markerPositions.lastOrNull()
                // Interface results are new fakes, so chained delegate calls keep working.
                method.returnType.isInterface -> fake(method.returnType)
                // Primitive results get false or zero, because a proxy that returns null for a
                // primitive return type throws when the value is unboxed.
                method.returnType == java.lang.Boolean.TYPE -> false
                method.returnType == java.lang.Integer.TYPE -> 0
                method.returnType == java.lang.Float.TYPE -> 0f
                method.returnType == java.lang.Double.TYPE -> 0.0
                method.returnType == java.lang.Long.TYPE -> 0L
                else -> null
            }
        } as T
    }
}
