/*
 * Robolectric tests cover the passenger's orders: the my-orders tabs, the accepted-order dialog
 * and card actions, and completion and points settlement in OrderRepository. They also cover the
 * driver's chat choice, auto-completion, and how OrderAdapter lays out a card. Orders are seeded
 * in db and moved to accepted by acceptAsDriver, which writes the driver fields straight into the
 * order, so points move only where a test calls OrderRepository itself. UI steps click a view and
 * then settle, and reads wait for the expected row count before looking at views. Balances are
 * checked in the members documents before and after each step, with the arithmetic given beside
 * the assertions.
 */
package com.velnevex.app

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.velnevex.app.data.Order
import com.velnevex.app.data.OrderRepository
import com.velnevex.app.ui.MyOrdersFragment
import com.velnevex.app.ui.OrderAdapter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** My orders, an accepted order, completion, complaint, auto-complete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class OrdersTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh AppUser.
     */
    private val user = AppUser()

    /**
     * Seeds an order owned by passengerId; its status decides which my-orders tab lists it.
     */
    private fun place(id: String, passengerId: String, points: Int = 0, status: String = "pending") {
        db.collection("orders").document(id).set(Order(
            id = id, passengerId = passengerId, passengerName = "乘客", passengerPhone = "+85291234567",
            fromLocation = "起點$id", toLocation = "終點$id", pointsRequired = points, status = status
        ))
    }

    /** What a driver's accept writes to the order. */
    private fun acceptAsDriver(id: String, acceptedAt: Long = System.currentTimeMillis(), more: Map<String, Any> = emptyMap()) {
        // update rather than set keeps the passenger fields written by place and adds the accept
        // fields. more is added last, so it can carry flags such as passengerConfirmed,
        // hasComplaint or driverChatChoice.
        db.collection("orders").document(id).update(mapOf(
            "status" to "accepted", "driverId" to "driver1", "driverName" to "陳師傅",
            "driverPhone" to "+85298765432", "driverPlate" to "AB1234", "acceptedAt" to acceptedAt,
            "driverPickupLocationText" to "旺角彌敦道"
        ) + more)
    }

    /**
     * Seeds a driver member with a balance; points reads it back as a Long.
     */
    private fun member(id: String, points: Int) =
        db.collection("members").document(id).set(mapOf("nickname" to id, "role" to "driver", "points" to points))

    private fun points(id: String) = doc("members", id).getLong("points")

    /**
     * Switches to the my-orders tab and returns that page's list.
     */
    private fun myOrders(): RecyclerView {
        user.goTo(R.id.nav_my_orders)
        return user.page<MyOrdersFragment>().findViewById(R.id.rvMyOrders)
    }

    private fun RecyclerView.rows(count: Int): List<View> {
        // Waits for exactly count rows, each with a bound holder, before the item views are read.
        waitUntil("$count rows") { adapter?.itemCount == count && (0 until count).all { findViewHolderForAdapterPosition(it) != null } }
        return (0 until count).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.press(id: Int) {
        // Clicks, then settles briefly so that any dialog or toast raised by the click exists
        // before the next step.
        findViewById<View>(id).performClick()
        settle(100)
    }

    @Test
    fun myOrdersTabsAndCancellingAPendingOrder() {
        val uid = user.signUp("阿明", "91234567")
        // Five orders for this user: a, b and e pending, c completed, d cancelled. b and e are
        // then accepted, and e is also confirmed by the passenger.
        listOf("a" to "pending", "b" to "pending", "c" to "completed", "d" to "cancelled", "e" to "pending").forEach { (id, status) ->
            place(id, uid, status = status)
        }
        // Another passenger's order, which no tab should show.
        place("other", "someone-else")
        acceptAsDriver("b")
        acceptAsDriver("e", more = mapOf("passengerConfirmed" to true))

        val list = myOrders()
        // Tab 0 holds orders still in progress, a pending and b accepted; the titles are sorted
        // because row order is not part of the check.
        assertEquals(listOf("起點a", "起點b"), list.rows(2).map { it.text(R.id.tvFrom) }.sorted())
        val tabs = user.page<MyOrdersFragment>().findViewById<TabLayout>(R.id.tabLayout)
        tabs.getTabAt(1)!!.select()
        // Tab 1 holds finished orders: c, d, and e, which the passenger has already confirmed.
        assertEquals(listOf("起點c", "起點d", "起點e"), list.rows(3).map { it.text(R.id.tvFrom) }.sorted())

        tabs.getTabAt(0)!!.select()
        // a is found by its text, since row order is not fixed.
        val pending = list.rows(2).first { it.text(R.id.tvFrom) == "起點a" }
        assertEquals("等待司機接單...", pending.text(R.id.tvMyOrderStatus))
        pending.press(R.id.btnCancel)
        waitForToast("已取消訂單")
        // Cancelling a pending order deletes its document rather than marking it.
        assertFalse(doc("orders", "a").exists())
        assertEquals("起點b", list.rows(1).single().text(R.id.tvFrom))
    }

    @Test
    fun acceptedOrderDialogCardCallChatVoiceRecordAndComplaint() {
        val uid = user.signUp("阿明", "91234567")
        // 3 points, shown later in the record dialog as earned.
        place("o1", uid, points = 3)
        acceptAsDriver("o1")

        // MainActivity's order-accepted dialog, once per order.
        waitUntil("accepted dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvDialogDriverName) != null }
        // The dialog shows the driver fields that acceptAsDriver wrote.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("陳師傅", dialog.findViewById<TextView>(R.id.tvDialogDriverName).text.toString())
        assertEquals("AB1234", dialog.findViewById<TextView>(R.id.tvDialogDriverPlate).text.toString())
        assertEquals("旺角彌敦道", dialog.findViewById<TextView>(R.id.tvDialogDriverLocation).text.toString())
        assertEquals("+85298765432", dialog.findViewById<TextView>(R.id.tvDialogDriverPhone).text.toString())
        dialog.findViewById<Button>(R.id.btnDialogOk).performClick()
        settle(100)
        // The dialog's OK moves the pager to index 1.
        assertEquals(1, user.view<ViewPager2>(R.id.viewPager).currentItem)
        val shown = ShadowDialog.getShownDialogs().size
        // A later change to the same order adds no dialog: the count of shown dialogs stays the
        // same.
        db.collection("orders").document("o1").update("passengerUnreadCount", 1)
        settle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        val card = myOrders().rows(1).single()
        assertEquals("✅ 已被接單 - 司機：陳師傅（車牌：AB1234）", card.text(R.id.tvAcceptedInfo))
        assertEquals("司機接單位置：旺角彌敦道", card.text(R.id.tvDriverLocation))
        // The passengerUnreadCount of 1 written above lights the chat dot.
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.chatUnreadDot).visibility)

        // Call: the dialer opens on the driver's number.
        card.press(R.id.btnCall)
        // Calling asks for confirmation first.
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        val dial = shadowOf(user.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+85298765432", dial.dataString)

        // Text chat in a dialog: my message is sent, the driver's shows and is marked read.
        card.press(R.id.btnChat)
        val chat = latestDialog()
        chat.findViewById<EditText>(R.id.etChatInput)!!.setText("我喺門口")
        chat.findViewById<Button>(R.id.btnChatSend)!!.performClick()
        val messages = db.collection("chats").document("o1").collection("messages")
        // A driver reply stamped 1 ms after now.
        messages.add(mapOf("senderId" to "driver1", "senderType" to "driver", "message" to "到緊",
            "timestamp" to System.currentTimeMillis() + 1, "isRead" to false))
        val chatList = chat.findViewById<RecyclerView>(R.id.rvChatMessages)!!
        waitUntil("both messages") { chatList.adapter?.itemCount == 2 }
        // The passenger's own message is found by sender and must be stored as sent by the
        // passenger.
        val sent = messages.whereEqualTo("senderId", uid).get().result.documents.single()
        assertEquals("passenger", sent.getString("senderType"))
        // Opening the chat marks the driver's message read; the wait allows for the write to land.
        waitUntil("driver's message read") {
            messages.whereEqualTo("senderId", "driver1").get().result.documents.single().getBoolean("isRead") == true
        }
        chat.dismiss()

        // Voice room.
        card.press(R.id.btnVoice)
        // Voice starts VoiceRoomActivity with the order, the driver's name and the passenger role
        // as extras.
        val voice = shadowOf(user.activity).nextStartedActivity
        assertEquals(VoiceRoomActivity::class.java.name, voice.component!!.className)
        assertEquals("o1", voice.getStringExtra("orderId"))
        assertEquals("陳師傅", voice.getStringExtra("otherName"))
        assertEquals("passenger", voice.getStringExtra("userType"))

        card.press(R.id.btnRecord)
        // The record dialog lists the plate and the order's 3 points as earned.
        assertTrue(latestDialog().message().contains("車牌：AB1234"))
        assertTrue(latestDialog().message().contains("積分：賺到：3分"))

        // Complaint: empty text refused, then written and the order marked.
        fun complain(text: String) {
            // Each complaint starts from a freshly read card of the my-orders list.
            myOrders().rows(1).single().press(R.id.btnComplaint)
            // The complaint dialog's text field is found by searching its decor view.
            latestDialog().window!!.decorView.findEditText()!!.setText(text)
            latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        }
        // Only spaces: refused like empty text, and no complaint document is written.
        complain("  ")
        waitForToast("請輸入投訴內容")
        assertTrue(docs("complaints", "orderId", "o1").isEmpty())
        complain("司機遲到")
        waitForToast("✅ 投訴已提交，管理員會跟進")
        val complaint = docs("complaints", "orderId", "o1").single()
        assertEquals("司機遲到", complaint.getString("content"))
        // The complaint is filed against the order's driver.
        assertEquals("driver1", complaint.getString("againstUserId"))
        assertEquals(true, doc("orders", "o1").getBoolean("hasComplaint"))
        // While the complaint is pending, the card swaps its pickup line for the complaint text.
        waitUntil("complaint card") { myOrders().rows(1).single().text(R.id.tvDriverLocation) == "⚠️ 投訴中，等待管理員處理" }
        // While it is pending, neither a second complaint nor a completion is offered.
        val complained = myOrders().rows(1).single()
        // Both the complete and complaint buttons are gone.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.btnComplete, R.id.btnComplaint).map { complained.findViewById<View>(it).visibility })
    }

    @Test
    fun completionSettlesPointsOnceWhicheverSideConfirmsLast() {
        val uid = user.signUp("阿明", "91234567")
        member("driver1", 20)
        // The passenger's balance reads 5 after the accept, so it starts at 0.
        place("o1", uid, points = 5)
        // Accepting moves the 5 points from the driver to the passenger.
        assertTrue(runBlocking { OrderRepository().acceptOrder("o1", "driver1", "陳師傅", "+85298765432") }.isSuccess)
        // Driver 20 − 5 = 15, passenger 0 + 5 = 5.
        assertEquals(15L, points("driver1"))
        assertEquals(5L, points(uid))

        // The passenger confirms first: nothing is settled yet.
        val card = myOrders().rows(1).single()
        card.press(R.id.btnComplete)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitForToast("✅ 訂單已完成！你賺咗 5 分積分")
        assertEquals(true, doc("orders", "o1").getBoolean("passengerConfirmed"))
        // One side's confirmation leaves the order accepted.
        assertEquals("accepted", doc("orders", "o1").getString("status"))
        assertEquals(5L, points(uid))

        // The driver confirms: the order completes and the passenger pays the platform's 1; the
        // points do not move a second time.
        runBlocking { OrderRepository().confirmComplete("o1", "driver") }
        val order = doc("orders", "o1")
        assertEquals("completed", order.getString("status"))
        // 5 points is under 10, so the fee is 1, and it comes from the passenger: 5 − 1 = 4.
        assertEquals(1L, order.getLong("platformFee"))
        assertEquals(15L, points("driver1"))
        assertEquals(4L, points(uid))
        // The fee is also recorded as platform revenue for the order.
        assertEquals(1L, docs("platformRevenue", "orderId", "o1").single().getLong("fee"))
        // A repeat confirmation moves nothing, so settlement happens once.
        runBlocking { OrderRepository().confirmComplete("o1", "driver") }
        assertEquals(15L, points("driver1"))
        assertEquals(4L, points(uid))

        // The completed card: record and complaint only.
        myOrders()
        // Completed orders are on tab 1.
        user.page<MyOrdersFragment>().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        val done = user.page<MyOrdersFragment>().findViewById<RecyclerView>(R.id.rvMyOrders).rows(1).single()
        assertEquals("✅ 已完成 - 司機：陳師傅", done.text(R.id.tvAcceptedInfo))
        // A finished card has no completion button.
        assertEquals(View.GONE, done.findViewById<View>(R.id.btnComplete).visibility)
        done.press(R.id.btnRecord)
        // The record's last line gives the completed status.
        assertTrue(latestDialog().message().endsWith("狀態：已完成"))
    }

    @Test
    fun pointsRulesOfAcceptCompletionAndCancel() = runBlocking {
        val repo = OrderRepository()
        member("p", 50)
        member("d", 50)
        // Resets both balances to 50 and runs the passenger's confirm on an accepted order the
        // driver has already confirmed, so that one call completes it. Returns passenger points,
        // driver points and the stored fee.
        fun settleWith(points: Int, complaint: Boolean = false): Triple<Long?, Long?, Long?> {
            member("p", 50)
            member("d", 50)
            db.collection("orders").document("x").set(Order(id = "x", passengerId = "p", driverId = "d",
                status = "accepted", pointsRequired = points, hasComplaint = complaint, driverConfirmed = true))
            // settleWith is a plain function inside the test's coroutine, so it needs its own
            // runBlocking; its result is not checked here.
            runBlocking { repo.confirmComplete("x", "passenger") }
            return Triple(points("p"), points("d"), doc("orders", "x").getLong("platformFee"))
        }
        // Positive points moved at accept: the passenger now pays the fee (1 up to 9, then 2).
        assertEquals(Triple(49L, 50L, 1L), settleWith(9))
        // With 10 points the fee is 2, so the passenger has 50 − 2 = 48. The driver stays at 50
        // because the points themselves move at accept, not here.
        assertEquals(Triple(48L, 50L, 2L), settleWith(10))
        // Negative points: the passenger pays, the driver gets them less the fee.
        assertEquals(Triple(47L, 52L, 1L), settleWith(-3))
        // Zero points, or a complaint: nothing moves.
        assertEquals(Triple(50L, 50L, 0L), settleWith(0))
        // Under a complaint nothing moves, yet the order still completes.
        assertEquals(Triple(50L, 50L, 0L), settleWith(9, complaint = true))
        assertEquals("completed", doc("orders", "x").getString("status"))
        // A passenger who cannot pay: nothing is credited, settled or completed.
        assertEquals(Triple(50L, 50L, 0L), settleWith(-60))
        // −60 means the passenger owes 60 while holding 50. A further confirm reports failure, and
        // the order stays accepted and unsettled.
        assertTrue(repo.confirmComplete("x", "passenger").isFailure)
        assertEquals("accepted", doc("orders", "x").getString("status"))
        assertEquals(false, doc("orders", "x").getBoolean("pointsSettled"))

        // Only a pending order can be accepted, once: a second driver is refused and not charged.
        member("d2", 50)
        // A pending 5-point order from p, whose balance settleWith(−60) left at 50.
        db.collection("orders").document("z").set(Order(id = "z", passengerId = "p", pointsRequired = 5))
        assertTrue(repo.acceptOrder("z", "d", "陳師傅", "+85298765432").isSuccess)
        assertTrue(repo.acceptOrder("z", "d2", "李師傅", "+85290000000").isFailure)
        // p 50 + 5 = 55, d 50 − 5 = 45, and d2 keeps 50.
        assertEquals(Triple(55L, 45L, 50L), Triple(points("p"), points("d"), points("d2")))
        assertEquals("d", doc("orders", "z").getString("driverId"))
        // An order that is no longer pending is refused as well.
        db.collection("orders").document("z").update("status", "cancelled")
        assertTrue(repo.acceptOrder("z", "d2", "李師傅", "+85290000000").isFailure)
        assertEquals(50L, points("d2"))

        // Cancelling an accepted order returns the driver's points and takes back the passenger's.
        member("p", 50)
        member("d", 50)
        db.collection("orders").document("y").set(Order(id = "y", passengerId = "p", driverId = "d", status = "accepted", pointsRequired = 4))
        // The accept is reversed, p 50 − 4 = 46 and d 50 + 4 = 54, and the order is deleted.
        assertTrue(repo.cancelOrder("y").isSuccess)
        assertEquals(46L, points("p"))
        assertEquals(54L, points("d"))
        assertFalse(doc("orders", "y").exists())
        // The order is gone, so a second cancel fails.
        assertTrue(repo.cancelOrder("y").isFailure)
        // A passenger who no longer has the points: the cancel fails and the driver is not refunded.
        member("p", 2)
        db.collection("orders").document("y").set(Order(id = "y", passengerId = "p", driverId = "d", status = "accepted", pointsRequired = 4))
        // p holds 2 against the 4 owed, so d stays at the 54 from the previous cancel and the
        // order remains.
        assertTrue(repo.cancelOrder("y").isFailure)
        assertEquals(Triple(2L, 54L, true), Triple(points("p"), points("d"), doc("orders", "y").exists()))
    }

    @Test
    fun driversChatChoiceOpensTheScreenOnce() {
        val uid = user.signUp("阿明", "91234567")
        place("t", uid)
        place("v", uid)
        // My orders is open before the driver's accept is written.
        myOrders()
        acceptAsDriver("t", more = mapOf("driverChatChoice" to "text"))
        // peek leaves the intent queued, so the next line can take it and check its extras.
        waitUntil("chat opened") { shadowOf(user.activity).peekNextStartedActivity()?.component?.className == ChatActivity::class.java.name }
        val chat = shadowOf(user.activity).nextStartedActivity
        assertEquals("t", chat.getStringExtra("orderId"))
        assertEquals("passenger", chat.getStringExtra("userType"))

        acceptAsDriver("v", more = mapOf("driverChatChoice" to "voice"))
        waitUntil("voice room opened") { shadowOf(user.activity).peekNextStartedActivity() != null }
        assertEquals(VoiceRoomActivity::class.java.name, shadowOf(user.activity).nextStartedActivity.component!!.className)
        // A later change to t must not start the chat again.
        db.collection("orders").document("t").update("passengerUnreadCount", 2)
        settle()
        assertEquals(null, shadowOf(user.activity).nextStartedActivity)
        // Nor when the app is opened again.
        val again = AppUser()
        again.goTo(R.id.nav_my_orders)
        again.page<MyOrdersFragment>()
        settle()
        assertEquals(null, shadowOf(again.activity).nextStartedActivity)
    }

    @Test
    fun autoCompleteConfirmsAcceptedOrdersOlderThan15Minutes() {
        val uid = user.signUp("阿明", "91234567")
        // The limit is 15 minutes, or 900,000 ms.
        val now = System.currentTimeMillis()
        listOf("old", "recent", "complained").forEach { place(it, uid) }
        // Accepted 901,000 ms ago, 1 s past the limit.
        acceptAsDriver("old", now - 901_000)
        // Accepted 880,000 ms ago, 20 s short of the limit.
        acceptAsDriver("recent", now - 880_000)
        // Past the limit but under complaint, so it is skipped.
        acceptAsDriver("complained", now - 901_000, mapOf("hasComplaint" to true))

        // The check runs at start-up, so a new AppUser triggers it.
        AppUser()
        waitForToast("⏰ 訂單已超過15分鐘，自動確認完成")
        // Auto-completion sets the same passenger flag as the complete button.
        assertEquals(true, doc("orders", "old").getBoolean("passengerConfirmed"))
        assertEquals(false, doc("orders", "recent").getBoolean("passengerConfirmed"))
        assertEquals(false, doc("orders", "complained").getBoolean("passengerConfirmed"))
    }

    @Test
    fun cardBranchByStatusViewerAndAcceptButton() {
        val me = user.signUp("阿明", "91234567")
        fun bind(order: Order, showAccept: Boolean = true): View {
            // Binds one order straight into a new holder, without a RecyclerView; showAccept is
            // the adapter's switch for the accept panel.
            val adapter = OrderAdapter(listOf(order), prefs, OrderRepository(), showAccept)
            val holder = adapter.onCreateViewHolder(FrameLayout(user.activity), 0)
            adapter.onBindViewHolder(holder, 0)
            return holder.itemView
        }
        // Visibility of the accept, my-order and accepted panels, in that order.
        fun panels(card: View) = listOf(R.id.layoutAccept, R.id.layoutMyOrder, R.id.layoutAccepted)
            .map { card.findViewById<View>(it).visibility == View.VISIBLE }

        // Someone else's pending order offers accept, unless the adapter is told to hide it.
        assertEquals(listOf(true, false, false), panels(bind(Order(passengerId = "other"))))
        assertEquals(listOf(false, false, false), panels(bind(Order(passengerId = "other"), showAccept = false)))
        // My own pending order shows the my-order panel.
        assertEquals(listOf(false, true, false), panels(bind(Order(passengerId = me))))
        assertEquals(listOf(false, false, true), panels(bind(Order(passengerId = me, status = "accepted", driverId = "d"))))
        // Another passenger's order taken by another driver shows me no panel.
        assertEquals(listOf(false, false, false), panels(bind(Order(passengerId = "other", status = "accepted", driverId = "d"))))
        // A completed order shows the accepted panel whoever views it.
        assertEquals(listOf(false, false, true), panels(bind(Order(passengerId = "other", status = "completed"))))
        // A cancelled order shows no panel.
        assertEquals(listOf(false, false, false), panels(bind(Order(passengerId = me, status = "cancelled"))))
        // The driver's card shows the completion button in the panel that holds it.
        val driverCard = bind(Order(passengerId = "other", status = "accepted", driverId = me, pointsRequired = -4))
        assertEquals(listOf(false, true, true), panels(driverCard))
        assertEquals("✅ 完成訂單", driverCard.text(R.id.btnCancel))
        // Prices read from the driver's side: a passenger's +5 costs the driver 5.
        assertEquals("➖ 扣 5 分", bind(Order(passengerId = "other", pointsRequired = 5)).text(R.id.tvPrice))
        // The passenger's −4 reads as 4 earned by the driver.
        assertEquals("➕ 賺 4 分", driverCard.text(R.id.tvPrice))

        // Recycled rows: a driver's row rebound to my pending order offers cancel; my accepted row
        // rebound to a driver's order no longer offers my chat and voice buttons.
        fun rebind(first: Order, second: Order): View {
            // Two orders are bound in turn into one holder, as when a row is recycled, so the
            // second binding has to undo what the first set.
            val adapter = OrderAdapter(listOf(first, second), prefs, OrderRepository())
            val holder = adapter.onCreateViewHolder(FrameLayout(user.activity), 0)
            adapter.onBindViewHolder(holder, 0)
            adapter.onBindViewHolder(holder, 1)
            return holder.itemView
        }
        val driversAccepted = Order(passengerId = "other", status = "accepted", driverId = me)
        // Rebound to my pending order, btnCancel reads as cancel again.
        assertEquals("取消訂單", rebind(driversAccepted, Order(passengerId = me)).text(R.id.btnCancel))
        val mineAccepted = Order(passengerId = me, status = "accepted", driverId = "d", passengerUnreadCount = 1)
        // Once the row shows the driver's order, the contact buttons are hidden.
        assertEquals(View.GONE, rebind(mineAccepted, driversAccepted).findViewById<View>(R.id.layoutContactButtons).visibility)
    }
}
