/*
 * Registers a member by resolving the id, writing a Firestore member document only when none
 * exists under that id, then storing nickname, phone, id and the logged-in flag in userPrefs and
 * switching the activity to its main UI. Any failure other than cancellation re-enables the
 * register button and toasts the message. Cancellation is rethrown so the coroutine still ends.
 */
package com.velnevex.app.ui

import android.widget.Toast
import com.velnevex.app.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

internal suspend fun RegisterFragment.runSaveMemberData(
    userId: String,
    countryCode: String,
    nickname: String,
    fullPhone: String,
    wechatPhone: String
) {
    try {
        // Fall back to the signed-in uid, then to the phone number, when no id was given
        val actualUserId = if (userId.isEmpty()) auth.currentUser?.uid ?: fullPhone else userId
        // Only "+852" maps to HK; every other code, including an empty one, becomes CN.
        val region = if (countryCode == "+852") "HK" else "CN"
        val status = "active"
        val existingDoc = db.collection("members").document(actualUserId).get().await()
        // An existing document is never overwritten, so its points and role stay as they are.
        if (!existingDoc.exists()) {
            val userData = hashMapOf(
                "userId" to actualUserId,
                "nickname" to nickname,
                "phone" to fullPhone,
                "wechat_phone" to wechatPhone,
                "region" to region,
                "points" to 0,
                "role" to "passenger",
                "status" to status,
                "voice_enabled" to true,
                "createdAt" to System.currentTimeMillis()
            )
            db.collection("members").document(actualUserId).set(userData).await()
        }
        // Preferences are written whether or not the document already existed.
        userPrefs.register(nickname, fullPhone)
        userPrefs.setUserId(actualUserId)
        userPrefs.setLoggedIn(true)
        Toast.makeText(requireContext(), "✅ 註冊成功！歡迎，$nickname", Toast.LENGTH_SHORT).show()
        countDownTimer?.cancel()
        (activity as? MainActivity)?.setupMainUI()
    } catch (e: CancellationException) {
        // The screen was left while the save was pending: nothing of it is touched any more.
        throw e
    } catch (e: Exception) {
            btnRegister.isEnabled = true
            btnRegister.text = "註冊"
            Toast.makeText(requireContext(), "註冊失敗：" + e.message, Toast.LENGTH_LONG).show()
    }
}
