package com.velnevex.app.ui

import android.widget.Toast
import kotlinx.coroutines.tasks.await

/**
 * Stops registration when a members document already exists for userId. Otherwise the save is
 * handed to saveMemberData.
 */
private suspend fun RegisterFragment.runCreateUserAndSaveData(
    userId: String,
    nickname: String,
    fullPhone: String,
    countryCode: String,
    wechatPhone: String,
    isMainland: Boolean
) {
        try {
            val existingDoc = db.collection("members").document(userId).get().await()
            // A member document already exists for this user: sign out and let them log in instead
            if (existingDoc.exists()) {
                auth.signOut()
                btnRegister.isEnabled = true
                btnRegister.text = "註冊"
                Toast.makeText(requireContext(), "❌ 呢個電話號碼已經註冊喇，請直接登入", Toast.LENGTH_LONG).show()
                return
            }


            saveMemberData(userId, nickname, fullPhone, countryCode, wechatPhone, isMainland)

        } catch (e: Exception) {
            // A failed lookup or save signs out and restores the button, and shows the error.
            auth.signOut()
            btnRegister.isEnabled = true
            btnRegister.text = "註冊"
            Toast.makeText(requireContext(), "❌ 註冊失敗：${e.message}", Toast.LENGTH_LONG).show()
        }
}
