/*
 * Confirms completion of one order through the repository with the role string "passenger". On
 * success it shows a points toast, stops location tracking and fires the adapter's callback. On
 * failure it toasts the error message.
 */
package com.velnevex.app.ui

import android.widget.Toast
import com.velnevex.app.data.Order
import com.velnevex.app.service.LocationTrackingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OrderCompleteAction(
    private val pointsRequired: Int,
    private val holder: OrderAdapter.OrderViewHolder,
    private val adapter: OrderAdapter,
    private val order: Order
) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.IO) {
            adapter.repository.confirmComplete(order.id, "passenger")
        }
        if (result.isSuccess) {
            // The message depends only on the constructor's pointsRequired, not on the result: 10
            // reports ten points earned, -10 reports ten deducted, and 0 reports completion alone.
            val displayMsg = when {
                pointsRequired > 0 -> "✅ 訂單已完成！你賺咗 ${pointsRequired} 分積分"
                pointsRequired < 0 -> "✅ 訂單已完成！你扣咗 ${-pointsRequired} 分積分"
                else -> "✅ 訂單已完成！"
            }
            Toast.makeText(holder.itemView.context, displayMsg, Toast.LENGTH_SHORT).show()
            // 自動停止位置追蹤
            LocationTrackingService.stop(holder.itemView.context)
            adapter.onOrderAccepted?.invoke()
        } else {
            Toast.makeText(holder.itemView.context, "完成失敗：${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
