/*
 * Hosts either a registration fragment or the main ViewPager2 with bottom navigation, choosing by
 * the login state held in UserPreferences. When a login is stored, a Firebase user is ensured
 * (anonymously if needed) before setupMainUI runs, and every listener and check starts only from
 * setupMainUI. setupMainUI validates the member record and wires navigation. It then starts two
 * Firestore snapshot listeners (passenger announcements and this passenger's orders) and several
 * one-shot background queries for unread messages, important announcements and overdue accepted
 * orders. The listeners are kept in fields so forceLogout and onDestroy can remove them, and two
 * in-memory ID sets shared by the callbacks stop the same dialog from appearing twice in one
 * activity instance.
 */
package com.velnevex.app

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.velnevex.app.adapter.ViewPagerAdapter
import com.velnevex.app.data.Order
import com.velnevex.app.data.UserPreferences
import com.velnevex.app.ui.RegisterFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    
    /**
     * Readable from outside the activity but assigned only in onCreate; every user-ID and
     * read-announcement lookup below goes through it.
     */
    lateinit var userPrefs: UserPreferences
        private set
    private lateinit var viewPager: ViewPager2
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var registerContainer: FrameLayout
    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    /**
     * Held so the registration can be removed before re-registering, on forced logout and in
     * onDestroy; null until setupMainUI first starts it.
     */
    private var announcementListener: ListenerRegistration? = null
    private var orderAcceptedListener: ListenerRegistration? = null
    /**
     * True while the main UI is shown and false while the register screen is; setupMainUI reads it
     * right after checkAccountValid to decide whether to continue.
     */
    private var isRegistered = false
    
    // 記錄已通知的接單訂單 ID，避免重複彈窗
    private val notifiedAcceptedOrderIds = mutableSetOf<String>()
    // 今次啟動已彈出嘅重要公告 ID：一次性檢查同即時監聽唔會重複彈同一條
    private val shownImportantIds = mutableSetOf<String>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        userPrefs = UserPreferences(this)
        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()
        // A stored login alone decides the first screen; no network call is made before this
        // choice.
        isRegistered = userPrefs.isLoggedIn()
        
        viewPager = findViewById(R.id.viewPager)
        bottomNav = findViewById(R.id.bottomNav)
        registerContainer = findViewById(R.id.registerContainer)
        
        if (!isRegistered) {
            showRegisterScreen()
        } else {
            ensureFirebaseAuthThenSetupUI()
        }
    }
    
    /**
     * Runs on IO so awaiting sign-in does not block the main thread; a sign-in failure is
     * swallowed and the main UI is set up either way.
     */
    private fun ensureFirebaseAuthThenSetupUI() {
        // 確認 Firebase Auth 是否有效，無效則匿名登入
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (auth.currentUser == null) {
                    auth.signInAnonymously().await()
                }
            } catch (_: Exception) {}
            
            withContext(Dispatchers.Main) {
                setupMainUI()
            }
        }
    }
    
    /**
     * Public so other screens can return here; replace keeps at most one RegisterFragment in the
     * container.
     */
    fun showRegisterScreen() {
        isRegistered = false
        registerContainer.visibility = View.VISIBLE
        viewPager.visibility = View.GONE
        bottomNav.visibility = View.GONE
        supportFragmentManager.beginTransaction()
            .replace(R.id.registerContainer, RegisterFragment())
            .commit()
    }
    
    fun setupMainUI() {
        isRegistered = true
        registerContainer.visibility = View.GONE
        viewPager.visibility = View.VISIBLE
        bottomNav.visibility = View.VISIBLE
        
        // Drops the register fragment left from a previous registration so it does not stay
        // attached inside the hidden container.
        val fragment = supportFragmentManager.findFragmentById(R.id.registerContainer)
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
        
        // Only the empty-user-ID case logs out before the next line runs; the Firestore existence
        // check finishes later on IO and, if the member document is gone, logs out after the main
        // UI has already been set up.
        checkAccountValid()
        // 賬戶狀態異常已經登出並返回註冊頁，唔再設定主頁
        if (!isRegistered) return
        
        val adapter = ViewPagerAdapter(this)
        viewPager.adapter = adapter
        // Swiping is off, so pages change only through the bottom navigation or the setCurrentItem
        // calls in this class.
        viewPager.isUserInputEnabled = false
        
        bottomNav.setOnItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                // Page positions 0 to 3 follow the menu order, which onPageSelected relies on when
                // it checks the menu item at the same index.
                R.id.nav_publish -> viewPager.setCurrentItem(0)
                R.id.nav_my_orders -> viewPager.setCurrentItem(1)
                R.id.nav_messages -> viewPager.setCurrentItem(2)
                R.id.nav_settings -> viewPager.setCurrentItem(3)
            }
            true
        }
        
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                bottomNav.menu.getItem(position).isChecked = true
            }
        })
        
        // 開始監聽
        startAnnouncementListener()
        // These run once per setupMainUI call, while the two listeners keep reporting changes
        // until removed.
        checkUnreadMessages()
        checkImportantAnnouncements()
        startOrderAcceptedListener()
        startAutoCompleteCheck()
    }
    
    private fun checkAccountValid() {
        val userId = userPrefs.getUserId()
        if (userId.isEmpty()) {
            forceLogout("賬戶狀態異常，請重新登入")
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Only a missing members document triggers logout; an exception such as a network
                // error is swallowed and leaves the user logged in.
                val userDoc = db.collection("members").document(userId).get().await()
                if (!userDoc.exists()) {
                    FirebaseAuth.getInstance().signOut()
                    withContext(Dispatchers.Main) {
                        forceLogout("❌ 賬戶已被管理員刪除，請重新註冊")
                    }
                }
            } catch (_: Exception) {}
        }
    }
    
    // ★ 強制登出並返回註冊頁面
    private fun forceLogout(message: String) {
        // 停止監聽舊用戶嘅訂單同公告，重新登入後 setupMainUI 會再開始
        announcementListener?.remove()
        orderAcceptedListener?.remove()
        userPrefs.logout()
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        showRegisterScreen()
    }
    
    // ★ 自動確認完成（訂單已超過15分鐘）
    private fun startAutoCompleteCheck() {
        val userId = userPrefs.getUserId()
        if (userId.isEmpty()) return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // A new repository is made per check; confirmComplete returns a Result and only a
                // success shows the toast.
                val repo = com.velnevex.app.data.OrderRepository()
                val ordersSnapshot = db.collection("orders")
                    .whereEqualTo("passengerId", userId)
                    .whereEqualTo("status", "accepted")
                    .get().await()
                // Documents that fail to map to Order are dropped, and the Firestore document ID
                // replaces whatever id the mapped object had.
                val orders = ordersSnapshot.documents.mapNotNull { doc ->
                    try { doc.toObject(Order::class.java)?.copy(id = doc.id) } catch (_: Exception) { null }
                }
                val now = System.currentTimeMillis()
                for (order in orders) {
                    // Example: accepted at 1,000,000 ms with now at 1,900,000 ms gives a gap of
                    // 900,000, equal to the timeout, so the order qualifies if it has no complaint
                    // and the passenger has not confirmed; an acceptedAt of 0 is skipped.
                    if (order.acceptedAt > 0 && (now - order.acceptedAt) >= AUTO_COMPLETE_TIMEOUT
                        && order.hasComplaint == false && order.passengerConfirmed == false) {
                        val result = repo.confirmComplete(order.id, "passenger")
                        if (result.isSuccess) {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(this@MainActivity, "⏰ 訂單已超過15分鐘，自動確認完成", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }
    
    private fun checkImportantAnnouncements() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Takes at most the five newest important passenger announcements, newest first,
                // so the loop below meets the newest unread one first.
                val importantSnapshot = db.collection("announcements")
                    .whereEqualTo("target", "passenger")
                    .whereEqualTo("isImportant", true)
                    .orderBy("createdAt", Query.Direction.DESCENDING)
                    .limit(5)
                    .get()
                    .await()
                
                // 同即時監聽用同一份已讀記錄
                val readIds = userPrefs.getReadAnnouncementIds()
                
                // Shows at most one dialog per run: the first unread announcement with non-empty
                // content ends the loop, and unread ones with empty content are passed over.
                for (doc in importantSnapshot.documents) {
                    val id = doc.id
                    if (!readIds.contains(id)) {
                        val content = doc.getString("content") ?: ""
                        if (content.isNotEmpty()) {
                            withContext(Dispatchers.Main) {
                                // Adding the ID stops the live listener from showing it again, but
                                // it is saved as read only when the user taps the button; if the
                                // listener already showed it, the add fails and nothing appears
                                // here.
                                if (shownImportantIds.add(id)) AlertDialog.Builder(this@MainActivity)
                                    .setTitle("⭐ 重要通知")
                                    .setMessage(content)
                                    .setPositiveButton("知道咗") { _, _ ->
                                        userPrefs.addReadAnnouncementId(id)
                                    }
                                    .setCancelable(false)
                                    .show()
                            }
                            // Breaks even when the dialog was suppressed, so older unread
                            // announcements are not tried in that case.
                            break
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }
    
    private fun checkUnreadMessages() {
        val userId = userPrefs.getUserId()
        if (userId.isEmpty()) return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                var hasNew = false
                var newTitle = ""
                var newContent = ""
                var latestTime = 0L
                
                // Only this user's unread complaint replies are fetched; their read flag is not
                // changed here.
                val notifSnapshot = db.collection("notifications")
                    .whereEqualTo("userId", userId)
                    .whereEqualTo("type", "complaint_reply")
                    .whereEqualTo("isRead", false)
                    .get().await()
                
                // Keeps the newest by createdAt; a missing createdAt reads as 0 and can never win,
                // since latestTime starts at 0.
                for (doc in notifSnapshot.documents) {
                    val createdAt = doc.getLong("createdAt") ?: 0L
                    if (createdAt > latestTime) {
                        latestTime = createdAt
                        hasNew = true
                        newTitle = doc.getString("title") ?: "投訴處理結果"
                        newContent = doc.getString("content") ?: ""
                    }
                }
                
                val lastViewAnnouncement = userPrefs.getLastViewAnnouncementTime()
                val annSnapshot = db.collection("announcements")
                    .whereEqualTo("target", "passenger")
                    .get().await()
                for (doc in annSnapshot.documents) {
                    val createdAt = doc.getLong("createdAt") ?: 0L
                    // An announcement must be newer than both the last announcement view time and
                    // the best item so far. Example: a reply at 1000 and an announcement at 1500
                    // with last view at 1200 shows the announcement; with last view at 1600 the
                    // reply stays.
                    if (createdAt > lastViewAnnouncement && createdAt > latestTime) {
                        latestTime = createdAt
                        hasNew = true
                        newTitle = "📢 " + (doc.getString("title") ?: "系統公告")
                        newContent = doc.getString("content") ?: ""
                    }
                }
                
                // One dialog summarises only the single newest item, from whichever source it
                // came.
                if (hasNew) {
                    withContext(Dispatchers.Main) {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("🔔 你有新消息")
                            .setMessage(newTitle + "\n\n" + newContent)
                            .setPositiveButton("去睇") { _, _ ->
                                viewPager.setCurrentItem(2)
                                bottomNav.menu.getItem(2).isChecked = true
                            }
                            .setNegativeButton("稍後", null)
                            .show()
                    }
                }
            } catch (_: Exception) {}
        }
    }
    
    private fun startOrderAcceptedListener() {
        val userId = userPrefs.getUserId()
        if (userId.isEmpty()) return
        
        // 先清除舊的 listener
        orderAcceptedListener?.remove()
        
        // Listens to all of this passenger's orders, not only accepted ones, so each snapshot
        // carries every order and the status test below picks out the accepted ones.
        orderAcceptedListener = db.collection("orders")
            .whereEqualTo("passengerId", userId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                
                snapshot?.documents?.forEach { doc ->
                    val status = doc.getString("status") ?: ""
                    val orderId = doc.id
                    
                    // The ID set lives only in memory, so within one activity instance each
                    // accepted order pops up once, while a new instance shows a dialog again for
                    // orders still accepted.
                    if (status == "accepted" && !notifiedAcceptedOrderIds.contains(orderId)) {
                        notifiedAcceptedOrderIds.add(orderId)
                        
                        val driverName = doc.getString("driverName") ?: "未知司機"
                        val driverPhone = doc.getString("driverPhone") ?: ""
                        val driverPlate = doc.getString("driverPlate") ?: ""
                        val driverLocationRaw = doc.getString("driverPickupLocationText") ?: ""
                        // 如果仍在定位中或空白，改為顯示「香港」
                        val originText = if (driverLocationRaw.isNotEmpty() && driverLocationRaw != "定位中...") {
                            driverLocationRaw
                        } else {
                            "香港"
                        }
                        
                        showOrderAcceptedDialog(driverName, driverPhone, driverPlate, originText)
                    }
                }
            }
    }
    
    // ★ 接單彈窗（顯示司機完整資料 + 出發地）
    private fun showOrderAcceptedDialog(
        driverName: String,
        driverPhone: String,
        driverPlate: String,
        driverLocation: String
    ) {
        // Inflated with a null parent because the AlertDialog supplies the container.
        val dialogView = layoutInflater.inflate(R.layout.dialog_order_accepted, null)
        dialogView.findViewById<android.widget.TextView>(R.id.tvDialogDriverName).text = driverName
        dialogView.findViewById<android.widget.TextView>(R.id.tvDialogDriverPlate).text =
            if (driverPlate.isNotEmpty()) driverPlate else "未提供"
        dialogView.findViewById<android.widget.TextView>(R.id.tvDialogDriverLocation).text = driverLocation
        dialogView.findViewById<android.widget.TextView>(R.id.tvDialogDriverPhone).text =
            if (driverPhone.isNotEmpty()) driverPhone else "未提供"
        
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        // The dialog is not cancelable and has no builder buttons, so this OK button is the only
        // way to close it; it also opens the orders page at index 1.
        dialogView.findViewById<android.widget.Button>(R.id.btnDialogOk).setOnClickListener {
            dialog.dismiss()
            viewPager.setCurrentItem(1)
            bottomNav.menu.getItem(1).isChecked = true
        }
        dialog.show()
    }
    
    private fun startAnnouncementListener() {
        // 先移除舊的 listener
        announcementListener?.remove()
        
        // Unlike checkImportantAnnouncements, this listener ignores important announcements older
        // than 24 hours.
        announcementListener = db.collection("announcements")
            .whereEqualTo("target", "passenger")  // 只監聽乘客公告
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                // An empty result means there is nothing to show, so no filtering is attempted.
                if (snapshot == null || snapshot.isEmpty) return@addSnapshotListener
                
                // 取得 24 小時內的公告（過期自動隱藏）
                val twentyFourHoursAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
                val readIds = userPrefs.getReadAnnouncementIds()
                
                // 找到最新的未讀重要公告
                val latestAnnouncement = snapshot.documents
                    .filter { doc ->
                        val isImportant = doc.getBoolean("isImportant") ?: false
                        val createdAt = doc.getLong("createdAt") ?: 0L
                        // A missing isImportant counts as false and a missing createdAt as 0, so
                        // both are filtered out.
                        isImportant && createdAt >= twentyFourHoursAgo && !readIds.contains(doc.id)
                    }
                    .sortedByDescending { it.getLong("createdAt") ?: 0L }
                    .firstOrNull()
                
                latestAnnouncement?.let { doc ->
                    val id = doc.id
                    val title = doc.getString("title") ?: "重要公告"
                    val content = doc.getString("content") ?: ""
                    showAnnouncementDialog(id, title, content)
                }
            }
    }
    
    private fun showAnnouncementDialog(announcementId: String, title: String, content: String) {
        // Skips IDs already shown this run by either path; here the ID is marked read as soon as
        // the dialog appears, not when the button is tapped.
        if (!shownImportantIds.add(announcementId)) return
        // 标记为已读
        userPrefs.addReadAnnouncementId(announcementId)
        
        AlertDialog.Builder(this)
            .setTitle("📢 $title")
            .setMessage(content)
            .setPositiveButton("確定") { _, _ -> }
            .setCancelable(false)
            .show()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Removes both listeners so their callbacks stop firing into a destroyed activity.
        announcementListener?.remove()
        orderAcceptedListener?.remove()
    }
    
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back never leaves a page or the register screen on its own; it only asks whether to
        // finish the activity.
        AlertDialog.Builder(this)
            .setTitle("確認退出")
            .setMessage("確定要退出程式嗎？")
            .setPositiveButton("確定退出") { _, _ -> finish() }
            .setNegativeButton("取消", null)
            .show()
    }
    
    companion object {
        // 15分鐘 = 900秒 = 900000毫秒
        private const val AUTO_COMPLETE_TIMEOUT = 900000L
    }
}
