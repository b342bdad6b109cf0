/*
 * Shows orders between a passenger and a driver as RecyclerView rows and wires the actions the
 * current viewer may take on each one. onBindViewHolder fills the shared fields and hides the
 * optional buttons. It then picks one branch by order status and by comparing the saved user id
 * with the order's passenger and driver ids. Each branch sets which panels are visible and
 * attaches click listeners that open dialogs and start actions in main-thread coroutines.
 * showChatDialog keeps a Firestore listener on the order's chat messages only while its dialog is
 * open, feeding DialogChatAdapter, and onOrderSnapshot replaces one order in the backing list from
 * a query snapshot and redraws its row.
 */
package com.velnevex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velnevex.app.R
import com.velnevex.app.VoiceRoomActivity
import com.velnevex.app.data.Order
import com.velnevex.app.data.OrderRepository
import com.velnevex.app.data.UserPreferences
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Binds each order to one of several card layouts chosen by order status and by whether the
 * current user is its passenger or its driver. When showAcceptButton is false, pending orders from
 * other people show no action panel. onOrderAccepted is called after every successful accept,
 * cancel and completion confirmation (not after a complaint), so callers can use it as a general
 * refresh hook.
 */
class OrderAdapter(
    private val orders: List<Order>,
    internal val userPrefs: UserPreferences,
    internal val repository: OrderRepository,
    private val showAcceptButton: Boolean = true,
    internal val onOrderAccepted: (() -> Unit)? = null
) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>() {

    /**
     * Looks up every view of item_order once per row; each id must exist in that layout, because a
     * null from findViewById fails the non-null property when the holder is built.
     */
    class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvFrom: TextView = view.findViewById(R.id.tvFrom)
        val tvPrice: TextView = view.findViewById(R.id.tvPrice)
        val tvTo: TextView = view.findViewById(R.id.tvTo)
        val tvPassenger: TextView = view.findViewById(R.id.tvPassenger)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        val tvRemark: TextView = view.findViewById(R.id.tvRemark)
        val tvRemainTime: TextView = view.findViewById(R.id.tvRemainTime)
        val layoutTags: LinearLayout = view.findViewById(R.id.layoutTags)
        val layoutAccept: LinearLayout = view.findViewById(R.id.layoutAccept)
        val layoutMyOrder: LinearLayout = view.findViewById(R.id.layoutMyOrder)
        val layoutAccepted: LinearLayout = view.findViewById(R.id.layoutAccepted)
        val btnAccept: Button = view.findViewById(R.id.btnAccept)
        val btnCancel: Button = view.findViewById(R.id.btnCancel)
        val btnCall: Button = view.findViewById(R.id.btnCall)
        val btnChat: Button = view.findViewById(R.id.btnChat)
        val chatUnreadDot: View = view.findViewById(R.id.chatUnreadDot)
        val btnVoice: Button = view.findViewById(R.id.btnVoice)
        val layoutContactButtons: LinearLayout = view.findViewById(R.id.layoutContactButtons)
        val btnComplete: Button = view.findViewById(R.id.btnComplete)
        val btnComplaint: Button = view.findViewById(R.id.btnComplaint)
        val btnRecord: Button = view.findViewById(R.id.btnRecord)
        val tvDriverLocation: TextView = view.findViewById(R.id.tvDriverLocation)
        val tvAcceptedInfo: TextView = view.findViewById(R.id.tvAcceptedInfo)
        val tvMyOrderStatus: TextView = view.findViewById(R.id.tvMyOrderStatus)
    }

    /**
     * Every row inflates the same item_order layout, so the different cards come only from
     * toggling the visibility of its panels in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_order, parent, false)
        return OrderViewHolder(view)
    }

    /**
     * Fills the fields every card shares, hides the optional buttons, then lets exactly one branch
     * of the when below set the panels and listeners; because rows are recycled, each branch must
     * set every view it relies on.
     */
    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val order = orders[position]

        holder.tvFrom.text = order.fromLocation
        holder.tvTo.text = order.toLocation

        // The card shows the negated cost. For example, pointsRequired 5 gives points -5, shown as
        // a 5-point deduction in red, and pointsRequired -3 gives points 3, shown as 3 points
        // earned in green.
        val points = -order.pointsRequired
        holder.tvPrice.text = when {
            points > 0 -> "➕ 賺 $points 分"
            points < 0 -> "➖ 扣 ${-points} 分"
            else -> "0分"
        }
        holder.tvPrice.setTextColor(
            when {
                points > 0 -> android.graphics.Color.parseColor("#4CAF50")
                points < 0 -> android.graphics.Color.parseColor("#FF4444")
                else -> android.graphics.Color.parseColor("#888888")
            }
        )

        holder.tvPassenger.text = order.passengerName
        // An empty time gives an empty label rather than a bare clock icon.
        holder.tvTime.text = if (order.time.isNotEmpty()) "⏰ ${order.time}" else ""

        // The tags container is shown and hidden together with the remark, so a row with no remark
        // leaves no empty tag area.
        if (order.remark.isNotEmpty()) {
            holder.tvRemark.text = order.remark
            holder.tvRemark.visibility = View.VISIBLE
            holder.layoutTags.visibility = View.VISIBLE
        } else {
            holder.tvRemark.visibility = View.GONE
            holder.layoutTags.visibility = View.GONE
        }

        // These start hidden on every bind so a recycled row cannot keep buttons from its last
        // order; only the branches that need them turn them back on.
        holder.tvRemainTime.visibility = View.GONE
        holder.btnComplete.visibility = View.GONE
        holder.btnComplaint.visibility = View.GONE
        holder.btnRecord.visibility = View.GONE

        // Both checks compare against the same id, so a user who is both passenger and driver of
        // an order matches whichever branch comes first below.
        val myId = userPrefs.getUserId()
        val isPassenger = order.passengerId == myId
        val isDriver = order.driverId == myId

        // Branches are tried in order and the first match wins: passenger branches come before the
        // driver branch, and the final two catch accepted orders the viewer is not part of and any
        // other status.
        when {
            order.isPending && showAcceptButton && !isPassenger -> {
                holder.layoutAccept.visibility = View.VISIBLE
                holder.layoutMyOrder.visibility = View.GONE
                holder.layoutAccepted.visibility = View.GONE

                // The dialog is created before its custom view so the confirm and cancel listeners
                // below can close it; setView must happen before show.
                holder.btnAccept.setOnClickListener {
                    val dialog = AlertDialog.Builder(holder.itemView.context).create()
                    val dv = LayoutInflater.from(holder.itemView.context)
                        .inflate(R.layout.dialog_confirm_accept, null)
                    val dialogFrom = dv.findViewById<TextView>(R.id.tvDialogFrom)
                    val dialogTo = dv.findViewById<TextView>(R.id.tvDialogTo)
                    val dialogPassenger = dv.findViewById<TextView>(R.id.tvDialogPassenger)
                    val btnConfirm = dv.findViewById<Button>(R.id.btnConfirm)
                    val btnCancelDialog = dv.findViewById<Button>(R.id.btnCancelDialog)

                    dialogFrom.text = order.fromLocation
                    dialogTo.text = order.toLocation
                    dialogPassenger.text = "乘客：${order.passengerName}"

                    // The dialog closes before the accept starts, so a second tap cannot start
                    // another accept from this dialog.
                    btnConfirm.setOnClickListener {
                        dialog.dismiss()
                        // A new main-thread scope runs the action, so the toast in the catch block
                        // is shown on the UI thread; any Throwable the action throws ends up as
                        // that single failure message.
                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                // The action object is built with the row, this adapter, the order
                                // and the viewer id, then invoked at once.
                                OrderAcceptAction(holder, this@OrderAdapter, order, myId)()
                            } catch (e: Throwable) {
                                Toast.makeText(holder.itemView.context, "❌ 接單失敗，請再試", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                    btnCancelDialog.setOnClickListener { dialog.dismiss() }
                    dialog.setView(dv)
                    dialog.show()
                }
            }

            order.isPending && isPassenger -> {
                holder.layoutAccept.visibility = View.GONE
                holder.layoutMyOrder.visibility = View.VISIBLE
                holder.layoutAccepted.visibility = View.GONE
                holder.tvMyOrderStatus.text = "等待司機接單..."
                // A recycled row may carry the driver's completion label on this button.
                holder.btnCancel.text = "取消訂單"

                // Cancelling has no confirmation dialog: one tap starts the cancel action.
                holder.btnCancel.setOnClickListener {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            OrderCancelAction(holder, this@OrderAdapter, order)()
                        } catch (e: Throwable) {
                            Toast.makeText(holder.itemView.context, "❌ 取消失敗", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            // btnCall is made visible here because the completed branch hides it, and this holder
            // may have been bound to a completed order before.
            order.isAccepted && isPassenger -> {
                holder.layoutAccept.visibility = View.GONE
                holder.layoutMyOrder.visibility = View.GONE
                holder.layoutAccepted.visibility = View.VISIBLE
                holder.btnCall.visibility = View.VISIBLE

                // Contact buttons are hidden once both sides have confirmed completion
                val bothConfirmed = order.passengerConfirmed && order.driverConfirmed
                holder.layoutContactButtons.visibility = if (bothConfirmed) View.GONE else View.VISIBLE
                // For example, with passengerUnreadCount 2 and at most one side confirmed, the dot
                // shows; once both sides confirm, the dot hides together with the contact buttons.
                holder.chatUnreadDot.visibility = if (!bothConfirmed && order.passengerUnreadCount > 0) View.VISIBLE else View.GONE

                // The plate part is appended only when a plate is recorded, so an empty plate
                // leaves just the driver name.
                holder.tvAcceptedInfo.text = "✅ 已被接單 - 司機：${order.driverName}" +
                    if (order.driverPlate.isNotEmpty()) "（車牌：${order.driverPlate}）" else ""

                holder.btnCall.text = "📞 聯絡司機 ${order.driverName} (${order.driverPhone})"

                // Picks the completion label and location text for three cases: the passenger's
                // complaint is pending, the passenger has confirmed but the driver has not, or
                // neither.
                if (order.hasComplaint && order.complaintBy == "passenger") {
                    holder.btnComplete.visibility = View.GONE
                    holder.btnComplaint.visibility = View.GONE
                    holder.tvDriverLocation.text = "⚠️ 投訴中，等待管理員處理"
                } else if (order.passengerConfirmed && !order.driverConfirmed) {
                    holder.btnComplete.visibility = View.VISIBLE
                    holder.btnComplete.isEnabled = false
                    holder.btnComplete.text = "⏳ 等待司機確認"
                    // The Long literal is converted to an Int ARGB colour (an opaque grey),
                    // because 0xFFBDBDBD is larger than Int.MAX_VALUE.
                    holder.btnComplete.setBackgroundColor(0xFFBDBDBD.toInt())
                    holder.btnComplaint.visibility = View.VISIBLE
                    holder.tvDriverLocation.text = if (order.driverPickupLocationText.isNotEmpty()) {
                        "司機接單位置：${order.driverPickupLocationText}"
                    } else {
                        "司機接單位置：載入中..."
                    }
                } else {
                    holder.btnComplete.visibility = View.VISIBLE
                    holder.btnComplete.isEnabled = true
                    holder.btnComplete.text = "✅ 確認完成"
                    // Restores the drawable background, since a recycled row may still carry the
                    // flat grey colour set in the waiting case.
                    holder.btnComplete.setBackgroundResource(R.drawable.bg_accept_button)
                    holder.btnComplaint.visibility = View.VISIBLE
                    holder.tvDriverLocation.text = if (order.driverPickupLocationText.isNotEmpty()) {
                        "司機接單位置：${order.driverPickupLocationText}"
                    } else {
                        "司機接單位置：載入中..."
                    }
                }

                holder.btnCall.setOnClickListener {
                    // A separate UserPreferences is built from the row's context; it only supplies
                    // the user id for the voice-room extra.
                    val prefs = UserPreferences(holder.itemView.context)
                    AlertDialog.Builder(holder.itemView.context)
                        .setTitle("聯絡司機")
                        .setMessage("你想點聯絡司機 ${order.driverName}？")
                        .setPositiveButton("📞 打電話") { _, _ ->
                            val intent = Intent(Intent.ACTION_DIAL)
                            // ACTION_DIAL opens the dialer with the number filled in and leaves
                            // the user to place the call.
                            intent.data = Uri.parse("tel:${order.driverPhone}")
                            holder.itemView.context.startActivity(intent)
                        }
                        .setNegativeButton("💬 文字對話") { _, _ ->
                            showChatDialog(holder, order, order.driverName, "passenger")
                        }
                        .setNeutralButton("🎙️ 語音對話") { _, _ ->
                            val intent = Intent(holder.itemView.context, VoiceRoomActivity::class.java)
                            // The voice room gets the order id, the other party's name, the
                            // viewer's id and the passenger role as extras under these keys.
                            intent.putExtra("orderId", order.id)
                            intent.putExtra("otherName", order.driverName)
                            intent.putExtra("userId", prefs.getUserId())
                            intent.putExtra("userType", "passenger")
                            holder.itemView.context.startActivity(intent)
                        }
                        .show()
                }

                // Opens the same chat dialog as the text option in the call dialog, with the
                // viewer as passenger.
                holder.btnChat.setOnClickListener {
                    showChatDialog(holder, order, order.driverName, "passenger")
                }

                // Starts the same voice room, with the same extras, as the voice option in the
                // call dialog.
                holder.btnVoice.setOnClickListener {
                    val prefs = UserPreferences(holder.itemView.context)
                    val intent = Intent(holder.itemView.context, VoiceRoomActivity::class.java)
                    intent.putExtra("orderId", order.id)
                    intent.putExtra("otherName", order.driverName)
                    intent.putExtra("userId", prefs.getUserId())
                    intent.putExtra("userType", "passenger")
                    holder.itemView.context.startActivity(intent)
                }

                // These lines run after the branch above, so the visibility values set here are
                // the ones finally shown for the complete and complaint buttons. While the
                // passenger's complaint is pending both stay hidden.
                val complaintPending = order.hasComplaint && order.complaintBy == "passenger"
                // For example, once passengerConfirmed is true and there is no complaint, the
                // complete button is hidden but the complaint button stays.
                holder.btnComplete.visibility = if (order.passengerConfirmed || complaintPending) View.GONE else View.VISIBLE
                holder.btnComplaint.visibility = if (complaintPending) View.GONE else View.VISIBLE
                holder.btnRecord.visibility = View.VISIBLE

                // The action receives pointsRequired with its stored sign as its first argument,
                // together with the row, this adapter and the order.
                holder.btnComplete.setOnClickListener {
                    AlertDialog.Builder(holder.itemView.context)
                        .setTitle("完成訂單確認")
                        .setMessage("你確定司機已經完成呢單訂單嗎？\n\n（司機都要確認先會正式完成同結算分數）")
                        .setPositiveButton("確定完成") { _, _ ->
                            CoroutineScope(Dispatchers.Main).launch {
                                try {
                                    OrderCompleteAction(order.pointsRequired, holder, this@OrderAdapter, order)()
                                } catch (e: Throwable) {
                                    Toast.makeText(holder.itemView.context, "❌ 操作失敗", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }

                // An empty or whitespace-only reason only shows a toast; the AlertDialog still
                // closes after the positive button, so the user has to open it again.
                holder.btnComplaint.setOnClickListener {
                    val input = EditText(holder.itemView.context)
                    input.hint = "請輸入投訴內容"
                    input.setPadding(40, 30, 40, 30)

                    AlertDialog.Builder(holder.itemView.context)
                        .setTitle("投訴司機")
                        .setMessage("投訴司機：${order.driverName}\n請輸入投訴內容：")
                        .setView(input)
                        .setPositiveButton("提交投訴") { _, _ ->
                            val reason = input.text.toString().trim()
                            if (reason.isEmpty()) {
                                Toast.makeText(holder.itemView.context, "請輸入投訴內容", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            submitComplaint(order, reason, holder)
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }

                holder.btnRecord.setOnClickListener {
                    // Timestamps are read as epoch milliseconds and shown in the device's default
                    // locale.
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    // Here pointsRequired keeps its stored sign, while the card price negates it:
                    // pointsRequired 5 reads as 5 earned in this record and as a 5-point deduction
                    // on the card.
                    val pts = order.pointsRequired
                    val pointsText = when {
                        pts > 0 -> "賺到：${pts}分"
                        pts < 0 -> "付出：${-pts}分"
                        else -> "0分"
                    }
                    val info = StringBuilder()
                    info.append("訂單編號：${order.id}\n")
                    info.append("起點：${order.fromLocation}\n")
                    info.append("終點：${order.toLocation}\n")
                    info.append("乘客：${order.passengerName}\n")
                    info.append("乘客電話：${order.passengerPhone}\n")
                    info.append("司機：${order.driverName}\n")
                    info.append("司機電話：${order.driverPhone}\n")
                    if (order.driverPlate.isNotEmpty()) {
                        info.append("車牌：${order.driverPlate}\n")
                    }
                    if (order.driverPickupLocationText.isNotEmpty()) {
                        info.append("司機接單位：${order.driverPickupLocationText}\n")
                    }
                    info.append("積分：${pointsText}\n")
                    // ifEmpty puts a fixed placeholder in place of an empty remark.
                    info.append("備註：${order.remark.ifEmpty { "無" }}\n")
                    // createdAt is always formatted; acceptedAt and completedAt are added only
                    // when above zero, so zero counts as not yet set.
                    info.append("下單時間：${sdf.format(Date(order.createdAt))}")
                    if (order.acceptedAt > 0) {
                        info.append("\n接單時間：${sdf.format(Date(order.acceptedAt))}")
                    }
                    if (order.completedAt > 0) {
                        info.append("\n完成時間：${sdf.format(Date(order.completedAt))}")
                    }
                    // The status is shown as stored on the order, while the completed branch
                    // writes a fixed label instead.
                    info.append("\n狀態：${order.status}")

                    AlertDialog.Builder(holder.itemView.context)
                        .setTitle("📋 訂單記錄")
                        .setMessage(info.toString())
                        .setPositiveButton("關閉", null)
                        .show()
                }
            }

            // Reached only when the viewer is this order's driver and not also its passenger,
            // because the passenger branch above would match first.
            order.isAccepted && isDriver -> {
                holder.layoutAccept.visibility = View.GONE
                // The panel holds btnCancel, which this branch shows as the completion button.
                holder.layoutMyOrder.visibility = View.VISIBLE
                holder.layoutAccepted.visibility = View.VISIBLE
                holder.btnCall.visibility = View.VISIBLE
                // A recycled row may still show a passenger's chat and voice buttons and unread dot.
                holder.layoutContactButtons.visibility = View.GONE

                holder.tvAcceptedInfo.text = "✅ 已接單 - 乘客：${order.passengerName}"
                holder.btnCall.text = "📞 聯絡乘客 ${order.passengerName} (${order.passengerPhone})"

                // The driver's call button goes straight to the dialer, with no chat or voice
                // choice.
                holder.btnCall.setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:${order.passengerPhone}")
                    holder.itemView.context.startActivity(intent)
                }

                // btnCancel is relabelled as the completion button here; the pending-passenger
                // branch sets its label back to cancel when a row is reused.
                holder.btnCancel.text = "✅ 完成訂單"
                holder.btnCancel.visibility = View.VISIBLE
                holder.btnCancel.setOnClickListener {
                    // From the driver's side the cost is negated: pointsRequired 5 gives pts -5
                    // and a message that 5 points will be deducted, and pointsRequired -4 gives 4
                    // points earned.
                    val pts = -order.pointsRequired
                    val ptsText = when {
                        pts > 0 -> "完成後你會賺 ${pts} 分積分"
                        pts < 0 -> "完成後你會扣 ${-pts} 分積分"
                        else -> "呢單唔使加減積分"
                    }

                    AlertDialog.Builder(holder.itemView.context)
                        .setTitle("完成訂單確認")
                        .setMessage("你確定已經完成呢單訂單嗎？$ptsText。\n\n（司機都要確認先會正式完成同結算分數）")
                        .setPositiveButton("確定完成") { _, _ ->
                            CoroutineScope(Dispatchers.Main).launch {
                                try {
                                    // Runs inside the coroutine with this row, this adapter and
                                    // the order; any Throwable shows the failure toast.
                                    completeOrderFromHolder(holder, this@OrderAdapter, order)
                                } catch (e: Throwable) {
                                    Toast.makeText(holder.itemView.context, "❌ 操作失敗", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }

            // Matches any viewer, including one who is neither passenger nor driver, because this
            // branch does not check the viewer's role.
            order.isCompleted -> {
                holder.layoutAccept.visibility = View.GONE
                holder.layoutMyOrder.visibility = View.GONE
                holder.layoutAccepted.visibility = View.VISIBLE
                holder.btnCall.visibility = View.GONE
                holder.layoutContactButtons.visibility = View.GONE
                holder.btnComplete.visibility = View.GONE
                holder.btnComplaint.visibility = View.VISIBLE
                holder.btnRecord.visibility = View.VISIBLE

                // The label names the other party by role; a viewer who is neither party sees only
                // the completed text.
                holder.tvAcceptedInfo.text = when {
                    isPassenger -> "✅ 已完成 - 司機：${order.driverName}"
                    isDriver -> "✅ 已完成 - 乘客：${order.passengerName}"
                    else -> "✅ 已完成"
                }

                // Unlike the accepted card, a missing pickup text here shows a not-recorded
                // placeholder instead of a loading one.
                holder.tvDriverLocation.text = if (order.driverPickupLocationText.isNotEmpty()) {
                    "司機接單位：${order.driverPickupLocationText}"
                } else {
                    "司機接單位：未有記錄"
                }

                // Builds the same record text as the accepted passenger card, but with a fixed
                // completed status line.
                holder.btnRecord.setOnClickListener {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    val pts = order.pointsRequired
                    val pointsText = when {
                        pts > 0 -> "賺到：${pts}分"
                        pts < 0 -> "付出：${-pts}分"
                        else -> "0分"
                    }
                    val info = StringBuilder()
                    info.append("訂單編號：${order.id}\n")
                    info.append("起點：${order.fromLocation}\n")
                    info.append("終點：${order.toLocation}\n")
                    info.append("乘客：${order.passengerName}\n")
                    info.append("乘客電話：${order.passengerPhone}\n")
                    info.append("司機：${order.driverName}\n")
                    info.append("司機電話：${order.driverPhone}\n")
                    if (order.driverPlate.isNotEmpty()) {
                        info.append("車牌：${order.driverPlate}\n")
                    }
                    if (order.driverPickupLocationText.isNotEmpty()) {
                        info.append("司機接單位：${order.driverPickupLocationText}\n")
                    }
                    info.append("積分：${pointsText}\n")
                    info.append("備註：${order.remark.ifEmpty { "無" }}\n")
                    info.append("下單時間：${sdf.format(Date(order.createdAt))}")
                    if (order.acceptedAt > 0) {
                        info.append("\n接單時間：${sdf.format(Date(order.acceptedAt))}")
                    }
                    if (order.completedAt > 0) {
                        info.append("\n完成時間：${sdf.format(Date(order.completedAt))}")
                    }
                    info.append("\n狀態：已完成")

                    AlertDialog.Builder(holder.itemView.context)
                        .setTitle("📋 訂單記錄")
                        .setMessage(info.toString())
                        .setPositiveButton("關閉", null)
                        .show()
                }

                holder.btnComplaint.setOnClickListener {
                    // The other party: the driver when the viewer is the passenger, otherwise the
                    // passenger.
                    val otherName = if (isPassenger) order.driverName else order.passengerName
                    // For a viewer who is neither party, isPassenger is false, so the complaint is
                    // addressed to the passenger.
                    val otherRole = if (isPassenger) "司機" else "乘客"

                    val input = EditText(holder.itemView.context)
                    input.hint = "請輸入投訴內容"
                    input.setPadding(40, 30, 40, 30)

                    AlertDialog.Builder(holder.itemView.context)
                        .setTitle("投訴$otherRole")
                        .setMessage("投訴$otherRole：${otherName}\n請輸入投訴內容：")
                        .setView(input)
                        .setPositiveButton("提交投訴") { _, _ ->
                            val reason = input.text.toString().trim()
                            if (reason.isEmpty()) {
                                Toast.makeText(holder.itemView.context, "請輸入投訴內容", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            // The reason is already trimmed and non-empty when it gets here.
                            submitComplaint(order, reason, holder)
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }

            // An accepted order the viewer is not part of shows no action panel at all.
            order.isAccepted -> {
                holder.layoutAccept.visibility = View.GONE
                holder.layoutMyOrder.visibility = View.GONE
                holder.layoutAccepted.visibility = View.GONE
            }

            else -> {
                holder.layoutAccept.visibility = View.GONE
                holder.layoutMyOrder.visibility = View.GONE
                holder.layoutAccepted.visibility = View.GONE
            }
        }
    }

    /**
     * Counts the list given to the constructor, so any change to that list must be followed by a
     * notify call.
     */
    override fun getItemCount() = orders.size

    /**
     * Opens a chat dialog on the order's message subcollection. It listens for changes while the
     * dialog is shown, marks the other side's messages as read, sends new messages, and removes
     * the listener when the dialog is dismissed.
     */
    private fun showChatDialog(
        holder: OrderViewHolder,
        order: Order,
        otherName: String,
        userType: String
    ) {
        val context = holder.itemView.context
        val db = FirebaseFirestore.getInstance()
        val myId = userPrefs.getUserId()

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_chat, null)
        val rvMessages = dialogView.findViewById<RecyclerView>(R.id.rvChatMessages)
        val etInput = dialogView.findViewById<EditText>(R.id.etChatInput)
        val btnSend = dialogView.findViewById<Button>(R.id.btnChatSend)
        dialogView.findViewById<TextView>(R.id.tvChatTitle).text = "💬 同 $otherName 對話"

        rvMessages.layoutManager = LinearLayoutManager(context)
        val messageList = mutableListOf<ChatMessage>()
        // Declared before it is assigned so the dismiss listener below can capture it and stop the
        // query.
        var snapshotListener: ListenerRegistration? = null

        snapshotListener = db.collection("chats")
            .document(order.id)
            .collection("messages")
            .orderBy("timestamp")
            .addSnapshotListener { snapshot, e ->
                if (e != null) return@addSnapshotListener
                snapshot?.let {
                    // Each snapshot rebuilds the whole list from scratch; missing fields become an
                    // empty string, 0 or false, so a message with no timestamp shows the epoch
                    // time.
                    messageList.clear()
                    for (doc in it.documents) {
                        val msg = ChatMessage(
                            id = doc.id,
                            senderId = doc.getString("senderId") ?: "",
                            senderType = doc.getString("senderType") ?: "",
                            message = doc.getString("message") ?: "",
                            timestamp = doc.getLong("timestamp") ?: 0L,
                            isRead = doc.getBoolean("isRead") ?: false
                        )
                        messageList.add(msg)
                    }

                    // A new adapter is set on each snapshot instead of notifying the old one,
                    // which resets the view; the scroll below then moves it back to the newest
                    // message.
                    val adapter = DialogChatAdapter(messageList, myId)
                    rvMessages.adapter = adapter

                    if (messageList.isNotEmpty()) {
                        rvMessages.scrollToPosition(messageList.size - 1)
                    }

                    // Mark the other side's unread messages as read
                    for (msg in messageList) {
                        if (msg.senderId != myId && !msg.isRead) {
                            db.collection("chats")
                                .document(order.id)
                                .collection("messages")
                                .document(msg.id)
                                .update("isRead", true)
                        }
                    }
                }
            }

        btnSend.setOnClickListener {
            val text = etInput.text.toString().trim()
            if (text.isNotEmpty()) {
                // The timestamp comes from the sender's device clock in milliseconds, and the
                // query's orderBy uses this value.
                val msg = hashMapOf(
                    "senderId" to myId,
                    "senderType" to userType,
                    "message" to text,
                    "timestamp" to System.currentTimeMillis(),
                    "isRead" to false
                )

                db.collection("chats")
                    .document(order.id)
                    .collection("messages")
                    .add(msg)
                    .addOnFailureListener {
                        Toast.makeText(context, "發送失敗", Toast.LENGTH_SHORT).show()
                    }

                // The input is cleared as soon as the write is issued, before it succeeds, so a
                // failed send shows a toast but loses the typed text.
                etInput.text.clear()
            }
        }

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setOnDismissListener {
                // Removing the registration on dismiss stops updates and read-marking once the
                // chat is closed.
                snapshotListener?.remove()
            }
            .create()

        dialog.show()
    }

    inner class DialogChatAdapter(
        private val list: List<ChatMessage>,
        private val myId: String
    ) : RecyclerView.Adapter<DialogChatAdapter.MessageViewHolder>() {

        /**
         * The casts in onBindViewHolder assume both text views sit directly inside a LinearLayout
         * in item_chat_message.
         */
        inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
            val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_message, parent, false)
            return MessageViewHolder(view)
        }

        /**
         * Both branches set the gravity of both parents and the bubble background, so a recycled
         * row never keeps the other side's alignment.
         */
        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val msg = list[position]
            val isMine = msg.senderId == myId

            holder.tvMessage.text = msg.message

            if (isMine) {
                (holder.tvMessage.parent as LinearLayout).gravity = Gravity.END
                holder.tvMessage.setBackgroundResource(R.drawable.bg_chat_mine)
                (holder.tvTime.parent as LinearLayout).gravity = Gravity.END
            } else {
                (holder.tvMessage.parent as LinearLayout).gravity = Gravity.START
                holder.tvMessage.setBackgroundResource(R.drawable.bg_chat_other)
                (holder.tvTime.parent as LinearLayout).gravity = Gravity.START
            }

            // Only hour and minute are shown, so messages from different days look alike.
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            holder.tvTime.text = sdf.format(Date(msg.timestamp))
        }

        override fun getItemCount() = list.size
    }

    /**
     * Rejects an empty reason itself as well, then runs the complaint action in a main-thread
     * coroutine; any Throwable shows the failure toast.
     */
    private fun submitComplaint(order: Order, reason: String, holder: OrderViewHolder) {
        if (reason.isEmpty()) {
            Toast.makeText(holder.itemView.context, "請輸入投訴內容", Toast.LENGTH_SHORT).show()
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            try {
                submitComplaintAndNotify(holder, this@OrderAdapter, order, reason)
            } catch (e: Throwable) {
                Toast.makeText(holder.itemView.context, "❌ 提交失敗，請再試", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /**
         * Brings the order's row up to date from a snapshot of its query. An error or a missing
         * snapshot changes nothing.
         */
        fun onOrderSnapshot(
            list: List<*>, recyclerView: RecyclerView, adapter: OrderAdapter, currentUserId: String,
            fs: FirebaseFirestore, order: Order, value: QuerySnapshot?, e: FirebaseFirestoreException?
        ) {
            if (e != null || value == null) return
            // The index is searched by order id in the given list; entries that are not Orders
            // never match.
            val index = list.indexOfFirst { (it as? Order)?.id == order.id }
            val doc = value.documents.firstOrNull { it.id == order.id }
            // The document id is copied into the object, so the row keeps the id even when the
            // stored fields do not hold one.
            val fresh = doc?.toObject(Order::class.java)?.copy(id = doc.id)
            // Nothing changes when the order is no longer in the list or the snapshot has no
            // document with its id.
            if (index < 0 || fresh == null) return
            @Suppress("UNCHECKED_CAST")
            (list as? MutableList<Order>)?.set(index, fresh)
            // The list index is used as the adapter position, so list must be the same list that
            // backs adapter.
            adapter.notifyItemChanged(index)
        }
    }
}
