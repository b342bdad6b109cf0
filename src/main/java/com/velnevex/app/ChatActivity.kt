/*
 * Shows a live chat for one order, reading and writing Firestore documents under
 * chats/{orderId}/messages. onCreate reads the order details from the intent, clears the unread
 * count through OrderRepository, wires the buttons and starts loadMessages. Its snapshot listener
 * rebuilds messageList and the adapter on each change, then marks the other side's messages as
 * read. sendMessage adds a message document and, once the write succeeds, calls
 * incrementUnreadCount. The voice button checks the member's voice_enabled flag before opening
 * VoiceRoomActivity, and onDestroy detaches the listener.
 */
package com.velnevex.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velnevex.app.data.OrderRepository
import com.velnevex.app.data.UserPreferences
import com.velnevex.app.ui.ChatMessage
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity() {

    private lateinit var tvTitle: TextView
    private lateinit var btnBack: TextView
    private lateinit var btnVoice: TextView
    private lateinit var rvMessages: RecyclerView
    private lateinit var etMessage: EditText
    private lateinit var btnSend: Button
    private lateinit var db: FirebaseFirestore
    private lateinit var userPrefs: UserPreferences
    lateinit var orderRepository: OrderRepository

    /**
     * An empty orderId turns off unread clearing, message loading and sending, since each checks
     * it before touching Firestore.
     */
    private var orderId: String = ""
    private var otherName: String = ""
    private var userType: String = ""
    /**
     * Kept so onDestroy can detach the listener; stays null when loadMessages returns early on an
     * empty orderId.
     */
    private var messageListener: ListenerRegistration? = null
    /**
     * Refilled by the snapshot listener, read by the adapter and scanned by markAsRead.
     */
    private val messageList = mutableListOf<ChatMessage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        db = FirebaseFirestore.getInstance()
        userPrefs = UserPreferences(this)
        orderRepository = OrderRepository()

        orderId = intent.getStringExtra("orderId") ?: ""
        otherName = intent.getStringExtra("otherName") ?: "對方"
        // Defaults to driver when the caller omits it; this value tags sent messages and is passed
        // to both unread-count calls.
        userType = intent.getStringExtra("userType") ?: "driver"

        if (orderId.isNotEmpty()) {
            // Runs in a coroutine, so onCreate does not wait for the count to clear.
            GlobalScope.launch {
                orderRepository.clearUnreadCount(orderId, userType)
            }
        }

        rvMessages = findViewById(R.id.rvMessages)
        etMessage = findViewById(R.id.etMessage)
        btnSend = findViewById(R.id.btnSend)
        tvTitle = findViewById(R.id.tvTitle)
        btnBack = findViewById(R.id.btnBack)
        btnVoice = findViewById(R.id.btnVoice)

        tvTitle.text = "💬 同 $otherName 對話"

        rvMessages.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }
        btnVoice.setOnClickListener { checkVoicePermissionAndStart() }
        
        btnSend.setOnClickListener {
            // Whitespace-only input is ignored; the field is cleared as soon as the write is
            // queued, not after it succeeds.
            val message = etMessage.text.toString().trim()
            if (message.isNotEmpty()) {
                sendMessage(message)
                etMessage.text.clear()
            }
        }

        loadMessages()
    }

    private fun checkVoicePermissionAndStart() {
        val currentUserId = userPrefs.userId
        // An empty userId counts as not logged in, so no member lookup is made.
        if (currentUserId.isEmpty()) {
            Toast.makeText(this, "請先登入", Toast.LENGTH_SHORT).show()
            return
        }

        db.collection("members").document(currentUserId).get()
            .addOnSuccessListener { document ->
                val voiceEnabled = document.getBoolean("voice_enabled") ?: false
                if (voiceEnabled) {
                    startVoiceRoom()
                } else {
                    Toast.makeText(this, "⚠️ 您嘅語音權限已被關閉，請聯繫管理員", Toast.LENGTH_LONG).show()
                }
            }
            .addOnFailureListener {
                startVoiceRoom()
            }
    }

    private fun startVoiceRoom() {
        val intent = Intent(this, VoiceRoomActivity::class.java)
        intent.putExtra("orderId", orderId)
        intent.putExtra("otherName", otherName)
        intent.putExtra("userId", userPrefs.userId)
        intent.putExtra("userType", userType)
        startActivity(intent)
    }

    private fun loadMessages() {
        if (orderId.isEmpty()) return

        // Ordering by timestamp keeps messageList oldest first, so the last index holds the newest
        // message.
        messageListener = db.collection("chats")
            .document(orderId)
            .collection("messages")
            .orderBy("timestamp")
            .addSnapshotListener { snapshots, e ->
                if (e != null) return@addSnapshotListener

                snapshots?.let {
                    // Each snapshot carries the full query result, so the list is rebuilt rather
                    // than appended; missing fields fall back to empty strings, 0 and false.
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
                    // A new adapter is built on each snapshot with the current userId, so every
                    // bubble's side is worked out again.
                    rvMessages.adapter = ChatAdapter(messageList, userPrefs.userId)
                    // With 5 messages this scrolls to index 4, the newest.
                    rvMessages.scrollToPosition(messageList.size - 1)

                    // Runs after every snapshot, so the other side's messages are marked read
                    // while this chat is open.
                    markAsRead()
                }
            }
    }

    private fun markAsRead() {
        val currentUserId = userPrefs.userId
        for (msg in messageList) {
            // Only unread messages from other senders are updated, so a message already marked
            // read is not written again.
            if (msg.senderId != currentUserId && !msg.isRead) {
                db.collection("chats").document(orderId).collection("messages").document(msg.id)
                    .update("isRead", true)
            }
        }
    }

    private fun sendMessage(message: String) {
        if (orderId.isEmpty()) {
            Toast.makeText(this, "訂單ID錯誤", Toast.LENGTH_SHORT).show()
            return
        }

        // timestamp is the device clock in milliseconds; the listener orders by it and the adapter
        // formats it as HH:mm.
        val messageData = hashMapOf(
            "senderId" to userPrefs.userId,
            "senderType" to userType,
            "message" to message,
            "timestamp" to System.currentTimeMillis(),
            "isRead" to false
        )

        db.collection("chats")
            .document(orderId)
            .collection("messages")
            .add(messageData)
            .addOnSuccessListener {
                // 發送成功後，更新全局未讀計數器
                GlobalScope.launch {
                    // Reached only after Firestore accepts the message, so a failed send never
                    // changes the unread counter.
                    orderRepository.incrementUnreadCount(orderId, userType)
                }
            }
            .addOnFailureListener {
                Toast.makeText(this, "發送失敗", Toast.LENGTH_SHORT).show()
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops snapshot callbacks from touching views after the activity is gone.
        messageListener?.remove()
    }

    /**
     * Binds each ChatMessage into item_chat_message, choosing alignment, background and text
     * colour by whether its senderId equals myId.
     */
    inner class ChatAdapter(
        private val list: List<ChatMessage>,
        private val myId: String
    ) : RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_message, parent, false)
            return MessageViewHolder(view)
        }

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val msg = list[position]
            val isMine = msg.senderId == myId

            holder.tvMessage.text = msg.message
            
            // Both branches set every property because a recycled holder keeps the previous
            // message's gravity, background and colour.
            if (isMine) {
                (holder.tvMessage.parent as LinearLayout).gravity = Gravity.END
                holder.tvMessage.setBackgroundResource(R.drawable.bg_chat_mine)
                holder.tvMessage.setTextColor(Color.WHITE)
                (holder.tvTime.parent as LinearLayout).gravity = Gravity.END
            } else {
                (holder.tvMessage.parent as LinearLayout).gravity = Gravity.START
                holder.tvMessage.setBackgroundResource(R.drawable.bg_chat_other)
                holder.tvMessage.setTextColor(Color.parseColor("#333333"))
                (holder.tvTime.parent as LinearLayout).gravity = Gravity.START
            }

            // Formats in the device's default locale and time zone; a timestamp stored as 0 shows
            // the epoch converted to local time.
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            holder.tvTime.text = sdf.format(Date(msg.timestamp))
        }

        override fun getItemCount(): Int = list.size

        inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
            val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        }
    }
}
