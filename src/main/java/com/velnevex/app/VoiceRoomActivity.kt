/*
 * Records a clip into a cache file while the talk button is held, then uploads it in Base64 with
 * sender and timestamp to the order's voice collection. A snapshot listener on that same
 * collection decodes and plays clips from other senders. onCreate reads the intent extras and
 * closes the screen on an empty order id before any Firestore path is built from it; it then wires
 * the touch listener, starts the elapsed-time ticker and attaches the listener. recorder and
 * recordingFile are set together by startTalking and cleared by stopTalking, and onDestroy cancels
 * the ticker, detaches the listener and releases both media objects.
 */
package com.velnevex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.io.File
import java.util.Locale

/**
 * Push-to-talk voice room for one order. Holding btnTalk records a clip; releasing it sends the
 * clip through Firestore beside the order's chat, chats/{orderId}/voice. Clips from the other side
 * that arrive while the room is open are played as they come.
 */
class VoiceRoomActivity : AppCompatActivity() {

    private lateinit var tvVoiceTitle: TextView
    private lateinit var tvVoiceStatus: TextView
    private lateinit var tvVoiceTimer: TextView
    private lateinit var btnTalk: Button
    private lateinit var btnLeave: Button

    private var orderId = ""
    private var otherName = ""
    private var userId = ""
    private var userType = ""

    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var player: MediaPlayer? = null
    private var voiceListener: ListenerRegistration? = null
    /**
     * Ids of clips already played; the listener hands over the whole ordered result on every
     * change, so without this set each earlier clip would play again whenever a new one arrives.
     */
    private val playedClipIds = mutableSetOf<String>()
    /**
     * Fixed when the activity object is built; the timer counts from it and the listener skips any
     * clip stamped before it, so history from earlier visits is never played.
     */
    private val openedAt = System.currentTimeMillis()
    private val timerHandler = Handler(Looper.getMainLooper())

    private val timerTick = object : Runnable {
        override fun run() {
            // Elapsed whole seconds split into minutes and seconds, e.g. 125 s shows 02:05; the
            // runnable reposts itself each second until onDestroy removes it.
            val seconds = (System.currentTimeMillis() - openedAt) / 1000
            tvVoiceTimer.text = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
            timerHandler.postDelayed(this, 1000)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_room)

        orderId = intent.getStringExtra("orderId") ?: ""
        otherName = intent.getStringExtra("otherName") ?: "對方"
        userId = intent.getStringExtra("userId") ?: ""
        userType = intent.getStringExtra("userType") ?: "passenger"

        tvVoiceTitle = findViewById(R.id.tvVoiceTitle)
        tvVoiceStatus = findViewById(R.id.tvVoiceStatus)
        tvVoiceTimer = findViewById(R.id.tvVoiceTimer)
        btnTalk = findViewById(R.id.btnTalk)
        btnLeave = findViewById(R.id.btnLeave)

        tvVoiceTitle.text = "🎙️ 同 $otherName 語音對話"
        // This check must come before listenForClips, because clips() builds the document path
        // from orderId.
        if (orderId.isEmpty()) {
            Toast.makeText(this, "訂單ID錯誤", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        tvVoiceStatus.text = "按住「按住講嘢」開始講"

        // Returning true consumes every event so the button keeps receiving the rest of the
        // gesture; ACTION_CANCEL also stops, so a touch taken away mid-press still ends the
        // recording.
        btnTalk.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> startTalking()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopTalking()
            }
            true
        }
        btnLeave.setOnClickListener { finish() }

        timerHandler.post(timerTick)
        listenForClips()
    }

    /**
     * Sending and listening share this path, so one's own uploads also reach the listener and are
     * filtered there by senderId.
     */
    private fun clips() = FirebaseFirestore.getInstance()
        .collection("chats").document(orderId).collection("voice")

