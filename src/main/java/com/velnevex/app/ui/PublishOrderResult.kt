/*
 * Hands an order to the fragment's repository for publishing and returns its result.
 */
package com.velnevex.app.ui

import com.velnevex.app.data.Order

private suspend fun PublishOrderFragment.publishOrderResult(order: Order) =
    repository.publishOrder(order)
