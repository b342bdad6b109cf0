package com.velnevex.app.data

/**
 * One row of the messages page: a complaint reply (notifications) or an announcement. isRead is
 * changed in place when the row is opened.
 */
data class Message(
    val id: String,
    val type: String, // complaint_reply, announcement
    val title: String,
    val content: String,
    val time: Long,
    var isRead: Boolean,
    val relatedOrderId: String,
    val downloadUrl: String = ""
)
