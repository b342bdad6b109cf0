/*
 * Each test starts the app through AppUser, fills and submits the register or login forms, then
 * waits for a toast or the main screen and checks the members documents in db and the values in
 * prefs. SmsCodeServer.outbox maps a full international number to the code last sent to it, which
 * the tests type back into the form. The logout extension goes through the settings page and its
 * confirm dialog and waits for the register screen, so every test that calls it can use the forms
 * next.
 */
package com.velnevex.app

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velnevex.app.ui.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.SmsCodeServer

/** Register, log in, reset the password, main screen. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private fun AppUser.logout() {
        goTo(R.id.nav_settings)
        click(page<SettingsFragment>(), R.id.btnLogout)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // Later steps type into the register and login forms, so they must wait until the register
        // container shows.
        waitUntil("register screen") { view<View>(R.id.registerContainer).visibility == View.VISIBLE }
    }

    @Test
    fun registerHongKongNumberWithSmsCode() {
        val user = AppUser()
        val root = user.view<View>(R.id.registerContainer)
        // With the default country code an eight-digit number is prefixed with +852, as the toast
        // and the stored phone show.
        user.fillRegister(root, "阿明", "91234567", "secret1")
        user.click(root, R.id.btnSendCodeRegister)
        waitForToast("✅ 驗證碼已發送到 +85291234567")
        // After a code is sent the button is relabelled to send again.
        assertTrue(root.findViewById<Button>(R.id.btnSendCodeRegister).text.startsWith("重新發送"))

        user.type(root, R.id.etVerificationCodeRegister, SmsCodeServer.outbox.getValue("+85291234567"))
        user.click(root, R.id.btnRegister)
        waitUntil("main screen") { user.mainShown }

        waitForToast("✅ 註冊成功！歡迎，阿明")
        // The member document is keyed by the user id the app saved in prefs.
        val member = doc("members", prefs.userId)
        assertEquals("+85291234567", member.getString("phone"))
        assertEquals("阿明", member.getString("nickname"))
        assertEquals("passenger", member.getString("role"))
        assertEquals("active", member.getString("status"))
        assertEquals("HK", member.getString("region"))
        // A new member starts with 0 points and voice enabled, the flag the chat screen's voice
        // button checks.
        assertEquals(0L, member.getLong("points"))
        assertEquals(true, member.getBoolean("voice_enabled"))
        assertEquals("+85291234567", prefs.phone)
    }

    @Test
    fun registerMainlandNumberWithWechatId() {
        val user = AppUser()
        // The mainland path takes a WeChat id instead of an SMS code, which the final assertion
        // confirms by finding no code sent to that number.
        user.registerMainland("小華", "13800138000", "wx_hua")
        waitUntil("main screen") { user.mainShown }

        val member = doc("members", prefs.userId)
        assertEquals("+8613800138000", member.getString("phone"))
        assertEquals("wx_hua", member.getString("wechat_phone"))
        assertEquals("CN", member.getString("region"))
        assertFalse(SmsCodeServer.outbox.containsKey("+8613800138000"))
    }

    @Test
    fun registrationMistakesAreRefusedAndChangeNothing() {
        // This member holds the nickname tried later, and makes the member count 1, so a count
        // still at 1 shows no refused attempt wrote a member.
        db.collection("members").document("someone").set(mapOf("nickname" to "已用名", "role" to "passenger"))
        val user = AppUser()
        val root = user.view<View>(R.id.registerContainer)
        // Defaults make a valid registration, so each call changes one field and expects exactly
        // its refusal; resetting the toasts keeps the next wait from matching an older toast.
        fun attempt(button: Int, message: String, nickname: String = "新人", phone: String = "61234567",
                    password: String = "secret1", confirm: String = password) {
            user.fillRegister(root, nickname, phone, password, confirm)
            user.click(root, button)
            waitForToast(message)
            ShadowToast.reset()
        }
        attempt(R.id.btnSendCodeRegister, "請輸入暱稱", nickname = "")
        // Five characters, one short of the six-character minimum.
        attempt(R.id.btnSendCodeRegister, "密碼最少6位", password = "12345")
        attempt(R.id.btnSendCodeRegister, "兩次輸入嘅密碼唔一致", confirm = "secret2")
        // Eight digits but starting with 4, outside 5, 6 or 9.
        attempt(R.id.btnSendCodeRegister, "香港手機號碼應該係8位，開頭5/6/9", phone = "41234567")
        // A three-digit code is refused before it is compared with the sent one.
        user.type(root, R.id.etVerificationCodeRegister, "123")
        attempt(R.id.btnRegister, "請輸入6位數驗證碼")

        attempt(R.id.btnSendCodeRegister, "✅ 驗證碼已發送到 +85261234567")
        val code = SmsCodeServer.outbox.getValue("+85261234567")
        // Picks a six-digit code certain to differ from the real one.
        user.type(root, R.id.etVerificationCodeRegister, if (code == "000000") "111111" else "000000")
        attempt(R.id.btnRegister, "❌ 驗證碼錯誤")
        user.type(root, R.id.etVerificationCodeRegister, code)
        // Right code but the taken nickname, so registration still stops before writing a member.
        attempt(R.id.btnRegister, "❌ 呢個暱稱已經有人用咗，請改另一個", nickname = "已用名")
        assertEquals(1, db.collection("members").get().result.documents.size)

        // Index 1 switches to the mainland code; 23800138000 has eleven digits but starts with 2.
        root.findViewById<android.widget.Spinner>(R.id.spinnerCountryCodeRegister).setSelection(1)
        attempt(R.id.btnRegister, "大陸手機號碼應該係11位，開頭1", phone = "23800138000")
        assertFalse(user.mainShown)
        assertFalse(prefs.isLoggedIn)
    }

    @Test
    fun aNumberAlreadyRegisteredIsRefused() {
        val user = AppUser()
        user.signUp("阿美", "51112222")
        user.logout()
        // Same number under a new nickname and password; the phone check refuses it and the phone
        // query still finds one member.
        user.registerHongKong("阿美二", "51112222", password = "another1")
        waitForToast("❌ 呢個電話號碼已經註冊咗，請直接登入")
        assertFalse(user.mainShown)
        assertEquals(1, docs("members", "phone", "+85251112222").size)
    }

    @Test
    fun loginWithPasswordAndItsRefusals() {
        val user = AppUser()
        val uid = user.signUp("阿強", "92223333")
        user.logout()
        assertFalse(prefs.isLoggedIn)
        // The last phone is prefilled on the login form.
        assertEquals("92223333", user.view<EditText>(R.id.etPhoneLogin).text.toString())

        // A registered number with the wrong password, then an unregistered number with a valid
        // one, give two different refusals.
        user.login("92223333", "wrong12")
        waitForToast("❌ 密碼錯誤，請重試")
        user.login("93334444", "secret1")
        waitForToast("❌ 呢個電話號碼未註冊，請先註冊")
        assertFalse(user.mainShown)

        user.login("92223333", "secret1")
        waitUntil("main screen") { user.mainShown }
        waitForToast("✅ 登入成功！歡迎，阿強")
        assertEquals(uid, prefs.userId)

        // A driver account is refused here.
        db.collection("members").document(uid).update("role", "driver")
        // The stored role is now driver, so the passenger app refuses the right password and
        // leaves prefs logged out.
        user.logout()
        user.login("92223333", "secret1")
        waitForToast("❌ 呢個係司機賬戶，請用司機端登入")
        assertFalse(user.mainShown)
        assertFalse(prefs.isLoggedIn)
    }

    @Test
    fun forgotPasswordWithSmsCodeRunsAsWritten() {
        val user = AppUser()
        user.signUp("阿玲", "68889999")
        user.logout()
        val root = user.view<View>(R.id.registerContainer)
        fun reset(newPassword: String) {
            // Opening the forgot-password link turns the register button into the reset button.
            user.click(root, R.id.tvForgotPassword)
            assertEquals("重設密碼", root.findViewById<Button>(R.id.btnRegister).text.toString())
            user.type(root, R.id.etPhoneRegister, "68889999")
            // Dropping the old code lets the wait below notice only a freshly sent one.
            SmsCodeServer.outbox.remove("+85268889999")
            user.click(root, R.id.btnSendCodeRegister)
            waitUntil("SMS code") { SmsCodeServer.outbox["+85268889999"] != null }
            user.type(root, R.id.etVerificationCodeRegister, SmsCodeServer.outbox.getValue("+85268889999"))
            user.type(root, R.id.etPasswordRegister, newPassword)
            user.type(root, R.id.etConfirmPasswordRegister, newPassword)
            user.click(root, R.id.btnRegister)
        }
        // resetPasswordWithCode signs in with the new password before updating it, so only the
        // current password gets through; any other is sent to the admin.
        reset("brandnew1")
        waitForToast("❌ 由於安全限制，請聯繫管理員重設密碼")
        reset("secret1")
        waitForToast("✅ 密碼重設成功！請用新密碼登入")
        // After a reset the login form shows with the phone prefilled.
        assertEquals(View.VISIBLE, user.view<View>(R.id.layoutLogin).visibility)
        assertEquals("68889999", user.view<EditText>(R.id.etPhoneLogin).text.toString())
    }

    @Test
    fun mainScreenPagesBackAndDeletedMember() {
        val user = AppUser()
        val uid = user.signUp("阿傑", "53334444")
        val nav = user.view<BottomNavigationView>(R.id.bottomNav)
        val pager = user.view<ViewPager2>(R.id.viewPager)
        // The list order matches the pager, so each item's index is the page it must select; the
        // pager is then moved to check the reverse direction.
        listOf(R.id.nav_publish, R.id.nav_my_orders, R.id.nav_messages, R.id.nav_settings).forEachIndexed { page, item ->
            nav.selectedItemId = item
            settle(100)
            assertEquals(page, pager.currentItem)
        }
        pager.currentItem = 1
        settle(100)
        assertEquals(R.id.nav_my_orders, nav.selectedItemId)

        // Back asks for confirmation: the negative button keeps the activity, the positive one
        // finishes it.
        user.activity.onBackPressed()
        assertEquals("確定要退出程式嗎？", latestDialog().message())
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(user.activity.isFinishing)
        user.activity.onBackPressed()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(user.activity.isFinishing)

        // The admin deletes the member: the next start logs out to the register screen.
        db.collection("members").document(uid).delete()
        // A new AppUser starts the app again while prefs still hold the deleted member's id, which
        // sends it back to the register screen logged out.
        val again = AppUser()
        waitForToast("❌ 賬戶已被管理員刪除，請重新註冊")
        assertEquals(View.VISIBLE, again.view<View>(R.id.registerContainer).visibility)
        assertFalse(prefs.isLoggedIn)
    }
}
