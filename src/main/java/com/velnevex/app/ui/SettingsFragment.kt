/*
 * Shows the signed-in member's settings screen: a locked profile form, a points balance, logout,
 * account deletion and a points-redemption request flow. Profile fields start from local
 * preferences and save to both the preferences and the repository. Deleting the account is a
 * chain: a confirm dialog, a password dialog, reauthentication and then deleteAccountAfterAuth.
 * Redemption is also a chain: the amount picker, the payment-details dialog, a new Firestore
 * document and a WhatsApp message. Coroutine work runs on Dispatchers.IO and comes back to the
 * main thread before any view is touched.
 */
package com.velnevex.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velnevex.app.MainActivity
import com.velnevex.app.R
import com.velnevex.app.data.OrderRepository
import com.velnevex.app.data.UserPreferences
import com.velnevex.app.service.FloatingOrderService
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Every lateinit view and helper is set in onCreateView, so no other method may run before the
 * view exists.
 */
class SettingsFragment : Fragment() {

    private lateinit var userPrefs: UserPreferences
    private lateinit var repository: OrderRepository
    private lateinit var etNickname: TextInputEditText
    private lateinit var etPhone: TextInputEditText
    private lateinit var btnSave: Button
    private lateinit var btnLogout: Button
    private lateinit var btnRedeemPoints: Button
    private lateinit var btnContactAdmin: Button
    private lateinit var tvPoints: TextView
    private lateinit var btnDeleteAccount: Button

    /**
     * Firestore is used directly here only for deleting the member document and writing redeem
     * requests; reads and profile updates go through repository.
     */
    private val db = FirebaseFirestore.getInstance()
    private val adminPhone = "55501234"
    /**
     * Used as the target number in the WhatsApp chat URL built by openWhatsApp.
     */
    private val adminWhatsApp = "+85255501234"

    // ✅ Save / Edit toggle
    private var isEditingProfile = false

    /**
     * Running total picked in the redeem dialog, starting at 0. It is reset each time the dialog
     * opens and read again by submitRedeemRequest when the request is built.
     */
    private var selectedRedeemPoints = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // userPrefs must exist before the fields below are filled from it and before loadPoints
        // reads the user id.
        userPrefs = UserPreferences(requireContext())
        repository = OrderRepository()

        etNickname = view.findViewById(R.id.etNickname)
        etPhone = view.findViewById(R.id.etPhone)
        btnSave = view.findViewById(R.id.btnSave)
        btnLogout = view.findViewById(R.id.btnLogout)
        btnDeleteAccount = view.findViewById(R.id.btnDeleteAccount)
        btnRedeemPoints = view.findViewById(R.id.btnRedeemPoints)
        btnContactAdmin = view.findViewById(R.id.btnContactAdmin)
        tvPoints = view.findViewById(R.id.tvPoints)

        // The form starts from locally stored values, not from the cloud record.
        etNickname.setText(userPrefs.getNickname())
        etPhone.setText(userPrefs.getPhone())

        // ✅ Profile 預設鎖死
        setProfileEditable(false)
        btnSave.text = "修改"

        // onResume calls this too, so the balance is fetched again each time the screen comes
        // back.
        loadPoints()

        btnRedeemPoints.setOnClickListener { showRedeemPointsDialog() }

        btnContactAdmin.setOnClickListener {
            openWhatsApp(adminWhatsApp, "你好管理員，我有問題想請教：")
        }

        // ✅ 修改 / 保存修改
        btnSave.setOnClickListener {
            // The first click only unlocks the fields. Only a click made while editing saves, and
            // saveSettings clears isEditingProfile once its write finishes.
            if (!isEditingProfile) {
                isEditingProfile = true
                setProfileEditable(true)
                btnSave.text = "保存修改"
                etNickname.requestFocus()
            } else {
                // If validation fails inside saveSettings, the form stays unlocked so the user can
                // correct it.
                saveSettings()
            }
        }

