/*
 * Cancels one order through the repository on the IO dispatcher. It then either toasts a
 * confirmation and fires the adapter's onOrderAccepted callback, or toasts the failure's message.
 */
package com.velnevex.app.ui

import android.widget.Toast
import com.velnevex.app.data.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OrderCancelAction(
    private val holder: OrderAdapter.OrderViewHolder,
    private val adapter: OrderAdapter,
    private val order: Order
) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.IO) {
            adapter.repository.cancelOrder(order.id)
        }
        if (result.isSuccess) {
            Toast.makeText(holder.itemView.context, "已取消訂單", Toast.LENGTH_SHORT).show()
            // This fires only on success, so a failed cancel leaves the listener untouched.
            adapter.onOrderAccepted?.invoke()
        } else {
            Toast.makeText(holder.itemView.context, "取消失敗：${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
