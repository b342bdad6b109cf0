/*
 * Keeps member points, orders, complaints, app settings and platform fee records in Firestore, and
 * moves points between members as an order goes through its steps. publishOrder stores a pending
 * order; acceptOrder, in one transaction, checks that the order is still pending, moves
 * pointsRequired from driver to passenger and marks it accepted. confirmComplete then records each
 * side's confirmation; on the second one it completes the order and charges the fee from
 * calculatePlatformFee through deductPoints, addPoints and recordPlatformRevenue, unless a
 * complaint holds settlement back for adminSettlePoints. The getters return defaults on failure,
 * the writers wrap errors in Result, and the Flow methods emit live, newest-first order lists.
 */
package com.velnevex.app.data

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class OrderRepository {

    /**
     * One Firestore instance backs every collection reference below, and each transaction runs on
     * it.
     */
    private val db = FirebaseFirestore.getInstance()
    private val ordersCollection = db.collection("orders")
    private val membersCollection = db.collection("members")
    private val revenueCollection = db.collection("platformRevenue")

    // 记录平台抽水（失败时忽略）
    private suspend fun recordPlatformRevenue(orderId: String, fee: Int, orderPoints: Int) {
        try {
            // Both date strings come from the same timestamp, so a record's month always contains
            // its day; they use the device's time zone. Errors are swallowed so a failed log never
            // turns a settlement into a failure result.
            val now = System.currentTimeMillis()
            val month = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.getDefault()).format(java.util.Date(now))
            val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date(now))
            revenueCollection.add(mapOf(
                "orderId" to orderId,
                "fee" to fee,
                "orderPoints" to orderPoints,
                "createdAt" to now,
                "month" to month,
                "day" to day
            )).await()
        } catch (_: Exception) {
        }
    }

    // 获取会员积分
    suspend fun getMemberPoints(userId: String): Int {
        return try {
            // A missing document or field and a failed read all give 0, so callers cannot tell an
            // error from an empty balance.
            val doc = membersCollection.document(userId).get().await()
            doc.getLong("points")?.toInt() ?: 0
        } catch (e: Exception) {
            0
        }
    }

    // 扣积分（先读取再更新）
    suspend fun deductPoints(userId: String, points: Int): Result<Unit> {
        return try {
            val ref = membersCollection.document(userId)
            // The transaction reads the balance, writes only when it covers the amount, and
            // returns the balance it read. Example: balance 5, points 3 writes 2 and returns 5;
            // balance 2, points 3 writes nothing and returns 2.
            val current = db.runTransaction { transaction ->
                val balance = transaction.get(ref).getLong("points")?.toInt() ?: 0
                if (balance >= points) {
                    transaction.update(ref, "points", balance - points)
                }
                balance
            }.await()
            // The check uses the balance from before the deduction, so it matches the condition
            // the transaction used to decide whether to write.
            if (current < points) {
                return Result.failure(Exception("積分不足！需要 $points 分，你得 $current 分"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 加积分
    suspend fun addPoints(userId: String, points: Int): Result<Unit> {
        return try {
            // The increment is applied on the server, so concurrent adds do not overwrite each
            // other; update fails if the member document does not exist.
            membersCollection.document(userId)
                .update("points", com.google.firebase.firestore.FieldValue.increment(points.toLong())).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 修改昵称和电话
    suspend fun updateMemberProfile(userId: String, nickname: String, phone: String): Result<Unit> {
        return try {
            // Only these two fields change; the other member fields are left as they are.
            membersCollection.document(userId).update(mapOf(
                "nickname" to nickname,
                "phone" to phone
            )).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 查询会员等级
    suspend fun getMemberLevel(userId: String): String {
        return try {
            val doc = membersCollection.document(userId).get().await()
            // A missing field or a failed read falls back to "normal".
            doc.getString("level") ?: "normal"
        } catch (e: Exception) {
            "normal"
        }
    }

    // 更新会员等级
    suspend fun updateMemberLevel(userId: String, level: String): Result<Unit> {
        return try {
            membersCollection.document(userId).update("level", level).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 读取延迟秒数（默认2秒）
    suspend fun getDelaySeconds(): Int {
        return try {
            val doc = db.collection("settings").document("app_settings").get().await()
            // A missing document or field, or a read error, gives the default of 2.
            doc.getLong("delay_seconds")?.toInt() ?: 2
        } catch (e: Exception) {
            2
        }
    }

    // 设置延迟秒数
    suspend fun updateDelaySeconds(seconds: Int): Result<Unit> {
        return try {
            // set without merge replaces the whole settings document, leaving only delay_seconds.
            db.collection("settings").document("app_settings")
                .set(mapOf("delay_seconds" to seconds)).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 全部订单（实时）
    fun getAllOrders(): Flow<List<Order>> = callbackFlow {
        // The listener watches the whole collection and re-maps every document on each snapshot;
        // an error emits an empty list instead of closing the flow.
        val listener = ordersCollection.addSnapshotListener { snapshot, e ->
            if (e != null) { trySend(emptyList()); return@addSnapshotListener }
            // 安全地把Firestore快照转成Order列表
            val orders = snapshot?.documents?.mapNotNull { doc ->
                try {
                    // The document id is copied into the object, and documents that fail to map
                    // are dropped.
                    doc.toObject(Order::class.java)?.copy(id = doc.id)
                } catch (ex: Exception) {
                    null
                }
            } ?: emptyList()
            trySend(orders.sortedByDescending { it.createdAt })
        }
        // Removing the listener when the collector stops keeps it from outliving the flow.
        awaitClose { listener.remove() }
    }

    // 待接订单（实时）
    fun getPendingOrders(): Flow<List<Order>> = callbackFlow {
        val listener = ordersCollection
            .whereEqualTo("status", "pending")
            .addSnapshotListener { snapshot, e ->
                if (e != null) { trySend(emptyList()); return@addSnapshotListener }
                val orders = snapshot?.documents?.mapNotNull { doc ->
                    try {
                        doc.toObject(Order::class.java)?.copy(id = doc.id)
                    } catch (ex: Exception) {
                        null
                    }
                } ?: emptyList()
                // One timestamp per snapshot, so each order is either cancelled or emitted, never
                // both.
                val now = System.currentTimeMillis()
                // 自动取消超过5分钟的待接订单
                orders.filter { it.status == "pending" && now - it.createdAt > 5 * 60 * 1000 }
                    .forEach { order ->
                        ordersCollection.document(order.id).update("status", "cancelled")
                            .addOnCompleteListener {  }
                    }
                // Example: an order 300000 ms old is kept; one 300001 ms old is dropped and
                // cancelled above.
                val filtered = orders.filter { now - it.createdAt <= 5 * 60 * 1000 }
                trySend(filtered.sortedByDescending { it.createdAt })
            }
        awaitClose { listener.remove() }
    }

    // 我发的订单（实时）
    fun getMyPublishedOrders(userId: String): Flow<List<Order>> = callbackFlow {
        val listener = ordersCollection
            .whereEqualTo("passengerId", userId)
            .addSnapshotListener { snapshot, e ->
                if (e != null) { trySend(emptyList()); return@addSnapshotListener }
                val orders = snapshot?.documents?.mapNotNull { doc ->
                    try {
                        doc.toObject(Order::class.java)?.copy(id = doc.id)
                    } catch (ex: Exception) {
                        null
                    }
                } ?: emptyList()
                // Unlike the pending feed, every order is emitted; a just-cancelled order still
                // shows "pending" here until the next snapshot brings the new status.
                val now = System.currentTimeMillis()
                // 自动取消超过5分钟没人接的订单
                orders.filter { it.status == "pending" && now - it.createdAt > 5 * 60 * 1000 }
                    .forEach { order ->
                        ordersCollection.document(order.id).update("status", "cancelled")
                            .addOnCompleteListener {  }
                    }
                trySend(orders.sortedByDescending { it.createdAt })
            }
        awaitClose { listener.remove() }
    }

    // 我接的订单（实时）
    fun getMyAcceptedOrders(userId: String): Flow<List<Order>> = callbackFlow {
        // No expiry handling here: accepted orders are listed as stored.
        val listener = ordersCollection
            .whereEqualTo("driverId", userId)
            .addSnapshotListener { snapshot, e ->
                if (e != null) { trySend(emptyList()); return@addSnapshotListener }
                val orders = snapshot?.documents?.mapNotNull { doc ->
                    try {
                        doc.toObject(Order::class.java)?.copy(id = doc.id)
                    } catch (ex: Exception) {
                        null
                    }
                } ?: emptyList()
                trySend(orders.sortedByDescending { it.createdAt })
            }
        awaitClose { listener.remove() }
    }

    suspend fun publishOrder(order: Order): Result<String> {
        return try {
            // document() makes the id on the client, so the stored id field and the document id
            // match, and that id is returned.
            val ref = ordersCollection.document()
            ref.set(order.copy(id = ref.id)).await()
            Result.success(ref.id)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun acceptOrder(orderId: String, driverId: String, driverName: String, driverPhone: String): Result<Unit> {
        return try {
            val ref = ordersCollection.document(orderId)
            // 喺同一個交易入面讀訂單同積分再一次過寫：只有待接單可以接，兩個司機同時接只有一個成功
            db.runTransaction { transaction ->
                val order = transaction.get(ref).toObject(Order::class.java) ?: throw Exception("訂單唔存在")
                // A throw inside the block aborts the transaction with no writes, and the catch
                // below turns it into a failure.
                if (!order.isPending) throw Exception("呢張單已經唔係待接單")
                // 检查并扣除积分
                val required = order.pointsRequired
                // Zero or negative pointsRequired moves nothing at accept time; negative amounts
                // are settled in confirmComplete.
                if (required > 0) {
                    val driverRef = membersCollection.document(driverId)
                    // Both reads happen before any write, as Firestore transactions need. Example:
                    // required 5, driver has 8 → driver 3, passenger +5.
                    val currentPoints = transaction.get(driverRef).getLong("points")?.toInt() ?: 0
                    if (currentPoints < required) {
                        throw Exception("積分不足！接呢單要扣你 $required 分，你得 $currentPoints 分")
                    }
                    transaction.update(driverRef, "points", currentPoints - required)
                    transaction.update(membersCollection.document(order.passengerId), "points",
                        com.google.firebase.firestore.FieldValue.increment(required.toLong()))
                }
                // 更新訂單狀態同司機資料
                transaction.update(ref, mapOf(
                    "status" to "accepted",
                    "driverId" to driverId,
                    "driverName" to driverName,
                    "driverPhone" to driverPhone,
                    "acceptedAt" to System.currentTimeMillis()
                ))
            }.await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 增加對方未讀消息數（自己唔算未讀）
    suspend fun incrementUnreadCount(orderId: String, senderType: String): Result<Unit> {
        return try {
            // A driver's message raises the passenger's count; any other senderType raises the
            // driver's.
            val field = if (senderType == "driver") "passengerUnreadCount" else "driverUnreadCount"
            ordersCollection.document(orderId).update(field, com.google.firebase.firestore.FieldValue.increment(1)).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 清零未讀消息數
    suspend fun clearUnreadCount(orderId: String, readerType: String): Result<Unit> {
        return try {
            // This mirrors incrementUnreadCount: a driver reader clears the driver's counter,
            // anything else clears the passenger's.
            val field = if (readerType == "driver") "driverUnreadCount" else "passengerUnreadCount"
            ordersCollection.document(orderId).update(field, 0).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 雙方點完成才算完結，點完成嗰陣先收平台抽水（抽1/2分）；正數積分接單時已經由司機轉咗俾乘客
    suspend fun confirmComplete(orderId: String, userType: String): Result<Unit> {
        return try {
            val ref = ordersCollection.document(orderId)
            // 喺交易入面讀訂單，對方未確認就即刻寫低自己確認：雙方差唔多同時點，後嗰個一定見到先嗰個
            val order = db.runTransaction { transaction ->
                val current = transaction.get(ref).toObject(Order::class.java) ?: throw Exception("訂單唔存在")
                // The own flag is written in the transaction only when the other side has not
                // confirmed yet; the returned order is the snapshot read before that write.
                val otherConfirmed = if (userType == "driver") current.passengerConfirmed else current.driverConfirmed
                if (!otherConfirmed) transaction.update(ref, if (userType == "driver") "driverConfirmed" else "passengerConfirmed", true)
                current
            }.await()
            // The own flag is set again in the final update, together with any completion fields.
            val updates = mutableMapOf<String, Any>()
            if (userType == "driver") updates["driverConfirmed"] = true
            else updates["passengerConfirmed"] = true
            // 對方已點完成 + 這次點 → 完結
            val alreadyConfirmed = (userType == "driver" && order.passengerConfirmed) ||
                                   (userType == "passenger" && order.driverConfirmed)
            if (alreadyConfirmed) {
                updates["status"] = "completed"
                updates["completedAt"] = System.currentTimeMillis()
                // A complaint or an earlier settlement skips all point moves, and pointsSettled is
                // not set, so adminSettlePoints can still settle later.
                if (!order.hasComplaint && !order.pointsSettled) {
                    val pointsRequired = order.pointsRequired
                    if (pointsRequired > 0) {
                        // Example: pointsRequired 5 → fee 1, passengerActualPoints 4, and the
                        // passenger is charged only the 1.
                        val platformFee = calculatePlatformFee(pointsRequired)
                        val passengerActualPoints = pointsRequired - platformFee
                        // 司機接單時已經俾咗 pointsRequired 分乘客，完成時乘客只付平台抽水
                        deductPoints(order.passengerId, platformFee).getOrThrow()
                        if (platformFee > 0) recordPlatformRevenue(orderId, platformFee, pointsRequired)
                        updates["platformFee"] = platformFee
                        updates["passengerActualPoints"] = passengerActualPoints
                    } else if (pointsRequired < 0) {
                        // Example: pointsRequired -12 → pointsPaid 12, fee 2, the passenger pays
                        // 12 and the driver gets 10.
                        val pointsPaid = -pointsRequired
                        val platformFee = calculatePlatformFee(pointsPaid)
                        val driverActualPoints = pointsPaid - platformFee
                        // 先扣乘客，扣唔到就唔俾司機、唔標記結算
                        deductPoints(order.passengerId, pointsPaid).getOrThrow()
                        if (order.driverId.isNotEmpty() && driverActualPoints > 0)
                            // The addPoints result is not checked; the order is still marked
                            // settled.
                            addPoints(order.driverId, driverActualPoints)
                        if (platformFee > 0) recordPlatformRevenue(orderId, platformFee, pointsPaid)
                        updates["platformFee"] = platformFee
                        updates["driverActualPoints"] = driverActualPoints
                    }
                    // 標記已結算，之後唔會再結算
                    updates["pointsSettled"] = true
                }
            }
            // Status, flags and settlement amounts are written in one update, after any point
            // moves.
            ordersCollection.document(orderId).update(updates).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 管理員審核投訴結算積分，settle=true結算，false唔結算
    suspend fun adminSettlePoints(orderId: String, settle: Boolean): Result<Unit> {
        return try {
            // The order is read outside any transaction, unlike acceptOrder and confirmComplete.
            val doc = ordersCollection.document(orderId).get().await()
            val order = doc.toObject(Order::class.java) ?: return Result.failure(Exception("訂單唔存在"))
            // With settle false, or an order already settled, no points move, but the final update
            // below still runs.
            if (settle && !order.pointsSettled) {
                val pointsRequired = order.pointsRequired
                if (pointsRequired > 0) {
                    // Same amounts as in confirmComplete: for example 5 gives fee 1 and 4 left; a
                    // shortfall throws before any order fields change.
                    val platformFee = calculatePlatformFee(pointsRequired)
                    val passengerActualPoints = pointsRequired - platformFee
                    // 司機接單時已經俾咗 pointsRequired 分乘客，結算時乘客只付平台抽水
                    deductPoints(order.passengerId, platformFee).getOrThrow()
                    if (platformFee > 0) recordPlatformRevenue(orderId, platformFee, pointsRequired)
                    ordersCollection.document(orderId).update(mapOf(
                        "platformFee" to platformFee, "passengerActualPoints" to passengerActualPoints
                    )).await()
                } else if (pointsRequired < 0) {
                    val pointsPaid = -pointsRequired
                    // Example: -9 → pointsPaid 9, fee 1, the driver gets 8.
                    val platformFee = calculatePlatformFee(pointsPaid)
                    val driverActualPoints = pointsPaid - platformFee
                    deductPoints(order.passengerId, pointsPaid).getOrThrow()
                    if (order.driverId.isNotEmpty() && driverActualPoints > 0) addPoints(order.driverId, driverActualPoints)
                    if (platformFee > 0) recordPlatformRevenue(orderId, platformFee, pointsPaid)
                    ordersCollection.document(orderId).update(mapOf(
                        "platformFee" to platformFee, "driverActualPoints" to driverActualPoints
                    )).await()
                }
            }
            // 無論結算同否，都標記已結算同清除投訴標記
            ordersCollection.document(orderId).update(mapOf(
                "pointsSettled" to true, "hasComplaint" to false
            )).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun cancelOrder(orderId: String): Result<Unit> {
        return try {
            // 先讀取訂單
            val doc = ordersCollection.document(orderId).get().await()
            // toObject gives null for a missing document, so no refund or delete is attempted.
            val order = doc.toObject(Order::class.java) ?: return Result.failure(Exception("訂單唔存在"))
            val required = order.pointsRequired
            // 如果已經被接了，就退積分
            if (order.isAccepted && order.driverId.isNotEmpty() && required > 0) {
                // 先收回乘客接單時收到嘅積分，收唔到就唔退、唔刪單
                deductPoints(order.passengerId, required).getOrThrow()
                // 退還司機接單扣除嘅積分
                addPoints(order.driverId, required)
            }
            // The order is deleted, not marked cancelled, so it disappears from all the feeds
            // above.
            ordersCollection.document(orderId).delete().await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 提交投訴，同時標記訂單有投訴
    suspend fun submitComplaint(
        orderId: String, fromUserId: String, fromName: String, fromPhone: String,
        againstUserId: String, againstName: String, content: String, type: String
    ): Result<Unit> {
        return try {
            // The complaint and the order flag are two separate writes; if the second fails, the
            // complaint document stays and the result is failure.
            db.collection("complaints").add(mapOf(
                "orderId" to orderId,
                "fromUserId" to fromUserId,
                "fromName" to fromName,
                "fromPhone" to fromPhone,
                "againstUserId" to againstUserId,
                "againstName" to againstName,
                "content" to content,
                "type" to type,
                "status" to "未處理",
                "createdAt" to System.currentTimeMillis()
            )).await()
            // 標記訂單有投訴（完成時唔會自動結算積分）
            ordersCollection.document(orderId).update(mapOf(
                "hasComplaint" to true,
                "complaintBy" to "passenger"
            )).await()
            // complaintBy is always "passenger", whichever user filed it.
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 刪除超過2分鐘仲未被接嘅待接訂單，返回刪除數量
    suspend fun cancelExpiredOrders(): Result<Int> {
        return try {
            val now = System.currentTimeMillis()
            // A one-time query, unlike the live pending feed, and its cutoff is 2 minutes instead
            // of 5.
            val pendingOrders = ordersCollection.whereEqualTo("status", "pending").get().await()
            var count = 0
            pendingOrders.documents.forEach { doc ->
                val order = doc.toObject(Order::class.java) ?: return@forEach
                // Example: 120001 ms since createdAt deletes; exactly 120000 keeps the order.
                if (now - order.createdAt > 2 * 60 * 1000) {
                    // Deletes run one at a time; an error stops the loop, keeps earlier deletes
                    // and returns failure instead of a count.
                    ordersCollection.document(doc.id).delete().await()
                    count++
                }
            }
            Result.success(count)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 計算平台抽水
    private fun calculatePlatformFee(orderPoints: Int): Int {
        // Tiers: 0 or below → 0, 1 to 9 → 1, 10 and up → 2; so 9 gives 1 and 10 gives 2.
        return when {
            orderPoints <= 0 -> 0
            orderPoints <= 9 -> 1
            else -> 2  // 10點或以上每次2分
        }
    }
}
