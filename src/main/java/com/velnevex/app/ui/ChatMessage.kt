/*
 * Chat message record whose fields all have defaults, so it can be built without arguments.
 */
package com.velnevex.app.ui

data class ChatMessage(
    val id: String = "",
    val senderId: String = "",
    val senderType: String = "",
    val message: String = "",
    val timestamp: Long = 0L,
    val isRead: Boolean = false
)
