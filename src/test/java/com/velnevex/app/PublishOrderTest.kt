/*
 * Robolectric tests that drive the order-publishing page as a signed-up user, then check the
 * `orders` documents, the on-screen text and the toasts. A class-wide shadow replaces
 * `Geocoder.getFromLocation`, so location lookups are answered by `StreetGeocoder` and not by the
 * platform. Its companion state is static and shared by every test in the class. The semaphore
 * counts lookups and the optional latch holds a lookup open, which lets a test destroy the
 * activity mid-lookup. Most tests fill pickup and destination, tap option buttons and publish
 * through `publish`, then read the resulting orders through `orders`.
 */
package com.velnevex.app

import android.Manifest
import android.content.Context
import android.content.ComponentName
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.velnevex.app.ui.MyOrdersFragment
import com.velnevex.app.ui.PublishOrderFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore

/** Publish an order, locate, voice input. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PublishOrderTest.StreetGeocoder::class])
class PublishOrderTest {

    /** The device's geocoder, knowing one street at 22.3193, 114.1694; it can be kept busy. */
    @Implements(Geocoder::class)
    class StreetGeocoder {
        /**
         * Companion fields outlive each test; the locate test drains `lookups` before use and
         * resets `busy` to null in a `finally`, so other tests see an unblocked geocoder.
         */
        companion object {
            val lookups = Semaphore(0)
            var busy: CountDownLatch? = null
        }

        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
            // Released before waiting so a test can see that a lookup has started even while the
            // latch keeps it blocked.
            lookups.release()
            // With `busy` null the lookup returns at once; with a latch it blocks the calling
            // thread until `countDown`.
            busy?.await()
            // Exact double comparison: only a fix at latitude 22.3193 yields the street, so the
            // 22.28 fix gets an empty list and the page falls back to coordinates.
            return if (latitude != 22.3193) emptyList() else listOf(Address(Locale.TRADITIONAL_CHINESE).apply {
                thoroughfare = "彌敦道"
                subThoroughfare = "600號"
                subLocality = "旺角"
            })
        }
    }

    private val user = AppUser()

    private fun publishPage(): View = user.page<PublishOrderFragment>()

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Order matters: pickup, then destination, then each option button in the given order, then
     * publish, so later buttons can override earlier ones as the points tests rely on.
     */
    private fun publish(root: View, from: String, to: String, vararg buttons: Int) {
        user.type(root, R.id.etFrom, from)
        user.type(root, R.id.etTo, to)
        buttons.forEach { user.click(root, it) }
        user.click(root, R.id.btnPublish)
    }

    /**
     * Only the current user's orders, sorted by ascending `createdAt`, so `last()` is the newest
     * one published.
     */
    private fun orders() = docs("orders", "passengerId", prefs.userId).sortedBy { it.getLong("createdAt") }

    @Test
    fun publishAnOrderLandsInFirestoreAndShowsInMyOrders() {
        val uid = user.signUp("阿明", "91234567")
        val root = publishPage()
        assertEquals("+85291234567", text(root, R.id.etPhone))
        // The two point buttons add up, 2 + 5 = 7, which is the `pointsRequired` asserted below.
        publish(root, "旺角", "北角", R.id.btnCar5, R.id.btnGoldPrice, R.id.btnEPayment, R.id.btnPlus2, R.id.btnPlus5)
        waitForToast("發佈成功！")

        val order = orders().single()
        assertEquals(uid, order.getString("passengerId"))
        assertEquals("阿明", order.getString("passengerName"))
        assertEquals("+85291234567", order.getString("passengerPhone"))
        assertEquals("旺角", order.getString("fromLocation"))
        assertEquals("北角", order.getString("toLocation"))
        assertEquals("車型：五人車｜正價｜電子支付", order.getString("remark"))
        assertEquals(7L, order.getLong("pointsRequired"))
        assertEquals("pending", order.getString("status"))
        assertTrue(order.getLong("createdAt")!! > 0)

        // The page switches to my orders, where the order shows.
        assertEquals(1, user.view<ViewPager2>(R.id.viewPager).currentItem)
        val list = user.page<MyOrdersFragment>().findViewById<RecyclerView>(R.id.rvMyOrders)
        waitUntil("order listed") { list.adapter?.itemCount == 1 }
    }

    @Test
    fun emptyFieldsAreRefusedAndAPendingMemberCannotPublish() {
        val uid = user.signUp("阿芬", "92345678")
        val root = publishPage()
        publish(root, "", "北角")
        waitForToast("請輸入起點")
        publish(root, "旺角", "")
        waitForToast("請輸入終點")
        user.type(root, R.id.etPhone, "")
        publish(root, "旺角", "北角")
        waitForToast("請輸入聯繫電話")
        assertTrue(orders().isEmpty())

        // The status change happens after the first page was built, so a second `AppUser` opens a
        // fresh publish page that reads the pending status.
        db.collection("members").document(uid).update("status", "pending")
        val again = AppUser()
        val button = again.page<PublishOrderFragment>().findViewById<Button>(R.id.btnPublish)
        waitUntil("publish disabled") { !button.isEnabled }
        assertEquals("⚠️ 賬戶待審核，請聯繫管理員", button.text.toString())
    }

    @Test
    fun serviceExclusionsAirportLockAndPointsCap() {
        user.signUp("阿輝", "93456789")
        val root = publishPage()
        val plus1 = root.findViewById<Button>(R.id.btnPlus1)

        // Points are capped at 10 and reset to 0.
        listOf(R.id.btnPlus10, R.id.btnPlus5).forEach { user.click(root, it) }
        // 10 + 5 would exceed the cap, so the second tap is refused with a toast and the total
        // stays at 10.
        waitForToast("最多只可以加 10 分")
        assertEquals("你賺 10 分（司機畀你）", text(root, R.id.tvCurrentPoints))
        user.click(root, R.id.btnResetPoints)
        assertEquals("0 分", text(root, R.id.tvCurrentPoints))

        // The airport discount locks the points at 0; the gold price then takes its place.
        user.click(root, R.id.btnPlus5)
        // Tapped after +5, the airport discount drops the points from 5 to 0 and disables the
        // point buttons, checked through `plus1`.
        user.click(root, R.id.btnAirportDiscount)
        assertEquals("0 分", text(root, R.id.tvCurrentPoints))
        assertFalse(plus1.isEnabled)
        user.click(root, R.id.btnGoldPrice)
        assertTrue(plus1.isEnabled)
        // With the gold price on, the airport discount can't be added (gold wins the tie).
        user.click(root, R.id.btnAirportDiscount)
        // The airport tap before this was ignored because gold is on, so +2 applies and the order
        // carries 2 points with a remark of the price alone.
        user.click(root, R.id.btnPlus2)
        publish(root, "機場", "中環")
        waitForToast("發佈成功！")
        assertEquals("正價", orders().last().getString("remark"))
        assertEquals(2L, orders().last().getLong("pointsRequired"))

        // The airport discount alone goes out with 0 points; no choice at all leaves the remark empty.
        publish(root, "機場", "中環", R.id.btnPlus5, R.id.btnCar6, R.id.btnAirportDiscount)
        // Waits on the order count, not on a toast, because the success toast text is the same as
        // the previous publish's.
        waitUntil("second order") { orders().size == 2 }
        assertEquals("車型：六人車｜機場關口八折", orders().last().getString("remark"))
        assertEquals(0L, orders().last().getLong("pointsRequired"))
        // After navigating back, the page is looked up again and published without tapping any
        // option.
        user.goTo(R.id.nav_publish)
        publish(publishPage(), "機場", "中環")
        waitUntil("third order") { orders().size == 3 }
        assertEquals("", orders().last().getString("remark"))
    }

    @Test
    fun locateFillsThePickupFromTheDevicePosition() {
        user.signUp("阿志", "94567890")
        val root = publishPage()
        val app = RuntimeEnvironment.getApplication()
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

        // Without the permission it is asked for.
        user.click(root, R.id.btnLocate)
        // The first tap happens before any grant, so exactly one fine-location permission must
        // have been requested.
        val request = shadowOf(user.activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission granted but both providers off, locating stops at the
        // enable-location toast.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        user.click(root, R.id.btnLocate)
        waitForToast("請開啟定位服務（GPS或網絡定位）")

        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        fun fix(lat: Double, lng: Double) = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = lng }
        // This fix matches the shadow's known latitude, so the pickup becomes the street, number
        // and district joined by spaces.
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(22.3193, 114.1694))
        user.click(root, R.id.btnLocate)
        waitForToast("定位成功")
        assertEquals("彌敦道 600號 旺角", text(root, R.id.etFrom))

        // No address for the position: the coordinates are filled in instead.
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(22.28, 114.16))
        user.click(root, R.id.btnLocate)
        waitForToast("已定位，地址請核實")
        assertEquals("22.28, 114.16", text(root, R.id.etFrom))
        assertEquals("📍", text(root, R.id.btnLocate))

        // The user leaves the app while the address is still being looked up: nothing crashes.
        val crashes = mutableListOf<Throwable>()
        // Background failures would not reach the test thread, so a handler that collects them
        // replaces the default one until the `finally` restores it.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            StreetGeocoder.busy = CountDownLatch(1)
            // Permits left by earlier lookups in this test are cleared, so `tryAcquire` only
            // succeeds for the lookup started by the next tap.
            StreetGeocoder.lookups.drainPermits()
            user.click(root, R.id.btnLocate)
            waitUntil("lookup") { StreetGeocoder.lookups.tryAcquire() }
            // The activity is torn down while the geocoder is still blocked; `countDown` then lets
            // the lookup return into a destroyed page.
            user.controller.pause().stop().destroy()
            StreetGeocoder.busy!!.countDown()
            settle()
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            StreetGeocoder.busy = null
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun voiceInputFillsPickupAndDestination() {
        user.signUp("阿文", "95678901")
        val root = publishPage()
        val app = RuntimeEnvironment.getApplication()
        // A speech recognition service on the device.
        val speech = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(speech)
        shadowOf(app.packageManager).addIntentFilterForService(speech, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        // Taps the mic, delivers `sentence` as the only result to the newest shadow recognizer,
        // then lets 100 ms of work run.
        fun say(sentence: String) {
            user.click(root, R.id.btnVoiceInput)
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            recognizer.triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(sentence))
            })
            settle(100)
        }
        fun route() = text(root, R.id.etFrom) to text(root, R.id.etTo)

        say("旺角去到北角")
        assertEquals("旺角" to "北角", route())
        waitForToast("✅ 起點：旺角，終點：北角")
        // Filler words are dropped; longer keywords win over their one-character prefixes.
        say("我想由尖沙咀到達銅鑼灣")
        assertEquals("尖沙咀" to "銅鑼灣", route())
        say("中環往赤鱲角機場")
        assertEquals("中環" to "赤鱲角機場", route())
        // No keyword: a space separates them.
        say("大埔 沙田")
        assertEquals("大埔" to "沙田", route())
        // Nothing to split on: the sentence becomes the pickup and the destination stays.
        say("觀塘嘅")
        assertEquals("觀塘" to "沙田", route())
        waitForToast("✅ 起點：觀塘（請手動輸入終點）")
        // A keyword at the start leaves only a destination.
        say("去西貢")
        assertEquals("觀塘" to "西貢", route())
    }
}
