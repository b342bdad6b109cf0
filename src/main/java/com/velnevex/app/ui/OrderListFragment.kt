/*
 * Shows a live list of orders in a swipe-to-refresh RecyclerView, filtered per user and sometimes
 * held back before display. onCreateView wires up the views. It then reads the member level and
 * the delay setting off the main thread, sets isLevelLoaded, and only then calls loadOrders.
 * loadOrders cancels expired orders, collects the repository's order flow, filters each list, may
 * pause, and rebuilds the adapter. Swipe, accepting an order and a 3-second timer all call
 * loadOrders again, which first cancels the previous collection.
 */
package com.velnevex.app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velnevex.app.R
import com.velnevex.app.data.Order
import com.velnevex.app.data.OrderRepository
import com.velnevex.app.data.UserPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderListFragment : Fragment() {

    private lateinit var repository: OrderRepository
    private lateinit var userPrefs: UserPreferences
    private lateinit var rvOrders: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var emptyView: LinearLayout
    private lateinit var tvOrderCount: TextView
    private var orders: List<Order> = emptyList()
    /**
     * Size of the last filtered list. A larger new size counts as a new order, for example going
     * from 4 entries to 5.
     */
    private var lastOrderCount = 0
    /**
     * Stays "normal" when no user id is stored, so the delay rule still applies with the default
     * delaySeconds.
     */
    private var userLevel = "normal"
    private var delaySeconds = 2
    /**
     * Makes a swipe before the level arrives do nothing, rather than show orders without the
     * normal-member delay.
     */
    private var isLevelLoaded = false
    // 進行中嘅載入；再載入前先取消，唔會疊埋幾個監聽
    private var loadJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_order_list, container, false)

        repository = OrderRepository()
        userPrefs = UserPreferences(requireContext())
        rvOrders = view.findViewById(R.id.rvOrders)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        emptyView = view.findViewById(R.id.emptyView)
        tvOrderCount = view.findViewById(R.id.tvOrderCount)

        rvOrders.layoutManager = LinearLayoutManager(requireContext())
        rvOrders.setHasFixedSize(true)

        swipeRefresh.setOnRefreshListener { loadOrders() }

        // 先載入會員等級，完成後再載入訂單
        viewLifecycleOwner.lifecycleScope.launch {
            val userId = userPrefs.getUserId()
            if (userId.isNotEmpty()) {
                userLevel = withContext(Dispatchers.IO) {
                    repository.getMemberLevel(userId)
                }
                delaySeconds = withContext(Dispatchers.IO) {
                    repository.getDelaySeconds()
                }
            }
            isLevelLoaded = true
            loadOrders()
        }

        return view
    }

    private fun loadOrders() {
        if (!isLevelLoaded) return
        swipeRefresh.isRefreshing = true

        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // 展示新單前：先取消所有已過期的待接單
                withContext(Dispatchers.IO) {
                    repository.cancelExpiredOrders()
                }

                // When a newer list arrives, collectLatest cancels the block still running for the
                // older one, including any pending delay.
                repository.getAllOrders().collectLatest { orderList ->
                    val currentUserId = userPrefs.getUserId()
                    val now = System.currentTimeMillis()
                    // For example, an order this user placed that was accepted 2,500 ms ago is
                    // kept, but at 3,100 ms it is dropped. Accepted orders of other passengers are
                    // always dropped.
                    val filtered = orderList.filter { order ->
                        when {
                            // pending 單一律展示
                            order.isPending -> true
                            // 被自己叫的已接單：接單後 3 秒內才顯示
                            order.isAccepted && order.passengerId == currentUserId -> {
                                (now - order.acceptedAt) < 3_000L
                            }
                            else -> false
                        }
                    }
                    // 有已接單訂單時，3秒後再刷一次，清除超過顯示時間的已接單
                    if (filtered.any { it.isAccepted }) {
                        // Every list that contains an accepted order schedules one more reload in
                        // 3 seconds, so that order drops out once its window has passed.
                        Handler(Looper.getMainLooper()).postDelayed({ if (view != null) loadOrders() }, 3_000L)
                    }
                    val hasNewOrder = filtered.size > lastOrderCount
                    // This is updated before the delay, so a list cancelled mid-delay still sets
                    // the baseline for the next comparison.
                    lastOrderCount = filtered.size

                    // normal 會員有新單時延遲展示訂單
                    if (userLevel == "normal" && hasNewOrder && delaySeconds > 0) {
                        // With delaySeconds 2 the list waits 2,000 ms. Other levels, lists that
                        // did not grow and a zero setting show at once.
                        delay(delaySeconds * 1000L)
                    }

                    orders = filtered
                    tvOrderCount.text = "${orders.size} 單"

                    if (orders.isEmpty()) {
                        emptyView.visibility = View.VISIBLE
                        rvOrders.visibility = View.GONE
                    } else {
                        emptyView.visibility = View.GONE
                        rvOrders.visibility = View.VISIBLE
                        // A fresh adapter is built for each list, and accepting an order in it
                        // reloads the whole list.
                        rvOrders.adapter = OrderAdapter(
                            orders = orders,
                            userPrefs = userPrefs,
                            repository = repository,
                            showAcceptButton = true,
                            onOrderAccepted = { loadOrders() }
                        )
                    }
                    swipeRefresh.isRefreshing = false
                }
            } catch (e: CancellationException) {
                // Replaced by a newer load, or the view is gone: the screen is not touched.
                throw e
            } catch (e: Exception) {
                // Any other failure stops the spinner and shows the empty view, while orders keeps
                // its previous value.
                swipeRefresh.isRefreshing = false
                emptyView.visibility = View.VISIBLE
                rvOrders.visibility = View.GONE
            }
        }
    }
}
