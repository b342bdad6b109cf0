/*
 * Opens ChatActivity and VoiceRoomActivity directly with the extras a chat on order o1 carries,
 * for a member signed up through AppUser and an accepted order whose driver is driver1. The chat
 * test checks unread counters and isRead flags in Firestore, which side each message row sits on,
 * and the voice button's dependence on voice_enabled. The voice test supplies the clip by writing
 * bytes into the recorder's temp file, then checks the uploaded Base64, the too-short case,
 * playback of another sender's clip, and that nothing plays after the room is destroyed.
 */
package com.velnevex.app

import android.Manifest
import android.content.Intent
import android.os.SystemClock
import android.util.Base64
import android.view.Gravity
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnevex.app.data.Order
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** The chat screen and the voice room. */
@RunWith(RobolectricTestRunner::class)
class ChatVoiceTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own AppUser.
     */
    private val user = AppUser()
    private lateinit var uid: String

    private fun acceptedOrder() {
        uid = user.signUp("阿明", "91234567")
        // passengerUnreadCount starts at 3 so the chat test can see opening the screen clear it.
        db.collection("orders").document("o1").set(Order(id = "o1", passengerId = uid, driverId = "driver1",
            driverName = "陳師傅", status = "accepted", passengerUnreadCount = 3))
    }

    /**
     * The same four extras VoiceRoomActivity reads; userId is the signed-up member, so only
     * driver1's clips count as the other side.
     */
    private fun roomIntent(activity: Class<*>) = Intent(RuntimeEnvironment.getApplication(), activity)
        .putExtra("orderId", "o1").putExtra("otherName", "陳師傅").putExtra("userId", uid).putExtra("userType", "passenger")

    private val messages get() = db.collection("chats").document("o1").collection("messages")

    private fun order() = doc("orders", "o1")

    @Test
    fun chatScreenSendsReadsAndCountsUnread() {
        acceptedOrder()
        // Timestamp 1000 is earlier than any message sent during the test, so this one sorts first
        // in the list.
        messages.add(mapOf("senderId" to "driver1", "senderType" to "driver", "message" to "我到咗",
            "timestamp" to 1000L, "isRead" to false))
        val chat = Robolectric.buildActivity(ChatActivity::class.java, roomIntent(ChatActivity::class.java)).setup().get()
        assertEquals("💬 同 陳師傅 對話", chat.findViewById<TextView>(R.id.tvTitle).text.toString())

        // Opening clears my unread count and marks the driver's message read.
        waitUntil("unread cleared") { order().getLong("passengerUnreadCount") == 0L }
        waitUntil("read") { messages.get().result.documents.single().getBoolean("isRead") == true }

        // An empty message is not sent; a real one is, and raises the driver's count.
        chat.findViewById<Button>(R.id.btnSend).performClick()
        settle()
        assertEquals(1, messages.get().result.documents.size)
        chat.findViewById<EditText>(R.id.etMessage).setText("好，我落嚟")
        chat.findViewById<Button>(R.id.btnSend).performClick()
        waitUntil("driver unread") { order().getLong("driverUnreadCount") == 1L }
        val mine = messages.whereEqualTo("senderId", uid).get().result.documents.single()
        assertEquals("passenger", mine.getString("senderType"))
        assertEquals("", chat.findViewById<EditText>(R.id.etMessage).text.toString())

        // Listed live in time order, mine at the end side and the driver's at the start side.
        val list = chat.findViewById<RecyclerView>(R.id.rvMessages)
        // Also waits for row 1 to be bound, since findViewHolderForAdapterPosition gives null for
        // a row not yet laid out.
        waitUntil("two rows") { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.tvMessage)
        assertEquals("我到咗", row(0).text.toString())
        // The mask keeps only the horizontal part of the gravity, e.g. START combined with
        // CENTER_VERTICAL compares as START.
        assertEquals(Gravity.START, (row(0).parent as LinearLayout).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        assertEquals(Gravity.END, (row(1).parent as LinearLayout).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)

        // The voice button opens the room only while the member's voice_enabled is true.
        chat.findViewById<TextView>(R.id.btnVoice).performClick()
        waitUntil("voice room") { shadowOf(chat).peekNextStartedActivity() != null }
        assertEquals(VoiceRoomActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        db.collection("members").document(uid).update("voice_enabled", false)
        chat.findViewById<TextView>(R.id.btnVoice).performClick()
        waitForToast("⚠️ 您嘅語音權限已被關閉，請聯繫管理員")
        // Reading nextStartedActivity above consumed the first start, so null here means the
        // second click started nothing.
        assertEquals(null, shadowOf(chat).nextStartedActivity)
    }

    @Test
    fun voiceRoomRecordsSendsAndPlaysTheOtherSide() {
        acceptedOrder()
        val app = RuntimeEnvironment.getApplication()
        // Every data source reports a 1000 ms duration with no preparation delay, so prepare and
        // start in the room succeed.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val controller = Robolectric.buildActivity(VoiceRoomActivity::class.java, roomIntent(VoiceRoomActivity::class.java)).setup()
        val room = controller.get()
        fun text(id: Int) = room.findViewById<TextView>(id).text.toString()
        assertEquals("🎙️ 同 陳師傅 語音對話", text(R.id.tvVoiceTitle))
        val talk = room.findViewById<Button>(R.id.btnTalk)
        fun touch(action: Int) {
            // Touches at (10, 10) inside the button, then lets queued work run so the status text
            // reflects the event.
            talk.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 10f, 0))
            settle(100)
        }

        // Without the microphone permission it is asked for and nothing records.
        touch(MotionEvent.ACTION_DOWN)
        // The first press is refused and asks only for the microphone permission, creating no temp
        // file.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(room).lastRequestedPermission.requestedPermissions.single())
        assertEquals("需要錄音權限先可以講嘢", text(R.id.tvVoiceStatus))
        // With no recording running, the release sends nothing.
        touch(MotionEvent.ACTION_UP)

        // Holding records; the microphone's bytes land in the recorder's file; releasing sends them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        touch(MotionEvent.ACTION_DOWN)
        assertEquals("🔴 錄音中，放手就發送", text(R.id.tvVoiceStatus))
        val clip = byteArrayOf(1, 2, 3, 4, 5)
        // The refused press made no file, so exactly one voice_ file exists; the bytes written
        // into it become the clip.
        room.cacheDir.listFiles { f: File -> f.name.startsWith("voice_") }!!.single().writeBytes(clip)
        touch(MotionEvent.ACTION_UP)
        waitUntil("sent") { text(R.id.tvVoiceStatus) == "✅ 已發送" }
        val voice = db.collection("chats").document("o1").collection("voice")
        val sent = voice.get().result.documents.single()
        assertEquals(uid, sent.getString("senderId"))
        assertEquals("passenger", sent.getString("senderType"))
        assertArrayEquals(clip, Base64.decode(sent.getString("audio"), Base64.NO_WRAP))

        // A press with nothing recorded sends nothing.
        touch(MotionEvent.ACTION_DOWN)
        // Nothing is written into this press's file, so the clip read back is empty and the
        // too-short status shows.
        touch(MotionEvent.ACTION_UP)
        assertEquals("錄音太短，請按住再講", text(R.id.tvVoiceStatus))

        // The timer runs; the driver's clip is played, and the room is left while it plays.
        waitUntil("timer") { text(R.id.tvVoiceTimer) != "00:00" }
        // One millisecond past now is later than the room's openedAt, and driver1 differs from the
        // member id, so the listener plays this clip.
        voice.add(mapOf("senderId" to "driver1", "senderType" to "driver", "timestamp" to System.currentTimeMillis() + 1,
            "audio" to Base64.encodeToString(byteArrayOf(9, 9), Base64.NO_WRAP)))
        waitUntil("playing") { text(R.id.tvVoiceStatus) == "🔊 陳師傅 講緊嘢..." }

        // Leaving closes the room; later clips are not played.
        room.findViewById<Button>(R.id.btnLeave).performClick()
        assertTrue(room.isFinishing)
        // Destroying runs onDestroy, which removes the snapshot listener.
        controller.pause().stop().destroy()
        voice.add(mapOf("senderId" to "driver1", "senderType" to "driver", "timestamp" to System.currentTimeMillis() + 2, "audio" to "AQ=="))
        settle()
        // The status still shows the earlier clip, so the clip added after destroy was never
        // played.
        assertEquals("🔊 陳師傅 講緊嘢...", text(R.id.tvVoiceStatus))
    }
}
