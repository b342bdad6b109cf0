/*
 * Calls confirmComplete with role "passenger" and returns its result without handling it.
 */
package com.velnevex.app.ui

import com.velnevex.app.data.Order

internal class OrderConfirmCompleteAction(
    private val adapter: OrderAdapter,
    private val order: Order
) {
    suspend operator fun invoke() = adapter.repository.confirmComplete(order.id, "passenger")
}
