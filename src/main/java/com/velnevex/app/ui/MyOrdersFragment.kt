/*
 * Shows the orders the current user has published, split into two tabs and fed by a flow from
 * OrderRepository. Each emission replaces the cached order list and then calls updateUI, which
 * filters that list for the selected tab and attaches a new adapter. While the first tab is
 * selected, an emission that holds an accepted order with a driver chat choice opens a text chat
 * or a voice room for it. The IDs of orders already opened are stored in shared preferences, so
 * returning to the page does not open the same order again. onCreateView sets up the views,
 * repository and preferences before it calls loadMyOrders, which needs them.
 */
package com.velnevex.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnevex.app.ChatActivity
import com.velnevex.app.R
import com.velnevex.app.VoiceRoomActivity
import com.velnevex.app.data.Order
import com.velnevex.app.data.OrderRepository
import com.velnevex.app.data.UserPreferences
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MyOrdersFragment : Fragment() {

    private lateinit var tabLayout: TabLayout
    private lateinit var rvMyOrders: RecyclerView
    private lateinit var emptyView: LinearLayout

    private lateinit var repository: OrderRepository
    private lateinit var userPrefs: UserPreferences
    /**
     * Value 0 is the published tab and 1 is the records tab, matching the order in which the tabs
     * are added below.
     */
    private var currentTab = 0

    // 本地快取所有訂單
    private var publishedOrders: List<Order> = emptyList()
    // 待接單的訂單 ID
    private var pendingOrderIds: Set<String> = emptySet()
    // 已跳轉過的 driverChatChoice 訂單 ID，防止重複跳轉（存喺本機，重新打開頁面都記得）
    private var handledChatChoiceOrderIds: Set<String> = emptySet()
    /**
     * The getter calls requireContext on every access, so it only works while the fragment is
     * attached.
     */
    private val handledChatChoicePrefs get() = requireContext().getSharedPreferences("handled_chat_choices", Context.MODE_PRIVATE)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_my_orders, container, false)

        repository = OrderRepository()
        userPrefs = UserPreferences(requireContext())
        // The stored IDs are read before collection starts, so orders handled on earlier visits
        // are skipped.
        handledChatChoiceOrderIds = handledChatChoicePrefs.getStringSet("order_ids", emptySet()) ?: emptySet()

        tabLayout = view.findViewById(R.id.tabLayout)
        rvMyOrders = view.findViewById(R.id.rvMyOrders)
        emptyView = view.findViewById(R.id.emptyView)

        rvMyOrders.layoutManager = LinearLayoutManager(requireContext())
        rvMyOrders.setHasFixedSize(true)

        tabLayout.addTab(tabLayout.newTab().setText("我發佈的"))
        tabLayout.addTab(tabLayout.newTab().setText("我的記錄"))

        // Changing tabs only refilters the cached list; it does not fetch again.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentTab = tab.position
                updateUI()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        loadMyOrders()
        return view
    }

    private fun loadMyOrders() {
        val userId = userPrefs.getUserId()
        // The view lifecycle scope stops collection when the view is destroyed. collectLatest
        // cancels work on an older emission if a newer one arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            repository.getMyPublishedOrders(userId).collectLatest { orders ->
                // ✅ 檢查是否有新的「已接單」訂單（司機選擇了聊天）
                if (currentTab == 0) {
                    val acceptedWithChoice = orders.filter { order ->
                        order.isAccepted && order.driverChatChoice != null &&
                                !handledChatChoiceOrderIds.contains(order.id)
                    }
                    // Only the first eligible order is handled per emission. For example, if
                    // orders A and B both qualify, A opens now and B waits for a later emission.
                    acceptedWithChoice.firstOrNull()?.let { order ->
                        handledChatChoiceOrderIds = handledChatChoiceOrderIds + order.id
                        handledChatChoicePrefs.edit().putStringSet("order_ids", handledChatChoiceOrderIds).apply()
                        // For any other choice value, the order is still marked as handled but no
                        // screen opens.
                        when (order.driverChatChoice) {
                            "text" -> {
                                val intent = Intent(requireContext(), ChatActivity::class.java).apply {
                                    putExtra("orderId", order.id)
                                    putExtra("otherName", order.driverName)
                                    putExtra("userType", "passenger")
                                }
                                startActivity(intent)
                            }
                            "voice" -> {
                                val intent = Intent(requireContext(), VoiceRoomActivity::class.java).apply {
                                    putExtra("orderId", order.id)
                                    putExtra("otherName", order.driverName)
                                    putExtra("userId", userPrefs.getUserId())
                                    putExtra("userType", "passenger")
                                }
                                startActivity(intent)
                            }
                        }
                    }
                }

                pendingOrderIds = orders.filter { it.isPending }.map { it.id }.toSet()
                publishedOrders = orders
                updateUI()
            }
        }
    }

    private fun updateUI() {
        // An accepted order whose passenger has confirmed leaves the first tab and shows in the
        // records tab.
        val displayList = if (currentTab == 0) {
            // 我發佈的：待接單與已接單，乘客確認後從列表消失
            publishedOrders.filter { order ->
                (order.isPending || order.isAccepted) && !order.passengerConfirmed
            }
        } else {
            // 我的記錄：已完成、已取消或乘客已確認的訂單
            publishedOrders.filter { order ->
                order.isCompleted || order.isCancelled || order.passengerConfirmed
            }
        }

        if (displayList.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            rvMyOrders.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            rvMyOrders.visibility = View.VISIBLE
            // A new adapter is built on every call rather than the existing one being updated,
            // with the accept button hidden for the user's own orders.
            val adapter = OrderAdapter(displayList, userPrefs, repository, showAcceptButton = false)
            rvMyOrders.adapter = adapter
        }
    }
}
