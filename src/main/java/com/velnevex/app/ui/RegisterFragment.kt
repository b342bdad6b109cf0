/*
 * Runs a combined login, registration and password-reset screen that turns a country code plus a
 * local phone number into a synthetic email address, and uses that address as the Firebase
 * Authentication identity. Login signs in with that address, then reads the member document in the
 * Firestore "members" collection to pick a nickname and reject accounts whose role is not
 * passenger. It then stores the session in UserPreferences and asks MainActivity to build the main
 * UI. Registration uses one form for both regions: +852 numbers must pass a six-digit SMS code,
 * checked through JSON POSTs to an HTTP service, while +86 numbers skip the code and fill a WeChat
 * field instead; both paths check that the nickname is unused before creating the auth user. The
 * isForgotPasswordMode flag switches the register form's two buttons between the registration and
 * reset handlers, so the tab switchers clear it and showForgotPasswordDialog sets it afterwards.
 */
package com.velnevex.app.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velnevex.app.MainActivity
import com.velnevex.app.R
import com.velnevex.app.data.UserPreferences
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class RegisterFragment : Fragment() {

    /**
     * Assigned in onCreateView; as lateinit properties, reading them before onCreateView has run
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var userPrefs: UserPreferences
    internal lateinit var db: FirebaseFirestore
    internal lateinit var auth: FirebaseAuth

    private lateinit var btnTabLogin: Button
    private lateinit var btnTabRegister: Button
    private lateinit var layoutLogin: LinearLayout
    private lateinit var layoutRegister: LinearLayout

    // 登入欄位
    private lateinit var etPhoneLogin: TextInputEditText
    private lateinit var etPasswordLogin: TextInputEditText
    private lateinit var spinnerCountryCodeLogin: Spinner
    private lateinit var btnLogin: Button
    private lateinit var tvForgotPassword: TextView

    // 註冊欄位
    private lateinit var etNicknameRegister: TextInputEditText
    private lateinit var etPhoneRegister: TextInputEditText
    private lateinit var etPasswordRegister: TextInputEditText
    private lateinit var etConfirmPasswordRegister: TextInputEditText
    private lateinit var etVerificationCodeRegister: TextInputEditText
    private lateinit var etWechatIdRegister: TextInputEditText
    private lateinit var layoutVerificationCodeRegister: TextInputLayout
    private lateinit var layoutWechatIdRegister: TextInputLayout
    private lateinit var spinnerCountryCodeRegister: Spinner
    private lateinit var btnSendCodeRegister: Button
    internal lateinit var btnRegister: Button

    /**
     * Holds at most one active resend countdown: startCountDown cancels the previous timer before
     * replacing it, and onDestroyView cancels it so that onTick does not keep writing to the
     * button of a destroyed view.
     */
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Read by the send-code and register click listeners at click time; it is true only from
     * showForgotPasswordDialog until the next showLoginTab or showRegisterTab.
     */
    private var isForgotPasswordMode = false
    /**
     * Set to the full number when a reset code is sent; resetPasswordWithCode verifies the code
     * and derives the email from this value, not from the phone field, so editing the field after
     * sending does not change which account is reset.
     */
    private var forgotPasswordPhone: String = ""

    /**
     * Read from a JVM system property when present, otherwise the fallback is used; "/send-code"
     * and "/verify-code" are appended directly, so the base must not end with a slash.
     */
    private val SCF_BASE_URL = System.getProperty("velnevex.sms.url") ?: "https://sms-api.example"
    /**
     * Index-aligned with countryNames: a spinner position picks the code by index, for example
     * position 1 gives "+86", so both lists must keep the same order and length.
     */
    private val countryCodes = listOf("+852", "+86")
    private val countryNames = listOf("🇭🇰 香港", "🇨🇳 大陸")

    // 用手機號組成虛擬 email 做 Firebase 用戶
    private val EMAIL_DOMAIN = "@users.example"

    /**
     * Inflates the layout, creates the shared services, looks up every view, installs spinner
     * adapters and listeners, and pre-fills the login phone; every lateinit view field is assigned
     * here before any listener can fire.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_register, container, false)

        userPrefs = UserPreferences(requireContext())
        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()

        btnTabLogin = view.findViewById(R.id.btnTabLogin)
        btnTabRegister = view.findViewById(R.id.btnTabRegister)
        layoutLogin = view.findViewById(R.id.layoutLogin)
        layoutRegister = view.findViewById(R.id.layoutRegister)

        // 登入欄位
        etPhoneLogin = view.findViewById(R.id.etPhoneLogin)
        etPasswordLogin = view.findViewById(R.id.etPasswordLogin)
        spinnerCountryCodeLogin = view.findViewById(R.id.spinnerCountryCodeLogin)
        btnLogin = view.findViewById(R.id.btnLogin)
        tvForgotPassword = view.findViewById(R.id.tvForgotPassword)

        // 註冊欄位
        etNicknameRegister = view.findViewById(R.id.etNicknameRegister)
        etPhoneRegister = view.findViewById(R.id.etPhoneRegister)
        etPasswordRegister = view.findViewById(R.id.etPasswordRegister)
        etConfirmPasswordRegister = view.findViewById(R.id.etConfirmPasswordRegister)
        etVerificationCodeRegister = view.findViewById(R.id.etVerificationCodeRegister)
        etWechatIdRegister = view.findViewById(R.id.etWechatIdRegister)
        layoutVerificationCodeRegister = view.findViewById(R.id.layoutVerificationCodeRegister)
        layoutWechatIdRegister = view.findViewById(R.id.layoutWechatIdRegister)
        spinnerCountryCodeRegister = view.findViewById(R.id.spinnerCountryCodeRegister)
        btnSendCodeRegister = view.findViewById(R.id.btnSendCodeRegister)
        btnRegister = view.findViewById(R.id.btnRegister)

        // 設置地區代碼選擇器
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, countryNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCountryCodeLogin.adapter = adapter
        spinnerCountryCodeLogin.setSelection(0)

        spinnerCountryCodeRegister.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, countryNames).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        spinnerCountryCodeRegister.setSelection(0)

        // 地區改變時切換UI
        spinnerCountryCodeRegister.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The code is looked up by position, so this depends on countryCodes and
                // countryNames staying index-aligned.
                if (countryCodes[position] == "+86") {
                    btnSendCodeRegister.visibility = View.GONE
                    layoutVerificationCodeRegister.visibility = View.GONE
                    layoutWechatIdRegister.visibility = View.VISIBLE
                } else {
                    btnSendCodeRegister.visibility = View.VISIBLE
                    layoutVerificationCodeRegister.visibility = View.VISIBLE
                    layoutWechatIdRegister.visibility = View.GONE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // 填入曾用手機號（但不自動登入）
        if (userPrefs.isRegistered()) {
            // Strips the stored prefix so only the local number fills the field, for example
            // "+85291234567" becomes "91234567"; "+852" is removed before "+86".
            etPhoneLogin.setText(userPrefs.getPhone().replace("+852", "").replace("+86", ""))
        }

        // 綁定事件
        btnTabLogin.setOnClickListener { showLoginTab() }
        btnTabRegister.setOnClickListener { showRegisterTab() }
        btnLogin.setOnClickListener { loginWithPassword() }
        tvForgotPassword.setOnClickListener { showForgotPasswordDialog() }

        // One button serves two flows, and the handler is chosen when the button is clicked, not
        // when it is wired.
        btnSendCodeRegister.setOnClickListener {
            if (isForgotPasswordMode) {
                sendVerificationCodeForForgotPassword()
            } else {
                sendVerificationCodeForRegister()
            }
        }

        // Like the send-code button, the submit button dispatches to reset or registration
        // according to the current mode.
        btnRegister.setOnClickListener {
            if (isForgotPasswordMode) {
                resetPasswordWithCode()
            } else {
                registerWithCode()
            }
        }

        return view
    }

    /**
     * Shows the login panel, swaps the tab highlight, and leaves reset mode so the shared buttons
     * go back to registration behaviour.
     */
    private fun showLoginTab() {
        layoutLogin.visibility = View.VISIBLE
        layoutRegister.visibility = View.GONE
        btnTabLogin.setBackgroundResource(R.drawable.bg_publish_button)
        btnTabLogin.setTextColor(resources.getColor(R.color.white))
        btnTabRegister.setBackgroundResource(R.drawable.bg_card)
        btnTabRegister.setTextColor(resources.getColor(R.color.text_secondary))
        isForgotPasswordMode = false
    }

    /**
     * Besides switching panels, it restores the registration labels, which undoes the "重設密碼" label
     * set by showForgotPasswordDialog.
     */
    private fun showRegisterTab() {
        layoutLogin.visibility = View.GONE
        layoutRegister.visibility = View.VISIBLE
        btnTabRegister.setBackgroundResource(R.drawable.bg_publish_button)
        btnTabRegister.setTextColor(resources.getColor(R.color.white))
        btnTabLogin.setBackgroundResource(R.drawable.bg_card)
        btnTabLogin.setTextColor(resources.getColor(R.color.text_secondary))
        isForgotPasswordMode = false
        btnRegister.text = "註冊"
        btnSendCodeRegister.text = "發送驗證碼"
    }

    // ============================================================
    // 虛擬 email
    // ============================================================
    private fun getVirtualEmail(fullPhone: String): String {
        // Removes every "+" and appends EMAIL_DOMAIN, so "+85291234567" becomes "85291234567"
        // followed by the domain; the same number always maps to the same address, which is how
        // login, registration and reset reach one Firebase account.
        return fullPhone.replace("+", "") + EMAIL_DOMAIN
    }

    // ============================================================
    // 驗證函數
    // ============================================================
    private fun validatePhone(phone: String, countryCode: String): Boolean {
        // Shows a toast and returns false at the first failed rule. For +852 the number must be 8
        // digits starting with 5, 6 or 9, so "91234567" passes and "81234567" fails. For +86 it
        // must be 11 digits starting with 1. Any other code is only checked for being non-empty.
        if (phone.isEmpty()) {
            Toast.makeText(requireContext(), "請輸入手機號碼", Toast.LENGTH_SHORT).show()
            return false
        }

        if (countryCode == "+852") {
            if (phone.length != 8 || !phone.matches(Regex("[569]\\d{7}"))) {
                Toast.makeText(requireContext(), "香港手機號碼應該係8位，開頭5/6/9", Toast.LENGTH_SHORT).show()
                return false
            }
        } else if (countryCode == "+86") {
            if (phone.length != 11 || !phone.matches(Regex("1\\d{10}"))) {
                Toast.makeText(requireContext(), "大陸手機號碼應該係11位，開頭1", Toast.LENGTH_SHORT).show()
                return false
            }
        }
        return true
    }

    // ============================================================
    // SMS 驗證碼
    // ============================================================
    private suspend fun sendSmsCode(phone: String): Boolean {
        // Runs the request on the IO dispatcher and POSTs {"phone": fullPhone}. It returns true
        // only when the reply's "success" is true; otherwise it shows the server's "message" (or a
        // default) and returns false. Any exception, including a body that is not a JSON object,
        // is caught, shown as a network error, and also returns false.
        return withContext(Dispatchers.IO) {
            try {
                val connection = URL("$SCF_BASE_URL/send-code").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                // Both connecting and reading are limited to 15 seconds each; a timeout throws and
                // ends in the catch branch.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                val jsonBody = JSONObject().put("phone", phone).toString()
                // The body is written and the writer closed before responseCode is read, because
                // reading responseCode is what sends the request and waits for the reply.
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(jsonBody)
                writer.flush()
                writer.close()

                // A non-200 reply is still read from the error stream, so the server's message can
                // be shown; if there is no error stream the body is empty and parsing fails into
                // the catch branch.
                val response = if (connection.responseCode == 200) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                }

                val json = JSONObject(response)
                if (json.optBoolean("success", false)) {
                    true
                } else {
                    val errorMsg = json.optString("message", "發送失敗")
                    // Toasts are posted back on Dispatchers.Main because this block runs on an IO
                    // thread.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(requireContext(), "❌ $errorMsg", Toast.LENGTH_LONG).show()
                    }
                    false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "❌ 網絡錯誤：${e.message}", Toast.LENGTH_LONG).show()
                }
                false
            }
        }
    }

    /**
     * Same request shape as sendSmsCode, with "code" added to the body; it returns true only when
     * the service answers success, and it reports any failure to the user itself, so callers only
     * need to restore their buttons.
     */
    private suspend fun verifySmsCode(phone: String, code: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val connection = URL("$SCF_BASE_URL/verify-code").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                val jsonBody = JSONObject().put("phone", phone).put("code", code).toString()
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(jsonBody)
                writer.flush()
                writer.close()

                val response = if (connection.responseCode == 200) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                }

                val json = JSONObject(response)
                if (json.optBoolean("success", false)) {
                    true
                } else {
                    val errorMsg = json.optString("message", "驗證失敗")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(requireContext(), "❌ $errorMsg", Toast.LENGTH_LONG).show()
                    }
                    false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "❌ 驗證失敗：${e.message}", Toast.LENGTH_LONG).show()
                }
                false
            }
        }
    }

    // ============================================================
    // 登入：先 Firebase Auth，後拿會員資料
    // ============================================================
    private fun loginWithPassword() {
        // Validates the inputs, signs in with the synthetic email and password, then either loads
        // the member document or, if there is no uid, falls back to the stored nickname; failures
        // are mapped to localized messages.
        val phone = etPhoneLogin.text.toString().trim()
        val password = etPasswordLogin.text.toString().trim()
        // The spinner position indexes countryCodes, so the code always comes from the login
        // spinner, never from the register one.
        val countryCode = countryCodes[spinnerCountryCodeLogin.selectedItemPosition]

        if (!validatePhone(phone, countryCode)) return
        if (password.isEmpty()) {
            Toast.makeText(requireContext(), "請輸入密碼", Toast.LENGTH_SHORT).show()
            return
        }

        // For example "+852" + "91234567" gives "+85291234567", the same form that registration
        // stores and that getVirtualEmail converts.
        val fullPhone = countryCode + phone
        val virtualEmail = getVirtualEmail(fullPhone)

        // Disabled to block repeated taps while the auth call is pending. Each failure branch
        // re-enables it, while the success path goes on to loginSuccess.
        btnLogin.isEnabled = false
        btnLogin.text = "登入中..."

        // 1) 用虛擬 email + 密碼登入 Firebase
        auth.signInWithEmailAndPassword(virtualEmail, password)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    // 2) 登入成功後讀取會員資料
                    val uid = auth.currentUser?.uid
                    // A null uid after a successful sign-in skips the role check and logs in with
                    // the nickname stored locally, or "會員" if none is stored.
                    if (uid != null) {
                        loadUserData(uid, fullPhone)
                    } else {
                        val nickname = userPrefs.getNickname() ?: "會員"
                        loginSuccess(fullPhone, nickname)
                    }
                } else {
                    btnLogin.isEnabled = true
                    btnLogin.text = "登入"
                    // The auth error is classified by substring, and the first matching branch
                    // wins: a message containing both "password" and "network error" is reported
                    // as a wrong password.
                    val rawMessage = task.exception?.message ?: "登入失敗"
                    when {
                        rawMessage.contains("password", ignoreCase = true) ||
                                rawMessage.contains("INVALID_PASSWORD", ignoreCase = true) ||
                                rawMessage.contains("credential is incorrect", ignoreCase = true) -> {
                            Toast.makeText(requireContext(), "❌ 密碼錯誤，請重試", Toast.LENGTH_LONG).show()
                        }
                        rawMessage.contains("no user", ignoreCase = true) ||
                                rawMessage.contains("USER_NOT_FOUND", ignoreCase = true) ||
                                rawMessage.contains("no user record", ignoreCase = true) -> {
                            Toast.makeText(requireContext(), "❌ 呢個電話號碼未註冊，請先註冊", Toast.LENGTH_LONG).show()
                        }
                        rawMessage.contains("badly formatted", ignoreCase = true) ||
                                rawMessage.contains("INVALID_EMAIL", ignoreCase = true) -> {
                            Toast.makeText(requireContext(), "❌ 電話號碼格式不正確", Toast.LENGTH_LONG).show()
                        }
                        rawMessage.contains("blocked all requests", ignoreCase = true) ||
                                rawMessage.contains("TOO_MANY_ATTEMPTS", ignoreCase = true) -> {
                            Toast.makeText(requireContext(), "❌ 登入次數過多，請稍後再試", Toast.LENGTH_LONG).show()
                        }
                        rawMessage.contains("network error", ignoreCase = true) ||
                                rawMessage.contains("NETWORK_ERROR", ignoreCase = true) -> {
                            Toast.makeText(requireContext(), "❌ 網絡錯誤，請檢查網絡連接", Toast.LENGTH_LONG).show()
                        }
                        else -> {
                            Toast.makeText(requireContext(), "❌ 登入失敗，請檢查電話號碼同密碼", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
    }

    // 讀取 members 資料；非乘客角色（如司機）唔可以喺呢度登入
    private fun loadUserData(userId: String, fullPhone: String) {
        // Runs on the view lifecycle scope, so the read is cancelled if the view is destroyed. A
        // missing document or a failed read still logs in with "會員". Only a non-empty role other
        // than "passenger" is rejected; a missing or empty role passes.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val userDoc = db.collection("members").document(userId).get().await()
                if (userDoc.exists()) {
                    val role = userDoc.getString("role") ?: ""
                    if (role.isNotEmpty() && role != "passenger") {
                        // The rejected account is signed out so that it does not stay as
                        // auth.currentUser after the error.
                        auth.signOut()
                        btnLogin.isEnabled = true
                        btnLogin.text = "登入"
                        Toast.makeText(requireContext(), "❌ 呢個係司機賬戶，請用司機端登入", Toast.LENGTH_LONG).show()
                        return@launch
                    }
                    val nickname = userDoc.getString("nickname") ?: "會員"
                    loginSuccess(fullPhone, nickname)
                } else {
                    loginSuccess(fullPhone, "會員")
                }
            } catch (e: Exception) {
                loginSuccess(fullPhone, "會員")
            }
        }
    }

    /**
     * Stores the nickname and full phone, then the user id, falling back to the phone when no user
     * is signed in, and the logged-in flag; the main UI is built only when the host activity is a
     * MainActivity.
     */
    private fun loginSuccess(fullPhone: String, nickname: String) {
        userPrefs.register(nickname, fullPhone)
        val userId = auth.currentUser?.uid ?: fullPhone
        userPrefs.setUserId(userId)
        userPrefs.setLoggedIn(true)

        Toast.makeText(requireContext(), "✅ 登入成功！歡迎，$nickname", Toast.LENGTH_SHORT).show()

        (activity as? MainActivity)?.setupMainUI()
    }

    // ============================================================
    // 註冊
    // ============================================================
    private fun sendVerificationCodeForRegister() {
        // Checks the nickname, password length, password match and phone in that order before
        // asking for a code, so a code is only sent for a complete form; passwords are trimmed, so
        // leading and trailing spaces do not count toward the six characters.
        val nickname = etNicknameRegister.text.toString().trim()
        val phone = etPhoneRegister.text.toString().trim()
        val password = etPasswordRegister.text.toString().trim()
        val confirmPassword = etConfirmPasswordRegister.text.toString().trim()
        val countryCode = countryCodes[spinnerCountryCodeRegister.selectedItemPosition]

        if (nickname.isEmpty()) {
            Toast.makeText(requireContext(), "請輸入暱稱", Toast.LENGTH_SHORT).show()
            return
        }
        if (password.length < 6) {
            Toast.makeText(requireContext(), "密碼最少6位", Toast.LENGTH_SHORT).show()
            return
        }
        if (password != confirmPassword) {
            Toast.makeText(requireContext(), "兩次輸入嘅密碼唔一致", Toast.LENGTH_SHORT).show()
            return
        }
        if (!validatePhone(phone, countryCode)) return

        val fullPhone = countryCode + phone
        // Disabled while the request runs; on success it stays disabled and startCountDown
        // re-enables it after 60 seconds.
        btnSendCodeRegister.isEnabled = false
        btnSendCodeRegister.text = "發送中..."

        viewLifecycleOwner.lifecycleScope.launch {
            val success = sendSmsCode(fullPhone)
            if (success) {
                btnSendCodeRegister.isEnabled = false
                startCountDown()
                Toast.makeText(requireContext(), "✅ 驗證碼已發送到 $fullPhone", Toast.LENGTH_SHORT).show()
            } else {
                btnSendCodeRegister.isEnabled = true
                btnSendCodeRegister.text = "發送驗證碼"
            }
        }
    }

    /**
     * Branches on the register spinner's code. The +86 branch repeats the full form validation
     * itself, because it never goes through sendVerificationCodeForRegister. The +852 branch
     * checks only the code length locally and relies on verifySmsCode for fullPhone and code.
     */
    private fun registerWithCode() {
        val code = etVerificationCodeRegister.text.toString().trim()
        val nickname = etNicknameRegister.text.toString().trim()
        val phone = etPhoneRegister.text.toString().trim()
        val password = etPasswordRegister.text.toString().trim()
        val wechatId = etWechatIdRegister.text.toString().trim()
        val countryCode = countryCodes[spinnerCountryCodeRegister.selectedItemPosition]
        // Built before validation; it is used only once the branch's checks have passed.
        val fullPhone = countryCode + phone

        if (countryCode == "+86") {
            // 大陸用戶
            if (nickname.isEmpty()) {
                Toast.makeText(requireContext(), "請輸入暱稱", Toast.LENGTH_SHORT).show()
                return
            }
            if (password.length < 6) {
                Toast.makeText(requireContext(), "密碼最少6位", Toast.LENGTH_SHORT).show()
                return
            }
            if (password != etConfirmPasswordRegister.text.toString().trim()) {
                Toast.makeText(requireContext(), "兩次輸入嘅密碼唔一致", Toast.LENGTH_SHORT).show()
                return
            }
            if (!validatePhone(phone, countryCode)) return

            btnRegister.isEnabled = false
            btnRegister.text = "註冊中..."

            viewLifecycleOwner.lifecycleScope.launch {
                val nicknameSnapshot = withContext(Dispatchers.IO) {
                    // A nickname counts as taken when any member document has the same value;
                    // limit(1) keeps the query to at most one document, since only emptiness is
                    // tested.
                    db.collection("members").whereEqualTo("nickname", nickname).limit(1).get().await()
                }

                if (!nicknameSnapshot.isEmpty) {
                    Toast.makeText(requireContext(), "❌ 呢個暱稱已經有人用咗，請改另一個", Toast.LENGTH_LONG).show()
                    btnRegister.isEnabled = true
                    btnRegister.text = "註冊"
                    return@launch
                }

                // Mainland registrations pass the WeChat field and isMainland true.
                createUserAndSaveData(nickname, fullPhone, countryCode, password, wechatId, true)
            }
        } else {
            // 香港用戶
            if (code.length != 6) {
                Toast.makeText(requireContext(), "請輸入6位數驗證碼", Toast.LENGTH_SHORT).show()
                return
            }

            btnRegister.isEnabled = false
            btnRegister.text = "註冊中..."

            viewLifecycleOwner.lifecycleScope.launch {
                // verifySmsCode has already shown its own error, so on failure only the button is
                // restored.
                val codeValid = verifySmsCode(fullPhone, code)
                if (!codeValid) {
                    btnRegister.isEnabled = true
                    btnRegister.text = "註冊"
                    return@launch
                }

                val nicknameSnapshot = withContext(Dispatchers.IO) {
                    db.collection("members").whereEqualTo("nickname", nickname).limit(1).get().await()
                }

                if (!nicknameSnapshot.isEmpty) {
                    Toast.makeText(requireContext(), "❌ 呢個暱稱已經有人用咗，請改另一個", Toast.LENGTH_LONG).show()
                    btnRegister.isEnabled = true
                    btnRegister.text = "註冊"
                    return@launch
                }

                // Hong Kong registrations pass an empty WeChat value and isMainland false.
                createUserAndSaveData(nickname, fullPhone, countryCode, password, "", false)
            }
        }
    }

    // 用虛擬 email 建立 Firebase 用戶
    private fun createUserAndSaveData(
        nickname: String,
        fullPhone: String,
        countryCode: String,
        password: String,
        wechatPhone: String = "",
        isMainland: Boolean = false
    ) {
        // Creates the auth user for the synthetic email and hands the new uid to
        // runSaveMemberData. If the address already exists, it tries to sign in with the entered
        // password: success continues through completeRegistration, and failure tells the user to
        // log in instead.
        val virtualEmail = getVirtualEmail(fullPhone)

        auth.createUserWithEmailAndPassword(virtualEmail, password)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    // The uid falls back to an empty string when no current user is available
                    // after creation.
                    val userId = auth.currentUser?.uid ?: ""
                    viewLifecycleOwner.lifecycleScope.launch {
                        runSaveMemberData(userId, countryCode, nickname, fullPhone, wechatPhone)
                    }
                } else {
                    val rawMessage = task.exception?.message ?: "註冊失敗"
                    // Any message containing "already" or "EMAIL_EXISTS" is treated as an existing
                    // account for this phone number.
                    if (rawMessage.contains("already", ignoreCase = true) || rawMessage.contains("EMAIL_EXISTS", ignoreCase = true)) {
                        // 這個手機號對應的虛擬 email 已存在 → 嘗試登入一次
                        auth.signInWithEmailAndPassword(virtualEmail, password).addOnCompleteListener(requireActivity()) { signInTask ->
                            if (signInTask.isSuccessful) {
                                val userId = auth.currentUser?.uid ?: ""
                                viewLifecycleOwner.lifecycleScope.launch {
                                    completeRegistration(userId, nickname, fullPhone, countryCode, wechatPhone, isMainland)
                                }
                            } else {
                                btnRegister.isEnabled = true
                                btnRegister.text = "註冊"
                                Toast.makeText(requireContext(), "❌ 呢個電話號碼已經註冊咗，請直接登入", Toast.LENGTH_LONG).show()
                            }
                        }
                    } else {
                        btnRegister.isEnabled = true
                        btnRegister.text = "註冊"
                        Toast.makeText(requireContext(), "❌ 註冊失敗：$rawMessage", Toast.LENGTH_LONG).show()
                    }
                }
            }
    }

    /**
     * Runs after signing into an existing account and checks the nickname again before writing; if
     * it is taken, it restores the button and returns without saving anything.
     */
    private suspend fun completeRegistration(
        userId: String,
        nickname: String,
        fullPhone: String,
        countryCode: String,
        wechatPhone: String,
        isMainland: Boolean
    ) {
        val nicknameSnapshot = withContext(Dispatchers.IO) {
            db.collection("members")
                .whereEqualTo("nickname", nickname)
                .limit(1)
                .get()
                .await()
        }

        if (!nicknameSnapshot.isEmpty) {
            Toast.makeText(requireContext(), "❌ 呢個暱稱已經有人用咗", Toast.LENGTH_LONG).show()
            btnRegister.isEnabled = true
            btnRegister.text = "註冊"
            return
        }

        runSaveMemberData(userId, countryCode, nickname, fullPhone, wechatPhone)
    }

    /**
     * Writes four fields to members/userId and then calls loginSuccess. Because set() is called
     * without merge options, it replaces the whole document, so fields missing from the map, such
     * as role, are not kept. On any exception it restores the register button and shows the
     * message.
     */
    internal fun saveMemberData(
        userId: String,
        nickname: String,
        fullPhone: String,
        countryCode: String,
        wechatPhone: String = "",
        isMainland: Boolean = false
    ) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val memberData = hashMapOf(
                    "nickname" to nickname,
                    "phone" to fullPhone,
                    "countryCode" to countryCode,
                    "wechatPhone" to wechatPhone
                )
                // Awaited inside try, so a Firestore failure reaches the catch branch instead of
                // calling loginSuccess.
                db.collection("members").document(userId).set(memberData).await()
                loginSuccess(fullPhone, nickname)
            } catch (e: Exception) {
                btnRegister.isEnabled = true
                btnRegister.text = "註冊"
                Toast.makeText(requireContext(), "❌ 註冊失敗：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ============================================================
    // 忘記密碼
    // ============================================================
    private fun showForgotPasswordDialog() {
        // Reuses the register form for resets. showRegisterTab runs first because it clears the
        // mode flag and resets the labels; setting the flag before that call would be undone. The
        // fields are cleared so registration input does not carry over into the reset.
        showRegisterTab()
        isForgotPasswordMode = true
        forgotPasswordPhone = ""

        btnRegister.text = "重設密碼"
        btnSendCodeRegister.text = "發送驗證碼"
        etNicknameRegister.setText("")
        etPasswordRegister.setText("")
        etConfirmPasswordRegister.setText("")
        etPhoneRegister.setText("")
        etVerificationCodeRegister.setText("")

        Toast.makeText(requireContext(), "請輸入電話號碼，用SMS驗證碼重設密碼", Toast.LENGTH_LONG).show()
    }

    /**
     * Only the phone is validated here; the new password is checked later, in
     * resetPasswordWithCode.
     */
    private fun sendVerificationCodeForForgotPassword() {
        val phone = etPhoneRegister.text.toString().trim()
        val countryCode = countryCodes[spinnerCountryCodeRegister.selectedItemPosition]
        if (!validatePhone(phone, countryCode)) return

        val fullPhone = countryCode + phone
        // Stored before sending, so it keeps the latest number attempted even when the send fails.
        forgotPasswordPhone = fullPhone
        btnSendCodeRegister.isEnabled = false
        btnSendCodeRegister.text = "發送中..."

        viewLifecycleOwner.lifecycleScope.launch {
            val success = sendSmsCode(fullPhone)
            if (success) {
                btnSendCodeRegister.isEnabled = false
                startCountDown()
                Toast.makeText(requireContext(), "✅ 驗證碼已發送到 $fullPhone", Toast.LENGTH_SHORT).show()
            } else {
                btnSendCodeRegister.isEnabled = true
                btnSendCodeRegister.text = "發送驗證碼"
            }
        }
    }

    /**
     * 重設密碼：驗證碼正確後，用新密碼登入再更新密碼；
     * 登入唔到就提示聯繫管理員。
     */
    private fun resetPasswordWithCode() {
        // The new password must be at least 6 characters and match its confirmation, and the code
        // must have exactly 6 characters, before anything is sent.
        val code = etVerificationCodeRegister.text.toString().trim()
        val newPassword = etPasswordRegister.text.toString().trim()
        val confirmPassword = etConfirmPasswordRegister.text.toString().trim()

        if (code.length != 6) {
            Toast.makeText(requireContext(), "請輸入6位數驗證碼", Toast.LENGTH_SHORT).show()
            return
        }
        if (newPassword.length < 6) {
            Toast.makeText(requireContext(), "新密碼最少6位", Toast.LENGTH_SHORT).show()
            return
        }
        if (newPassword != confirmPassword) {
            Toast.makeText(requireContext(), "兩次輸入嘅密碼唔一致", Toast.LENGTH_SHORT).show()
            return
        }

        btnRegister.isEnabled = false
        btnRegister.text = "重設中..."

        viewLifecycleOwner.lifecycleScope.launch {
            // The code is checked against forgotPasswordPhone, the number the code was sent to,
            // rather than the current contents of the phone field.
            val codeValid = verifySmsCode(forgotPasswordPhone, code)

            if (codeValid) {
                val email = getVirtualEmail(forgotPasswordPhone)
                auth.signInWithEmailAndPassword(email, newPassword)
                    .addOnCompleteListener(requireActivity()) { signInTask ->
                        if (signInTask.isSuccessful) {
                            val currentUser = auth.currentUser
                            if (currentUser != null) {
                                // This listener is not bound to the activity, unlike the sign-in
                                // listener, so it can still run after the activity has stopped.
                                currentUser.updatePassword(newPassword).addOnCompleteListener { updateTask ->
                                    if (updateTask.isSuccessful) {
                                        Toast.makeText(requireContext(), "✅ 密碼重設成功！請用新密碼登入", Toast.LENGTH_LONG).show()
                                        // Signing out makes the next session start through
                                        // loginWithPassword, which also runs the role check in
                                        // loadUserData.
                                        auth.signOut()
                                        showLoginTab()
                                        // Uses the same prefix stripping as onCreateView, so
                                        // "+8613812345678" fills the field with "13812345678".
                                        etPhoneLogin.setText(forgotPasswordPhone.replace("+852", "").replace("+86", ""))
                                        etPasswordLogin.setText("")
                                    } else {
                                        btnRegister.isEnabled = true
                                        btnRegister.text = "重設密碼"
                                        Toast.makeText(requireContext(), "❌ 重設密碼失敗：${updateTask.exception?.message}", Toast.LENGTH_LONG).show()
                                    }
                                }
                            } else {
                                btnRegister.isEnabled = true
                                btnRegister.text = "重設密碼"
                                Toast.makeText(requireContext(), "❌ 重設密碼失敗：用戶不存在", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            btnRegister.isEnabled = true
                            btnRegister.text = "重設密碼"
                            Toast.makeText(requireContext(), "❌ 由於安全限制，請聯繫管理員重設密碼", Toast.LENGTH_LONG).show()
                        }
                    }
            } else {
                btnRegister.isEnabled = true
                btnRegister.text = "重設密碼"
            }
        }
    }

    // 倒數
    private fun startCountDown() {
        // Counts down from 60000 ms with 1000 ms ticks, and the seconds come from integer
        // division, so 59999 ms shows 59. The button stays disabled until onFinish. Registration
        // and reset share this timer because both use btnSendCodeRegister.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                btnSendCodeRegister.text = "重新發送 (${seconds}秒)"
            }
            override fun onFinish() {
                btnSendCodeRegister.isEnabled = true
                btnSendCodeRegister.text = "發送驗證碼"
            }
        }.start()
    }

    /**
     * Cancels the countdown so no tick writes to the destroyed view's button; the field keeps the
     * cancelled instance, which the next startCountDown cancels again before replacing it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        countDownTimer?.cancel()
    }
}
