/*
 * Robolectric tests of the settings page. `settings` signs a user up, writes the member's points
 * to its Firestore document, then opens the page, and every test starts there. The tests cover:
 * the edit-then-save toggle for nickname and phone, logging out, deleting the account behind a
 * password dialog, redeeming points through chained dialogs, and opening WhatsApp chats. Dialogs
 * are driven through the newest dialog. A confirmation dialog comes first, and only its positive
 * button opens the next input dialog.
 */
package com.velnevex.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.velnevex.app.ui.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings page. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val user = AppUser()
    /**
     * Assigned only inside `settings`, so any test that reads `uid` must call `settings` first.
     */
    private lateinit var uid: String

    /**
     * Points are written after sign-up so the page reads the given balance; the default of 0 is
     * used where the balance does not matter.
     */
    private fun settings(points: Int = 0): View {
        uid = user.signUp("阿明", "91234567")
        db.collection("members").document(uid).update("points", points)
        user.goTo(R.id.nav_settings)
        return user.page<SettingsFragment>()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Takes the next started activity off the shadow's queue, so each call consumes one intent;
     * asserts a view intent aimed at the WhatsApp package.
     */
    private fun whatsApp(): Uri {
        val intent = shadowOf(user.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.whatsapp", intent.`package`)
        return intent.data!!
    }

    @Test
    fun pointsShowAndProfileIsEditedLocallyAndInTheMemberDocument() {
        val page = settings(points = 37)
        waitUntil("points") { page.text(R.id.tvPoints) == "37" }
        assertEquals("阿明", page.text(R.id.etNickname))
        assertFalse(page.findViewById<EditText>(R.id.etNickname).isEnabled)

        // The first tap only switches to edit mode, relabelling the button and enabling the
        // fields; later taps try to save.
        user.click(page, R.id.btnSave)
        assertEquals("保存修改", page.text(R.id.btnSave))
        assertTrue(page.findViewById<EditText>(R.id.etNickname).isEnabled)
        // A single space fails validation, so blank input is treated as empty.
        user.type(page, R.id.etNickname, " ")
        user.click(page, R.id.btnSave)
        waitForToast("請輸入暱稱")
        user.type(page, R.id.etNickname, "明哥")
        user.type(page, R.id.etPhone, "")
        user.click(page, R.id.btnSave)
        waitForToast("請輸入手機號")
        // Both refused saves left the member document untouched.
        assertEquals("阿明", doc("members", uid).getString("nickname"))

        user.type(page, R.id.etPhone, "+85297654321")
        user.click(page, R.id.btnSave)
        waitForToast("✅ 保存成功！已同步到雲端")
        assertEquals("明哥", prefs.nickname)
        assertEquals("+85297654321", prefs.phone)
        assertEquals("明哥", doc("members", uid).getString("nickname"))
        assertEquals("+85297654321", doc("members", uid).getString("phone"))
        assertEquals("修改", page.text(R.id.btnSave))
    }

    @Test
    fun logoutSignsOutClearsTheLoginAndShowsRegister() {
        val page = settings()
        user.click(page, R.id.btnLogout)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitForToast("已登出")
        assertFalse(prefs.isLoggedIn)
        assertEquals("", prefs.userId)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(View.VISIBLE, user.view<View>(R.id.registerContainer).visibility)
    }

    @Test
    fun deleteAccountAfterThePasswordIsConfirmed() {
        val page = settings()
        // Two dialogs in turn: a confirmation, then the password prompt that opens after its
        // positive button.
        fun confirmWith(password: String) {
            user.click(page, R.id.btnDeleteAccount)
            latestDialog().press(DialogInterface.BUTTON_POSITIVE)
            val dialog = latestDialog()
            dialog.findViewById<EditText>(R.id.etDeletePassword)!!.setText(password)
            dialog.press(DialogInterface.BUTTON_POSITIVE)
        }
        confirmWith("")
        waitForToast("請輸入密碼")
        // An empty password keeps the prompt open, so it is dismissed by hand before the next
        // attempt opens a new one.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        confirmWith("wrong12")
        waitForToast("❌ 密碼錯誤，請重試")
        assertTrue(doc("members", uid).exists())

        // The password used at sign-up, as the later login with the same value shows.
        confirmWith("secret1")
        waitForToast("✅ 賬號已刪除")
        assertFalse(doc("members", uid).exists())
        assertFalse(prefs.isLoggedIn)
        assertEquals(View.VISIBLE, user.view<View>(R.id.registerContainer).visibility)
        // The Auth account is gone too: the number can't log in any more.
        user.login("91234567", "secret1")
        waitForToast("❌ 呢個電話號碼未註冊，請先註冊")
    }

    @Test
    fun redeemPointsWithinTheLimitsThenWhatsApp() {
        val page = settings(points = 150)
        waitUntil("points") { page.text(R.id.tvPoints) == "150" }
        fun choose(vararg buttons: Int) {
            user.click(page, R.id.btnRedeemPoints)
            val dialog = latestDialog()
            buttons.forEach { dialog.findViewById<Button>(it)!!.performClick() }
            dialog.press(DialogInterface.BUTTON_POSITIVE)
        }
        // 50 alone is under the 100 minimum; 100 + 100 = 200 then exceeds the 150 balance.
        choose(R.id.btnBuy50)
        waitForToast("最低要100分先可以兌換")
        choose(R.id.btnBuy100, R.id.btnBuy100)
        waitForToast("你嘅積分唔夠，而家得 150 分")
        user.click(page, R.id.btnRedeemPoints)
        val chooser = latestDialog()
        chooser.findViewById<Button>(R.id.btnBuy100)!!.performClick()
        // Reset clears the selection to 0 points and HK$0, and the chooser is closed without
        // submitting.
        chooser.findViewById<Button>(R.id.btnResetPoints)!!.performClick()
        assertEquals("已選：0 分（可兌換 HK$0）", chooser.findViewById<TextView>(R.id.tvSelectedPoints)!!.text.toString())
        chooser.dismiss()

        fun submit(alipay: String, phone: String? = null) {
            // Clears earlier toasts so each `waitForToast` after a submit sees the toast from this
            // attempt.
            ShadowToast.reset()
            // 50 + 100 = 150 is at least the minimum and within the balance, so the contact dialog
            // opens with the phone prefilled.
            choose(R.id.btnBuy50, R.id.btnBuy100)
            val info = latestDialog()
            assertEquals("91234567", info.findViewById<EditText>(R.id.etContactPhone)!!.text.toString())
            info.findViewById<EditText>(R.id.etAlipayAccount)!!.setText(alipay)
            if (phone != null) info.findViewById<EditText>(R.id.etContactPhone)!!.setText(phone)
            info.press(DialogInterface.BUTTON_POSITIVE)
        }
        submit("")
        waitForToast("請輸入支付寶帳號")
        submit("ming@alipay", phone = "")
        waitForToast("請輸入聯絡電話")
        // Both refused submits wrote no redeem request.
        assertTrue(docs("redeem_requests", "userId", uid).isEmpty())

        submit("ming@alipay")
        waitForToast("✅ 兌換申請已提交！管理員會盡快聯絡你並轉帳")
        val request = docs("redeem_requests", "userId", uid).single()
        // The whole 150 selected is recorded, and the WhatsApp message repeats that amount.
        assertEquals(150L, request.getLong("points"))
        assertEquals("ming@alipay", request.getString("alipay"))
        assertEquals("91234567", request.getString("phone"))
        assertEquals("pending", request.getString("status"))
        val uri = whatsApp()
        assertEquals("/+85255501234", uri.path)
        assertTrue(uri.getQueryParameter("text")!!.contains("積分：150 分"))

        // The user leaves the app before the write completes: the request is still saved.
        choose(R.id.btnBuy100)
        latestDialog().findViewById<EditText>(R.id.etAlipayAccount)!!.setText("ming@alipay")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        user.controller.pause().stop().destroy()
        settle()
        assertEquals(2, docs("redeem_requests", "userId", uid).size)
    }

    @Test
    fun contactAdminOpensWhatsApp() {
        val page = settings()
        // The admin chat opens through the `wa.me` host with a fixed greeting as the `text` query
        // parameter.
        user.click(page, R.id.btnContactAdmin)
        val uri = whatsApp()
        assertEquals("wa.me", uri.host)
        assertEquals("/+85255501234", uri.path)
        assertEquals("你好管理員，我有問題想請教：", uri.getQueryParameter("text"))
    }
}
