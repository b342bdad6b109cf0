/*
 * Completes an order from a list row: the repository call runs on the IO dispatcher, then a toast
 * reports the outcome, and a success also fires the adapter's callback.
 */
package com.velnevex.app.ui

import android.widget.Toast
import com.velnevex.app.data.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun completeOrderFromHolder(holder: OrderAdapter.OrderViewHolder, adapter: OrderAdapter, order: Order) {
    val result = withContext(Dispatchers.IO) {
        adapter.repository.confirmComplete(order.id, "driver")
    }
    result.onSuccess {
        Toast.makeText(holder.itemView.context, "✅ 訂單已完成！", Toast.LENGTH_SHORT).show()
        // Skipped when no callback is set.
        adapter.onOrderAccepted?.invoke()
    }.onFailure { e ->
        Toast.makeText(holder.itemView.context, "完成失敗：${e.message}", Toast.LENGTH_SHORT).show()
    }
}
