/*
 * Robolectric tests drive a signed-up passenger through three areas: the messages page,
 * downloading an update from an announcement, and the notices raised at start-up. Each test seeds
 * documents into db through the announce and reply helpers. It then moves the app with AppUser
 * navigation and reads results back from views, dialogs, toasts, prefs and the stored documents.
 * Reads of the UI go through waitUntil, settle or waitForToast rather than coming straight after
 * an action. Timestamps are offsets from now, captured once, so the expected ordering holds
 * whatever the wall clock says.
 */
package com.velnevex.app

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.velnevex.app.ui.MessagesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The messages page and the start-up notices. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class MessagesTest {
    /**
     * Fixed once per test, so every seeded createdAt is an exact offset from it and the ordering
     * and last-view assertions can compare against those offsets.
     */
    private val now = System.currentTimeMillis()

    /**
     * Seeds an announcement whose target is passenger, driver or specific, with a targetUserId
     * passed through more for specific ones. The pairs in more are added last, so they can also
     * override defaults such as isImportant. Title and content embed the id, which later
     * assertions match on.
     */
    private fun announce(id: String, createdAt: Long, target: String = "passenger", vararg more: Pair<String, Any>) =
        db.collection("announcements").document(id).set(mapOf("target" to target, "title" to "公告$id",
            "content" to "內容$id", "createdAt" to createdAt, "isImportant" to false) + more)

    /**
     * Seeds a complaint_reply notification for userId; only replies whose userId is the signed-in
     * user reach that user's list, as the r-other seed checks.
     */
    private fun reply(id: String, userId: String, createdAt: Long, isRead: Boolean = false) =
        db.collection("notifications").document(id).set(mapOf("userId" to userId, "type" to "complaint_reply",
            "title" to "投訴結果$id", "content" to "已處理", "createdAt" to createdAt, "isRead" to isRead))

    /**
     * Opens the messages tab and waits until the adapter holds exactly count rows, each with a
     * bound view holder, so the returned item views can be clicked and read.
     * findViewHolderForAdapterPosition gives null for a row that is not laid out; the tall screen
     * from the class qualifiers keeps these few rows on screen.
     */
    private fun AppUser.messageRows(count: Int): List<View> {
        goTo(R.id.nav_messages)
        val list = page<MessagesFragment>().findViewById<RecyclerView>(R.id.rvMessages)
        waitUntil("$count messages") { list.adapter?.itemCount == count && (0 until count).all { list.findViewHolderForAdapterPosition(it) != null } }
        return (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun messagesPageListsOpensAndDeletes() {
        val user = AppUser()
        // signUp returns the new user's id, used below as userId and targetUserId.
        val uid = user.signUp("阿明", "91234567")
        user.goTo(R.id.nav_messages)
        // Before anything is seeded, the page must show its empty view.
        waitUntil("empty text") { user.page<MessagesFragment>().findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }

        reply("r1", uid, now - 3000)
        reply("r-other", "someone", now)
        announce("a-old", now - 5000)
        announce("a-new", now - 1000)
        announce("mine", now - 2000, "specific", "targetUserId" to uid)
        announce("theirs", now, "specific", "targetUserId" to "someone")
        announce("drivers", now, "driver")
        // Going to the publish tab means messageRows returns to the messages page after the
        // seeding, instead of reading the page that was already open.
        user.goTo(R.id.nav_publish)

        // Four of the seven seeds qualify: r-other and theirs belong to someone else, and drivers
        // targets drivers. Rows sort newest first: a-new (now − 1000), mine (now − 2000), r1 (now
        // − 3000), a-old (now − 5000).
        val rows = user.messageRows(4)
        assertEquals(listOf("公告a-new", "📩 專屬信息", "投訴結果r1", "公告a-old"), rows.map { it.text(R.id.tvTitle) })
        // The icon separates kinds: every announcement, the specific one included, gets one icon
        // and the complaint reply another.
        assertEquals(listOf("📢", "📢", "⚠️", "📢"), rows.map { it.text(R.id.tvIcon) })
        // Visiting the page records the newest passenger announcement as seen.
        assertEquals(now - 1000, prefs.lastViewAnnouncementTime)
        // Row 2 is r1, seeded with isRead false, so its dot shows.
        val reply = rows[2]
        assertEquals(View.VISIBLE, reply.findViewById<View>(R.id.vUnreadDot).visibility)

        // Opening a complaint reply shows it and marks it read.
        reply.performClick()
        settle()
        // Only the start of the dialog message is checked, since the reply content may be followed
        // by more text.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.startsWith("已處理"))
        assertEquals(true, doc("notifications", "r1").getBoolean("isRead"))
        // The reread list follows the stored isRead flag, so the dot is gone.
        assertEquals(View.GONE, user.messageRows(4)[2].findViewById<View>(R.id.vUnreadDot).visibility)
        latestDialog().dismiss()

        // Deleting removes it from its collection and from the list.
        user.messageRows(4)[1].findViewById<View>(R.id.btnDeleteMessage).performClick()
        // Delete asks for confirmation, and the positive button carries it out.
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitForToast("✅ 已刪除")
        // Row 1 is the announcement addressed to this user alone, and its document is removed
        // outright.
        assertFalse(doc("announcements", "mine").exists())
        assertEquals(listOf("公告a-new", "投訴結果r1", "公告a-old"), user.messageRows(3).map { it.text(R.id.tvTitle) })
        // An announcement to all passengers is only hidden here: the shared document stays.
        ShadowToast.reset()
        // Row 2 of the remaining three is a-old, an announcement to all passengers.
        user.messageRows(3)[2].findViewById<View>(R.id.btnDeleteMessage).performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitForToast("✅ 已刪除")
        assertTrue(doc("announcements", "a-old").exists())
        // a-old leaves this list even though its document stays.
        assertEquals(listOf("公告a-new", "投訴結果r1"), user.messageRows(2).map { it.text(R.id.tvTitle) })
    }

    @Test
    fun announcementsAreReadByTheLastViewTime() {
        val user = AppUser()
        user.signUp("阿明", "91234567")
        val uid = prefs.userId
        // Seen (now − 3000) lies before this last-view time and unseen (now − 1000) after it.
        prefs.lastViewAnnouncementTime = now - 2000
        announce("seen", now - 3000, "specific", "targetUserId" to uid)
        announce("unseen", now - 1000, "specific", "targetUserId" to uid)
        val dots = user.messageRows(2).map { it.findViewById<View>(R.id.vUnreadDot).visibility }
        // Newest first: unseen leads with its dot shown, and seen follows without one.
        assertEquals(listOf(View.VISIBLE, View.GONE), dots)
    }

    @Test
    fun downloadUpdateGoesToDownloadManagerAndOnlyThisAppsApkIsOffered() {
        val user = AppUser()
        user.signUp("阿明", "91234567")
        // The downloadUrl field is what makes the announcement dialog offer a download.
        announce("update", now, "passenger", "downloadUrl" to "https://example.invalid/app.apk")
        val app = RuntimeEnvironment.getApplication()
        // The shadow package manager controls the install permission and the archive info a
        // downloaded file reports.
        val pm = shadowOf(app.packageManager)
        // Each call opens the single announcement row and presses the dialog's neutral button,
        // which starts the download.
        fun openAndDownload() {
            user.messageRows(1).single().performClick()
            settle(100)
            latestDialog().press(DialogInterface.BUTTON_NEUTRAL)
        }

        // Without the install permission the user is sent to the setting first.
        openAndDownload()
        // The title is read from the AppCompat alert title view, which tells the permission dialog
        // apart from the announcement dialog.
        assertEquals("需要安裝權限", ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // The positive button opens the unknown-sources setting for this package.
        val setting = shadowOf(user.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals("package:com.velnevex.app", setting.dataString)

        // With the permission granted from here on, each download reaches DownloadManager.
        pm.setCanRequestPackageInstalls(true)
        val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Drives one download end to end. It starts the download and finds the newest request,
        // then sets its status and gives its destination file the archive info the package manager
        // will report. If leaveFirst is set, it tears down the activity. Last, it sends the
        // completion broadcast with that request's id, as DownloadManager would.
        fun download(status: Int, archive: PackageInfo?, leaveFirst: Boolean = false) {
            openAndDownload()
            waitForToast("⏳ 開始下載更新...")
            // Ids 0 to 50 are scanned and the last one with a request is taken, which is the
            // request this call just enqueued; the test makes six downloads, well under 50.
            val id = (0L..50L).last { shadowOf(downloads).getRequest(it) != null }
            val request = shadowOf(downloads).getRequest(id)
            assertEquals("https://example.invalid/app.apk", shadowOf(request).uri.toString())
            shadowOf(request).status = status
            // The archive info is keyed by the request's destination path, so it is found for the
            // same file the download wrote.
            val file = File(shadowOf(request).destination.path!!)
            if (archive != null) pm.setPackageArchiveInfo(file.path, archive)
            // leaveFirst destroys the activity before the broadcast, so completion has to be
            // handled without it.
            if (leaveFirst) user.controller.pause().stop().destroy()
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            settle()
        }
        // The SigningInfo is built through its no-argument constructor by reflection, and its
        // shadow is given one signature per string passed.
        fun signers(vararg certificates: String) = SigningInfo::class.java.getDeclaredConstructor().newInstance().also {
            shadowOf(it).setSignatures(certificates.map { cert -> Signature(cert) }.toTypedArray())
        }
        // The package info an archive will report: its package name and, when given, its signers.
        fun apk(pkg: String, signing: SigningInfo?) = PackageInfo().apply { packageName = pkg; signingInfo = signing }
        // The installed app gets one certificate, which archives are compared against.
        pm.getInternalMutablePackageInfo("com.velnevex.app").signingInfo = signers("0a0b0c")

        // A failed download, and an archive of another package, without signers or with other
        // signers, are refused.
        download(DownloadManager.STATUS_FAILED, null)
        waitForToast("❌ 下載失敗，請重試")
        // Three refusals: another package with the same certificate, this package with no signing
        // info, and this package with a different certificate. Each ends in the same toast as the
        // failed download.
        for (archive in listOf(apk("com.other.app", signers("0a0b0c")), apk("com.velnevex.app", null), apk("com.velnevex.app", signers("0d0e0f")))) {
            ShadowToast.reset()
            download(DownloadManager.STATUS_SUCCESSFUL, archive)
            waitForToast("❌ 下載失敗，請重試")
        }
        // None of the refused downloads started the installer.
        assertEquals(null, shadowOf(user.activity).nextStartedActivity)

        // This app's package with this app's signers is offered for install.
        download(DownloadManager.STATUS_SUCCESSFUL, apk("com.velnevex.app", signers("0a0b0c")))
        waitForToast("✅ 下載完成，請安裝更新")
        // The accepted archive opens a view intent with the package-archive MIME type.
        val install = shadowOf(user.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)

        // Still offered when the user has left the app before the download completes.
        ShadowToast.reset()
        download(DownloadManager.STATUS_SUCCESSFUL, apk("com.velnevex.app", signers("0a0b0c")), leaveFirst = true)
        waitForToast("✅ 下載完成，請安裝更新")
        // With the activity gone, the installer is started from the application context, so it is
        // read from the application shadow.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun startUpNoticesNewMessageAndImportantAnnouncements() {
        val user = AppUser()
        val uid = user.signUp("阿明", "91234567")
        // The live listener shows an important announcement of the last 24 hours, once.
        announce("live", now, "passenger", "isImportant" to true)
        // The wait accepts only a dialog that is still showing and whose message is this
        // announcement's content.
        waitUntil("live notice") { ShadowDialog.getLatestDialog()?.let { it.isShowing && latestDialog().message() == "內容live" } == true }
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // Backdated 25 × 3600 × 1000 = 90,000,000 ms, past the 24-hour window, so the live
        // listener does not show it.
        announce("stale", now - 25 * 3600 * 1000L, "passenger", "isImportant" to true)
        settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Acknowledging records the id in prefs, which keeps the same announcement from showing
        // again.
        assertTrue(prefs.readAnnouncementIds.contains("live"))

        // At the next start: the newest unread item opens the new-message dialog, which goes to
        // the messages page; the unread important announcement shows until acknowledged.
        prefs.lastViewAnnouncementTime = now + 1
        // The last-view time is now + 1, so the reply at now + 10 is the newest unread item, while
        // every announcement, at or before now, counts as viewed by time.
        reply("r1", uid, now + 10)
        // A second AppUser is a fresh start of the app on the same prefs and store.
        val next = AppUser()
        // Both notices are open at once, so each is picked out by its message rather than by
        // order.
        waitUntil("notices") { ShadowDialog.getShownDialogs().count { it.isShowing } >= 2 }
        val shown = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it as androidx.appcompat.app.AlertDialog }
        val newMessage = shown.first { it.message().startsWith("投訴結果r1") }
        val important = shown.first { it.message() == "內容stale" }
        important.press(DialogInterface.BUTTON_POSITIVE)
        newMessage.press(DialogInterface.BUTTON_POSITIVE)
        // Index 2 of the pager is where the new-message dialog's positive button leads.
        assertEquals(2, next.view<ViewPager2>(R.id.viewPager).currentItem)
        // Acknowledging stale at start-up adds it beside live.
        assertTrue(prefs.readAnnouncementIds.containsAll(listOf("live", "stale")))

        // Leaving at once, while the start-up queries are still pending (the store is busy), shows
        // nothing on the closed screen.
        val before = ShadowDialog.getShownDialogs().size
        // Setup, the wait for the main screen and destroy all run while db's monitor is held. Any
        // start-up work waiting on the store can only go on after the screen is closed.
        synchronized(db) {
            val leaving = Robolectric.buildActivity(MainActivity::class.java).setup()
            waitUntil("main screen") { leaving.get().findViewById<View>(R.id.bottomNav).visibility == View.VISIBLE }
            leaving.pause().stop().destroy()
        }
        settle()
        // Equal counts show that no dialog was raised after destroy.
        assertEquals(before, ShadowDialog.getShownDialogs().size)
    }

    private fun app() = RuntimeEnvironment.getApplication()
}