    private fun startTalking() {
        // On a refusal recordingFile stays null, so the matching release makes stopTalking return
        // at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            tvVoiceStatus.text = "需要錄音權限先可以講嘢"
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            return
        }
        val file = File.createTempFile("voice_", ".m4a", cacheDir)
        try {
            @Suppress("DEPRECATION")
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // Set only after start succeeds, so a non-null recordingFile means a recording is
            // running.
            recordingFile = file
            tvVoiceStatus.text = "🔴 錄音中，放手就發送"
        } catch (e: Exception) {
            // Both the recorder and the empty file are dropped, leaving recordingFile null so the
            // release does nothing.
            releaseRecorder()
            file.delete()
            tvVoiceStatus.text = "❌ 錄音失敗"
        }
    }

    private fun stopTalking() {
        // No running recording (permission refused or start failed) means nothing to stop or send.
        val file = recordingFile ?: return
        val stopped = try {
            recorder?.stop()
            true
        } catch (e: RuntimeException) {
            // stop() fails when nothing was recorded, for example after a very short press.
            false
        }
        // The recorder is released and the file reference cleared whether or not stop succeeded,
        // so the next press starts from a clean state.
        releaseRecorder()
        recordingFile = null
        // A failed stop counts as an empty clip, as does a zero-byte file; either way the temp
        // file is deleted before anything is uploaded.
        val clip = if (stopped) file.readBytes() else ByteArray(0)
        file.delete()
        if (clip.isEmpty()) {
            tvVoiceStatus.text = "錄音太短，請按住再講"
            return
        }
        tvVoiceStatus.text = "發送中..."
        // NO_WRAP keeps the Base64 on one line; five bytes become eight characters. The timestamp
        // is this device's clock, which receivers compare with their own openedAt.
        clips().add(mapOf(
            "senderId" to userId,
            "senderType" to userType,
            "timestamp" to System.currentTimeMillis(),
            "audio" to Base64.encodeToString(clip, Base64.NO_WRAP)
        )).addOnSuccessListener {
            tvVoiceStatus.text = "✅ 已發送"
        }.addOnFailureListener {
            tvVoiceStatus.text = "❌ 發送失敗"
        }
    }

    /** Plays the other side's clips sent since the room opened, oldest first, each once. */
    private fun listenForClips() {
        // Ordering by timestamp makes several new clips in one snapshot be handled oldest first.
        voiceListener = clips().orderBy("timestamp").addSnapshotListener { snapshot, e ->
            if (e != null || snapshot == null) return@addSnapshotListener
            for (doc in snapshot.documents) {
                // A clip without a timestamp reads as 0, which is before openedAt, so it is
                // skipped.
                val sentAt = doc.getLong("timestamp") ?: 0L
                // playedClipIds.add runs last, only for other senders' new clips, and returns
                // false for an id already there; own and older clips never enter the set.
                if (doc.getString("senderId") == userId || sentAt < openedAt || !playedClipIds.add(doc.id)) continue
                play(doc.id, doc.getString("audio") ?: "")
            }
        }
    }

    private fun play(clipId: String, audio: String) {
        try {
            // Each clip gets its own file named by its document id.
            val file = File(cacheDir, "clip_$clipId.m4a")
            file.writeBytes(Base64.decode(audio, Base64.NO_WRAP))
            // Releasing the current player first means a newly arrived clip cuts off the one still
            // playing.
            player?.release()
            player = MediaPlayer().apply {
                setDataSource(file.absolutePath)
                // On completion the status returns to waiting and only this clip's file is
                // deleted.
                setOnCompletionListener {
                    tvVoiceStatus.text = "等待 $otherName 講嘢..."
                    file.delete()
                }
                prepare()
                start()
            }
            tvVoiceStatus.text = "🔊 $otherName 講緊嘢..."
        } catch (e: Exception) {
            tvVoiceStatus.text = "❌ 播放失敗"
        }
    }

    private fun releaseRecorder() {
        recorder?.release()
        // Clearing the field makes a second call, such as onDestroy after stopTalking, do nothing.
        recorder = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticker reposting itself after the views are gone.
        timerHandler.removeCallbacks(timerTick)
        // Detaching here is what keeps clips that arrive after leaving from playing.
        voiceListener?.remove()
        releaseRecorder()
        // A recording still running at destroy leaves its temp file, which is removed here.
        recordingFile?.delete()
        player?.release()
        player = null
    }

    companion object {
        private const val REQUEST_RECORD_AUDIO = 400
    }
}
