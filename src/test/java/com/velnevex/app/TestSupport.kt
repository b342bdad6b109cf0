/*
 * Test helpers that drive the app through Robolectric the way a user would, then check what it
 * stored. The polling helpers move the main looper's clock forward in 20 ms steps and sleep
 * briefly between steps. This lets work on other threads, such as the SMS code server's replies,
 * finish while main-thread callbacks run. AppUser launches MainActivity, and its registration and
 * login methods type into the form views, click buttons and settle after each click.
 * registerHongKong reads the verification code from SmsCodeServer.outbox instead of from a phone,
 * and the Firestore and preference helpers let a test inspect the app's saved data.
 */
package com.velnevex.app

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.velnevex.app.data.UserPreferences
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.SmsCodeServer
import java.time.Duration

/** Runs the main looper (and its clock) until the condition holds; background work runs meanwhile. */
fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
    // The timeout is measured in wall-clock time while the looper's clock moves 20 ms per pass.
    // Each pass also sleeps at least 5 ms, so the default 15000 ms allows at most about 3000
    // passes. The condition is tested only after an idle step, so even a condition that already
    // holds costs one step.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what (last toast: ${ShadowToast.getTextOfLatestToast()})")
        Thread.sleep(5)
    }
}

/** Lets pending background work and main-thread callbacks run for a while. */
fun settle(ms: Long = 400) {
    // This never returns early: settle(100) makes at most 20 passes of at least 5 ms each, moving
    // the looper's clock forward by up to 400 ms.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

fun waitForToast(text: String) = waitUntil("toast \"$text\"") { ShadowToast.showedToast(text) }

val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

/**
 * This takes result straight from the returned Task, so it works only when get() hands back a Task
 * that has already completed.
 */
fun doc(collection: String, id: String): DocumentSnapshot = db.collection(collection).document(id).get().result

fun docs(collection: String, field: String, value: Any): List<DocumentSnapshot> =
    db.collection(collection).whereEqualTo(field, value).get().result.documents

val prefs get() = UserPreferences(RuntimeEnvironment.getApplication())

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * If the dialog has no message view, the result is the text "null", because toString() is then
 * called on null.
 */
fun Dialog.message(): String = findViewById<TextView>(android.R.id.message)?.text.toString()

/**
 * This searches the view tree depth-first and returns the first EditText in child order, or null
 * when there is none.
 */
fun View.findEditText(): EditText? = when (this) {
    is EditText -> this
    is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findEditText() }
    else -> null
}

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    settle(100)
}

/** The app as a user drives it: MainActivity from the launcher, then its screens. */
class AppUser {
    init {
        // This init block comes before the controller property, so the server is running and its
        // URL property is set before MainActivity is built.
        SmsCodeServer.start()
    }

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    init {
        settle(100)
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    inline fun <reified F : Fragment> page(): View {
        waitUntil(F::class.java.simpleName) { activity.supportFragmentManager.fragments.any { it is F && it.view != null } }
        return activity.supportFragmentManager.fragments.first { it is F }.requireView()
    }

    fun type(root: View, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)

    fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        settle(100)
    }

    val mainShown get() = view<View>(R.id.bottomNav).visibility == View.VISIBLE

    fun goTo(navItem: Int) {
        view<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId = navItem
        settle(100)
    }

    fun registerHongKong(nickname: String, phone: String, password: String = "secret1") {
        val root = view<View>(R.id.registerContainer)
        fillRegister(root, nickname, phone, password)
        val fullPhone = "+852$phone"
        // Dropping any earlier code for this number means the wait below sees only the code sent
        // by this click.
        SmsCodeServer.outbox.remove(fullPhone)
        click(root, R.id.btnSendCodeRegister)
        waitUntil("SMS code") { SmsCodeServer.outbox[fullPhone] != null }
        type(root, R.id.etVerificationCodeRegister, SmsCodeServer.outbox.getValue(fullPhone))
        click(root, R.id.btnRegister)
    }

    fun registerMainland(nickname: String, phone: String, wechat: String, password: String = "secret1") {
        val root = view<View>(R.id.registerContainer)
        root.findViewById<Spinner>(R.id.spinnerCountryCodeRegister).setSelection(1)
        settle(100)
        fillRegister(root, nickname, phone, password)
        type(root, R.id.etWechatIdRegister, wechat)
        click(root, R.id.btnRegister)
    }

    /**
     * Passing a confirm value that differs from password lets a test fill in a mismatching
     * confirmation.
     */
    fun fillRegister(root: View, nickname: String, phone: String, password: String, confirm: String = password) {
        type(root, R.id.etNicknameRegister, nickname)
        type(root, R.id.etPhoneRegister, phone)
        type(root, R.id.etPasswordRegister, password)
        type(root, R.id.etConfirmPasswordRegister, confirm)
    }

    fun login(phone: String, password: String, mainland: Boolean = false) {
        val root = view<View>(R.id.registerContainer)
        click(root, R.id.btnTabLogin)
        root.findViewById<Spinner>(R.id.spinnerCountryCodeLogin).setSelection(if (mainland) 1 else 0)
        type(root, R.id.etPhoneLogin, phone)
        type(root, R.id.etPasswordLogin, password)
        click(root, R.id.btnLogin)
    }

    /** Registers a Hong Kong passenger and waits for the main screen; returns the member id. */
    fun signUp(nickname: String, phone: String, password: String = "secret1"): String {
        registerHongKong(nickname, phone, password)
        waitUntil("main screen") { mainShown }
        assertTrue(prefs.isLoggedIn)
        return prefs.userId
    }
}
