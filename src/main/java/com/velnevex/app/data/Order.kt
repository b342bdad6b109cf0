/*
 * Holds one ride order's passenger, route, driver, confirmation, points, location and chat-count
 * data, with a default for every property so an order can be built with no arguments. The status
 * string drives both the four flags and the display label.
 */
package com.velnevex.app.data

/**
 * createdAt defaults to the clock time when the constructor runs, while copy() keeps the source
 * order's value.
 */
data class Order(
    val id: String = "",
    val passengerId: String = "",
    val passengerName: String = "",
    val passengerPhone: String = "",
    val fromLocation: String = "",
    val toLocation: String = "",
    val time: String = "",
    val remark: String = "",
    val status: String = "pending", // pending, accepted, completed, cancelled
    val driverId: String = "",
    val driverName: String = "",
    val driverPhone: String = "",
    val driverPlate: String = "",
    val pointsRequired: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val acceptedAt: Long = 0,
    val completedAt: Long = 0,
    val driverConfirmed: Boolean = false,
    val passengerConfirmed: Boolean = false,
    val hasComplaint: Boolean = false,
    val complaintBy: String = "",
    val pointsSettled: Boolean = false,
    val driverLat: Double = 0.0,
    val driverLng: Double = 0.0,
    val driverLocationUpdatedAt: Long = 0,
    val driverLocationText: String = "",
    val driverPickupLat: Double = 0.0,
    val driverPickupLng: Double = 0.0,
    val driverPickupLocationText: String = "",
    val platformFee: Int = 0,
    val driverActualPoints: Int = 0,
    val driverChatChoice: String? = null, // null = not chosen yet
    val driverUnreadCount: Int = 0,
    val passengerUnreadCount: Int = 0
) {
    /**
     * Each flag is an exact string match, so a status with other casing or spacing leaves all four
     * false.
     */
    val isPending get() = status == "pending"
    val isAccepted get() = status == "accepted"
    val isCompleted get() = status == "completed"
    val isCancelled get() = status == "cancelled"
    /**
     * Unknown statuses fall through unchanged, so "expired" displays as "expired".
     */
    fun getStatusText() = when (status) {
        "pending" -> "待接單"
        "accepted" -> "已接單"
        "completed" -> "已完成"
        "cancelled" -> "已取消"
        else -> status
    }
}
