/*
 * Accepts one order for the current driver from a list row. The repository call runs on the IO
 * dispatcher. On success, the row switches to its accepted layout, the adapter's callback fires,
 * location tracking starts and the dialer opens with the passenger's number. On failure, only an
 * error toast appears.
 */
package com.velnevex.app.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.velnevex.app.data.Order
import com.velnevex.app.service.LocationTrackingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OrderAcceptAction(
    private val holder: OrderAdapter.OrderViewHolder,
    private val adapter: OrderAdapter,
    private val order: Order,
    private val currentUserId: String
) {
    suspend operator fun invoke() {
        // Only the repository call leaves the caller's dispatcher, and the view changes below run
        // after it returns, so invoke must be called from a main-thread coroutine.
        val result = withContext(Dispatchers.IO) {
            adapter.repository.acceptOrder(
                orderId = order.id,
                driverId = currentUserId,
                driverName = adapter.userPrefs.nickname,
                driverPhone = adapter.userPrefs.phone
            )
        }
        if (result.isSuccess) {
            holder.layoutAccept.visibility = View.GONE
            holder.layoutAccepted.visibility = View.VISIBLE
            holder.btnCall.visibility = View.VISIBLE
            holder.tvAcceptedInfo.text = "✅ 已接單 - ${adapter.userPrefs.nickname}"
            holder.btnCall.text = "📞 撥打 ${order.passengerName} 電話 (${order.passengerPhone})"
            adapter.onOrderAccepted?.invoke()
            // 自動啟動位置追蹤
            LocationTrackingService.start(holder.itemView.context, order.id)
            // 自動打給乘客
            val intent = Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:${order.passengerPhone}")
            }
            holder.itemView.context.startActivity(intent)
        } else {
            Toast.makeText(holder.itemView.context, "接單失敗：${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
