/*
 * Files a complaint about an order's driver: the repository call runs on the IO dispatcher with
 * the complainant's details from the adapter's user prefs, and a toast then shows success or the
 * error message.
 */
package com.velnevex.app.ui

import android.widget.Toast
import com.velnevex.app.data.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitComplaintAndNotify(holder: OrderAdapter.OrderViewHolder, adapter: OrderAdapter, order: Order, reason: String) {
    val result = withContext(Dispatchers.IO) {
        // A null driver id is passed as an empty string.
        adapter.repository.submitComplaint(
            order.id,
            adapter.userPrefs.userId,
            adapter.userPrefs.nickname,
            adapter.userPrefs.phone,
            order.driverId ?: "",
            order.driverName,
            reason,
            "投訴司機"
        )
    }
    result.onSuccess {
        Toast.makeText(holder.itemView.context, "✅ 投訴已提交，管理員會跟進", Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        Toast.makeText(holder.itemView.context, "投訴失敗：${e.message}", Toast.LENGTH_SHORT).show()
    }
}