        // Logout runs in this order: stop the floating service, sign out of Firebase, clear local
        // data, then go to the register screen.
        btnLogout.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("登出確認")
                .setMessage("你確定要登出帳號嗎？")
                .setPositiveButton("確定登出") { _, _ ->
                    // 停止浮動視窗服務
                    val stopIntent = Intent(requireContext(), FloatingOrderService::class.java)
                    requireContext().stopService(stopIntent)

                    // 登出 Firebase Auth
                    FirebaseAuth.getInstance().signOut()

                    // 清除本地資料
                    userPrefs.logout()

                    Toast.makeText(requireContext(), "已登出", Toast.LENGTH_SHORT).show()

                    // 跳去註冊頁
                    (activity as? MainActivity)?.showRegisterScreen()
                }
                .setNegativeButton("取消", null)
                .show()
        }

        // Confirming here only opens the password dialog; nothing is deleted until
        // reauthentication succeeds.
        btnDeleteAccount.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("⚠️ 刪除賬號確認")
                .setMessage("你確定要刪除呢個賬號嗎？\n\n刪除後：\n- 所有積分會清零\n- 所有訂單記錄會保留\n- 賬號資料會從雲端刪除\n- 之後可以用同一個電話號碼重新登記\n\n呢個動作唔可以還原，請謹慎操作！")
                .setPositiveButton("確定刪除") { _, _ ->
                    showReauthenticateDialog()
                }
                .setNegativeButton("取消", null)
                .show()
        }

        return view
    }

    // ── 刪除賬號：重新驗證 ────────────────────────────────
    private fun showReauthenticateDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_delete_account, null)
        val etPassword = dialogView.findViewById<TextInputEditText>(R.id.etDeletePassword)

        // The positive button gets a null listener here and is wired in setOnShowListener, so the
        // default auto-dismiss never happens.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("🔐 請輸入密碼確認刪除")
            .setView(dialogView)
            .setPositiveButton("確認刪除", null)
            .setNegativeButton("取消", null)
            .create()

        dialog.setOnShowListener {
            // Overriding the click after show keeps the dialog open when the password is empty.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val password = etPassword.text.toString().trim()
                if (password.isEmpty()) {
                    Toast.makeText(requireContext(), "請輸入密碼", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The dialog closes before the async work starts; progress is then shown on
                // btnDeleteAccount instead.
                dialog.dismiss()
                reauthenticateAndDelete(password)
            }
        }
        dialog.show()
    }

    /**
     * Builds an email/password credential, so a user without an email is turned away before any
     * network call.
     */
    private fun reauthenticateAndDelete(password: String) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            Toast.makeText(requireContext(), "請先登入", Toast.LENGTH_SHORT).show()
            return
        }

        val email = user.email
        if (email == null) {
            Toast.makeText(requireContext(), "賬號資料異常，請重新登入後再試", Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled across both this method and deleteAccountAfterAuth, and is
        // re-enabled only on a failure path.
        btnDeleteAccount.isEnabled = false
        btnDeleteAccount.text = "驗證中..."

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // 重新驗證
                val credential = EmailAuthProvider.getCredential(email, password)
                withContext(Dispatchers.IO) {
                    user.reauthenticate(credential).await()
                }
                // 驗證成功，刪除賬號
                deleteAccountAfterAuth()
            } catch (e: Exception) {
                btnDeleteAccount.isEnabled = true
                btnDeleteAccount.text = "🗑️ 刪除賬號"
                val msg = e.message ?: ""
                // The check ignores case. Any failure whose message mentions "password" gets the
                // wrong-password toast; any other failure shows its raw message, or nothing after
                // the colon when the message is null.
                if (msg.contains("password", true) || msg.contains("INVALID_PASSWORD", true)) {
                    Toast.makeText(requireContext(), "❌ 密碼錯誤，請重試", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(requireContext(), "❌ 驗證失敗：$msg", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun deleteAccountAfterAuth() {
        // The member document is keyed by the locally stored user id, not by the Firebase user's
        // uid.
        val userId = userPrefs.getUserId()
        if (userId.isEmpty()) {
            btnDeleteAccount.isEnabled = true
            btnDeleteAccount.text = "🗑️ 刪除賬號"
            Toast.makeText(requireContext(), "請先登入", Toast.LENGTH_SHORT).show()
            return
        }

        // Only the label changes; the button is still disabled from reauthenticateAndDelete.
        btnDeleteAccount.text = "刪除中..."

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // 會員資料刪除失敗唔會阻止刪除賬號
                    try {
                        db.collection("members").document(userId).delete().await()
                    } catch (e: Exception) {
                    }
                }

                // 刪除 Firebase Auth 帳號
                val user = FirebaseAuth.getInstance().currentUser
                // With no current user, the Auth delete is skipped but the local cleanup below
                // still runs.
                if (user != null) {
                    withContext(Dispatchers.IO) {
                        user.delete().await()
                    }
                }

                // Cleanup matches logout and runs only after the Auth delete, so a failed delete
                // leaves the user signed in.
                val stopIntent = Intent(requireContext(), FloatingOrderService::class.java)
                requireContext().stopService(stopIntent)
                FirebaseAuth.getInstance().signOut()
                userPrefs.logout()

                Toast.makeText(requireContext(), "✅ 賬號已刪除", Toast.LENGTH_SHORT).show()
                (activity as? MainActivity)?.showRegisterScreen()

            } catch (e: Exception) {
                // Reached when the Auth delete throws; the member document may already be gone by
                // then.
                btnDeleteAccount.isEnabled = true
                btnDeleteAccount.text = "🗑️ 刪除賬號"
                Toast.makeText(requireContext(), "❌ 刪除失敗：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun loadPoints() {
        val userId = userPrefs.getUserId()
        // With no stored user id, tvPoints keeps its layout text.
        if (userId.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            val points = withContext(Dispatchers.IO) { repository.getMemberPoints(userId) }
            // The balance is shown as a bare number because showRedeemPointsDialog parses this
            // text back into an Int.
            tvPoints.text = "$points"
        }
    }

    override fun onResume() {
        super.onResume()
        loadPoints()
    }

    /**
     * Enabled and both focus flags change together, so a locked field can neither take focus nor
     * receive typing.
     */
    private fun setProfileEditable(editable: Boolean) {
        etNickname.isEnabled = editable
        etNickname.isFocusable = editable
        etNickname.isFocusableInTouchMode = editable

        etPhone.isEnabled = editable
        etPhone.isFocusable = editable
        etPhone.isFocusableInTouchMode = editable
    }

    private fun saveSettings() {
        val newNickname = etNickname.text.toString().trim()
        val newPhone = etPhone.text.toString().trim()

        // Checks run in order (nickname, phone, user id), and the first failure shows a toast and
        // returns.
        if (newNickname.isEmpty()) {
            Toast.makeText(requireContext(), "請輸入暱稱", Toast.LENGTH_SHORT).show()
            return
        }
        if (newPhone.isEmpty()) {
            Toast.makeText(requireContext(), "請輸入手機號", Toast.LENGTH_SHORT).show()
            return
        }

        val userId = userPrefs.getUserId()
        if (userId.isEmpty()) {
            Toast.makeText(requireContext(), "請先登入", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button during the write blocks a second save while the first is still
        // running.
        btnSave.isEnabled = false
        btnSave.text = "保存中..."

        viewLifecycleOwner.lifecycleScope.launch {
            // Local preferences are written before the cloud call, so the local change stays even
            // if the repository update fails.
            userPrefs.updateNickname(newNickname)
            userPrefs.updatePhone(newPhone)

            val result = withContext(Dispatchers.IO) {
                repository.updateMemberProfile(userId, newNickname, newPhone)
            }

            // The form is locked again whatever the result; only the toast tells success apart
            // from a failed cloud sync.
            btnSave.isEnabled = true
            isEditingProfile = false
            setProfileEditable(false)
            btnSave.text = "修改"

            if (result.isSuccess) {
                Toast.makeText(requireContext(), "✅ 保存成功！已同步到雲端", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    requireContext(),
                    "保存成功（本地），但雲端同步失敗：${result.exceptionOrNull()?.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // ── 兌換積分 ──────────────────────────────────────

    private fun showRedeemPointsDialog() {
        // Each opening starts again from 0 rather than carrying over a previous selection.
        selectedRedeemPoints = 0

        val dialogView = layoutInflater.inflate(R.layout.dialog_buy_points, null)
        val btnBuy50 = dialogView.findViewById<Button>(R.id.btnBuy50)
        val btnBuy100 = dialogView.findViewById<Button>(R.id.btnBuy100)
        val tvSelectedPoints = dialogView.findViewById<TextView>(R.id.tvSelectedPoints)
        val btnReset = dialogView.findViewById<Button>(R.id.btnResetPoints)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        // The safe call sets the title only when the layout provides that view.
        tvTitle?.text = "🎁 兌換積分（最低100分）"

        updateRedeemDisplay(tvSelectedPoints)

        // Clicks add up. For example, 50, 50 and then 100 give 200; reset brings it back to 0.
        btnBuy50.setOnClickListener {
            selectedRedeemPoints += 50
            updateRedeemDisplay(tvSelectedPoints)
        }
        btnBuy100.setOnClickListener {
            selectedRedeemPoints += 100
            updateRedeemDisplay(tvSelectedPoints)
        }
        btnReset.setOnClickListener {
            selectedRedeemPoints = 0
            updateRedeemDisplay(tvSelectedPoints)
        }

        AlertDialog.Builder(requireContext())
            .setTitle("🎁 兌換積分")
            .setView(dialogView)
            .setPositiveButton("確定兌換") { _, _ ->
                if (selectedRedeemPoints < 100) {
                    Toast.makeText(requireContext(), "最低要100分先可以兌換", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The balance comes from the displayed text. If that text is not a number yet, it
                // counts as 0, so every amount fails the next check.
                val currentPoints = tvPoints.text.toString().toIntOrNull() ?: 0
                // Example: 150 selected against a shown balance of 120 is rejected with "120" in
                // the message.
                if (selectedRedeemPoints > currentPoints) {
                    Toast.makeText(
                        requireContext(),
                        "你嘅積分唔夠，而家得 $currentPoints 分",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setPositiveButton
                }
                showRedeemInfoDialog()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun updateRedeemDisplay(tvSelected: TextView) {
        // Points map to HK dollars one to one. "HK$" is literal text, because a $ followed by
        // another $ is not a template, so 150 shows as HK$150.
        tvSelected.text = "已選：$selectedRedeemPoints 分（可兌換 HK$$selectedRedeemPoints）"
    }

    private fun showRedeemInfoDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_redeem_info, null)
        val etAlipay = dialogView.findViewById<TextInputEditText>(R.id.etAlipayAccount)
        val etContactPhone = dialogView.findViewById<TextInputEditText>(R.id.etContactPhone)

        // Country prefixes are removed before prefilling, so a stored number starting with +852 or
        // +86 appears without it.
        val savedPhone = userPrefs.getPhone().replace("+852", "").replace("+86", "")
        etContactPhone.setText(savedPhone)

        AlertDialog.Builder(requireContext())
            .setTitle("📝 填寫兌換資料")
            .setView(dialogView)
            .setPositiveButton("提交申請") { _, _ ->
                val alipayAccount = etAlipay.text.toString().trim()
                val contactPhone = etContactPhone.text.toString().trim()

                // Both fields are required; an empty field shows a toast and closes the dialog
                // without submitting.
                if (alipayAccount.isEmpty()) {
                    Toast.makeText(requireContext(), "請輸入支付寶帳號", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (contactPhone.isEmpty()) {
                    Toast.makeText(requireContext(), "請輸入聯絡電話", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                submitRedeemRequest(alipayAccount, contactPhone)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun submitRedeemRequest(alipayAccount: String, contactPhone: String) {
        val userId = userPrefs.getUserId()
        val userName = userPrefs.getNickname()
        // The total is captured now, so the Firestore data and the WhatsApp text use the same
        // number.
        val points = selectedRedeemPoints

        // amount repeats points under the same one-to-one rate shown in updateRedeemDisplay.
        // createdAt is the device clock in milliseconds, and status begins as "pending".
        val requestData = hashMapOf(
            "userId" to userId,
            "nickname" to userName,
            "phone" to contactPhone,
            "alipay" to alipayAccount,
            "points" to points,
            "amount" to points,
            "status" to "pending",
            "createdAt" to System.currentTimeMillis()
        )

        // The request is saved either way; a screen left before the write completes shows nothing.
        db.collection("redeem_requests").document()
            .set(requestData)
            .addOnSuccessListener {
                // The listener can fire after the fragment is detached, when requireContext would
                // throw, so it returns first.
                if (!isAdded) return@addOnSuccessListener
                Toast.makeText(
                    requireContext(),
                    "✅ 兌換申請已提交！管理員會盡快聯絡你並轉帳",
                    Toast.LENGTH_LONG
                ).show()
                // The admin is messaged only after the write succeeds, and the message carries the
                // same name, points, account and phone that were stored.
                openWhatsApp(
                    adminWhatsApp,
                    "你好，有新嘅兌換申請：\n會員：$userName\n積分：$points 分\n支付寶：$alipayAccount\n電話：$contactPhone"
                )
            }
            .addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener
                Toast.makeText(requireContext(), "❌ 提交失敗：${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    private fun openWhatsApp(phoneNumber: String, message: String) {
        try {
            // Uri.encode percent-encodes the message, so newlines and Chinese text survive in the
            // query string.
            val uri = Uri.parse("https://wa.me/$phoneNumber?text=${Uri.encode(message)}")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Pinning the package targets the WhatsApp app; startActivity throws when it is not
            // installed, which leads to the fallback.
            intent.setPackage("com.whatsapp")
            startActivity(intent)
        } catch (e: Exception) {
            try {
                val uri = Uri.parse("https://wa.me/$phoneNumber?text=${Uri.encode(message)}")
                // The fallback drops the package, so any app that can open the URL, such as a
                // browser, can handle it.
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e2: Exception) {
                // Only when both attempts fail does the user get the plain admin number to add by
                // hand.
                Toast.makeText(
                    requireContext(),
                    "❌ 無法打開WhatsApp，請手動添加管理員：$adminPhone",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
