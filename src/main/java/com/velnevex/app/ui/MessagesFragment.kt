/*
 * Shows this user's inbox, combining complaint replies, announcements sent to all passengers and
 * announcements addressed to this user into one list sorted newest first. loadMessages runs three
 * Firestore queries in turn on the view's lifecycle scope, builds Message objects and gives them
 * to the inner MessageAdapter. The adapter binds the rows, sends taps to onMessageClick, and
 * deletes or hides messages and then calls loadMessages again. Complaint replies keep a stored
 * isRead flag, while announcements count as read when their createdAt is not after a timestamp
 * kept in UserPreferences. An announcement with a download URL can start an APK download, and the
 * installer opens only if the file's signers match this app's.
 */
package com.velnevex.app.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnevex.app.R
import com.velnevex.app.data.Message
import com.velnevex.app.data.UserPreferences
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MessagesFragment : Fragment() {

    private lateinit var db: FirebaseFirestore
    private lateinit var userPrefs: UserPreferences
    private lateinit var rvMessages: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * Replaced with a new list on each load rather than changed in place; each load also builds a
     * new adapter around it.
     */
    private var messageList = mutableListOf<Message>()
    // 全體乘客公告係共用文件：刪除只喺本機隱藏
    private val hiddenAnnouncementPrefs get() = requireContext().getSharedPreferences("hidden_announcements", Context.MODE_PRIVATE)

    /**
     * All lateinit fields are set here before loadMessages reads them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_messages, container, false)
        db = FirebaseFirestore.getInstance()
        userPrefs = UserPreferences(requireContext())
        rvMessages = view.findViewById(R.id.rvMessages)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        rvMessages.layoutManager = LinearLayoutManager(requireContext())
        // This load starts before the fragment is resumed, so its shown flag is false and it never
        // saves the last-view time. The load from onResume that follows does save it.
        loadMessages()
        return view
    }

    override fun onResume() {
        super.onResume()
        loadMessages()
    }

    private fun loadMessages() {
        val userId = userPrefs.getUserId()
        // With no user id there is nothing to query, so the empty state is shown at once.
        if (userId.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            rvMessages.visibility = View.GONE
            return
        }

        // Read when the load starts, before any load saves a timestamp below, so this load's read
        // flags reflect the previous visit. Only a load started while the page is shown saves one.
        val lastViewTime = userPrefs.getLastViewAnnouncementTime()
        // Captured when the load is called, since the coroutine reads it only after its queries
        // finish.
        val shown = isResumed

        // Work here is cancelled when the fragment's view is destroyed, so the view updates after
        // each await only run while the view exists.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val list = mutableListOf<Message>()

                // The three queries run one after another. Any failure jumps to the catch block
                // and drops what the earlier queries returned.
                val complaintDocs = withContext(Dispatchers.IO) {
                    db.collection("notifications")
                        .whereEqualTo("userId", userId)
                        .whereEqualTo("type", "complaint_reply")
                        .get()
                        .await()
                }

                // Missing fields fall back to defaults. A missing createdAt becomes 0, which sorts
                // the message to the end.
                complaintDocs.documents.forEach { doc ->
                    list.add(Message(
                        id = doc.id,
                        type = "complaint_reply",
                        title = doc.getString("title") ?: "投訴處理結果",
                        content = doc.getString("content") ?: "",
                        time = doc.getLong("createdAt") ?: 0L,
                        isRead = doc.getBoolean("isRead") ?: false,
                        relatedOrderId = doc.getString("relatedOrderId") ?: ""
                    ))
                }

                val allDocs = withContext(Dispatchers.IO) {
                    db.collection("announcements")
                        .whereEqualTo("target", "passenger")
                        .get()
                        .await()
                }

                // Ids saved here by the delete button are skipped, so a hidden announcement to all
                // passengers stays hidden only on this device.
                val hiddenIds = hiddenAnnouncementPrefs.getStringSet("ids", emptySet()) ?: emptySet()

                allDocs.documents.filter { it.id !in hiddenIds }.forEach { doc ->
                    val time = doc.getLong("createdAt") ?: 0L
                    // Read state comes only from the time. With lastViewTime 1000, an announcement
                    // created at 1000 shows as read and one created at 1001 shows as unread.
                    list.add(Message(
                        id = doc.id,
                        type = "announcement",
                        title = doc.getString("title") ?: "系統公告",
                        content = doc.getString("content") ?: "",
                        time = time,
                        isRead = time <= lastViewTime,
                        relatedOrderId = "",
                        downloadUrl = doc.getString("downloadUrl") ?: ""
                    ))
                }

                // Announcements addressed to this user are not checked against the hidden ids,
                // because deleting one removes its document.
                val specificDocs = withContext(Dispatchers.IO) {
                    db.collection("announcements")
                        .whereEqualTo("target", "specific")
                        .whereEqualTo("targetUserId", userId)
                        .get()
                        .await()
                }

                specificDocs.documents.forEach { doc ->
                    val time = doc.getLong("createdAt") ?: 0L
                    // Always uses a fixed title and ignores any stored title. The type is the same
                    // as for other announcements, so the row icon and the tap dialog treat it the
                    // same way.
                    list.add(Message(
                        id = doc.id,
                        type = "announcement",
                        title = "📩 專屬信息",
                        content = doc.getString("content") ?: "",
                        time = time,
                        isRead = time <= lastViewTime,
                        relatedOrderId = "",
                        downloadUrl = doc.getString("downloadUrl") ?: ""
                    ))
                }

                // sortedByDescending is stable. Equal times keep the order they were added in:
                // complaint replies, then announcements to all passengers, then ones addressed to
                // this user.
                messageList = list.sortedByDescending { it.time }.toMutableList()

                // Remember the newest passenger announcement as seen
                if (shown && allDocs.documents.isNotEmpty()) {
                    // Takes the maximum over every announcement to all passengers, hidden ones
                    // included. For example, announcements created at 500 and 900 save 900, so on
                    // the next load anything created at or before 900 shows as read, including
                    // announcements addressed to this user.
                    val latest = allDocs.documents.maxOf { it.getLong("createdAt") ?: 0L }
                    userPrefs.setLastViewAnnouncementTime(latest)
                }

                if (messageList.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    rvMessages.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.GONE
                    rvMessages.visibility = View.VISIBLE
                    // The click callback routes row taps back to onMessageClick on this fragment.
                    rvMessages.adapter = MessageAdapter(messageList) { msg -> onMessageClick(msg) }
                }

            } catch (e: Exception) {
                // A failed query shows the same empty state as an inbox with no messages.
                tvEmpty.visibility = View.VISIBLE
                rvMessages.visibility = View.GONE
            }
        }
    }

    private fun onMessageClick(msg: Message) {
        // Announcements to all passengers and those addressed to this user share one label, since
        // both have the announcement type.
        val typeText = if (msg.type == "complaint_reply") "投訴處理結果" else "系統公告"
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val timeStr = sdf.format(Date(msg.time))

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("$typeText：${msg.title}")
            .setMessage("${msg.content}\n\n時間：$timeStr")
            .setPositiveButton("關閉", null)

        // The download button is added only when the message carries a non-empty download URL.
        if (msg.downloadUrl.isNotEmpty()) {
            dialog.setNeutralButton("⬇️ 下載更新") { _, _ ->
                downloadAndInstallApk(msg.downloadUrl)
            }
        }

        dialog.show()

        if (!msg.isRead) {
            // A complaint reply is marked read in Firestore first. The local flag and the redraw
            // change only after the update succeeds.
            if (msg.type == "complaint_reply") {
                db.collection("notifications").document(msg.id).update("isRead", true)
                    .addOnSuccessListener {
                        msg.isRead = true
                        rvMessages.adapter?.notifyDataSetChanged()
                    }
            } else {
                // For announcements the read flag changes only in memory. The next load recomputes
                // it from the saved last-view time.
                msg.isRead = true
                rvMessages.adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun downloadAndInstallApk(url: String) {
        // From Android O the app must be allowed to install packages. Without that, the user is
        // sent to this app's settings page, nothing is downloaded, and they have to tap download
        // again after granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canInstall = requireContext().packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                AlertDialog.Builder(requireContext())
                    .setTitle("需要安裝權限")
                    .setMessage("需要開啟「安裝未知應用」權限先可以安裝更新，請去設定開啟。")
                    .setPositiveButton("去設定") { _, _ ->
                        val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        intent.data = Uri.parse("package:${requireContext().packageName}")
                        startActivity(intent)
                    }
                    .setNegativeButton("取消", null)
                    .show()
                return
            }
        }

        Toast.makeText(requireContext(), "⏳ 開始下載更新...", Toast.LENGTH_LONG).show()

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle("折的叫車平台更新")
            setDescription("正在下載最新版本...")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file goes to this app's external files Downloads folder under a fixed name.
            setDestinationInExternalFilesDir(requireContext(), Environment.DIRECTORY_DOWNLOADS, "update.apk")
        }

        val downloadManager = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The id returned here is how the completion broadcast is matched, because that broadcast
        // is sent for every finished download on the device.
        val downloadId = downloadManager.enqueue(request)
        // The receiver lives on the application, so it still works, and is still unregistered,
        // when the user has left this screen before the download completes.
        val appContext = requireContext().applicationContext

        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing extra gives -1. DownloadManager ids are never -1, so it cannot match.
                val completedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                if (completedId == downloadId) {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = downloadManager.query(query)
                    // If the query returns no row, no toast is shown, but the cursor is still
                    // closed and the receiver is unregistered.
                    if (cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        val localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                        val localPath = localUri?.let { Uri.parse(it).path }
                        // The installer opens only if the download succeeded, a local path was
                        // found and the signers match. A signing mismatch shows the same failure
                        // toast as a failed download.
                        if (status == DownloadManager.STATUS_SUCCESSFUL && localPath != null && isSignedLikeThisApp(appContext, File(localPath))) {
                            // Uses the content URI from DownloadManager rather than the file path,
                            // and the read grant lets the installer open it.
                            val uri = downloadManager.getUriForDownloadedFile(downloadId)
                            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(uri, "application/vnd.android.package-archive")
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            appContext.startActivity(installIntent)
                            Toast.makeText(appContext, "✅ 下載完成，請安裝更新", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(appContext, "❌ 下載失敗，請重試", Toast.LENGTH_SHORT).show()
                        }
                    }
                    cursor.close()
                    // Unregistered after handling its own download, so each receiver handles a
                    // single download.
                    appContext.unregisterReceiver(this)
                }
            }
        }

        appContext.registerReceiver(receiver, android.content.IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(context: Context, apk: File): Boolean {
        return try {
            val pm = context.packageManager
            val ownName = context.packageName
            val archiveSigners: Array<Signature>?
            val ownSigners: Array<Signature>?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
                if (archive.packageName != ownName) return false
                archiveSigners = archive.signingInfo?.apkContentsSigners
                ownSigners = pm.getPackageInfo(ownName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
            } else {
                val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
                if (archive.packageName != ownName) return false
                archiveSigners = archive.signatures
                ownSigners = pm.getPackageInfo(ownName, PackageManager.GET_SIGNATURES).signatures
            }
            !archiveSigners.isNullOrEmpty() && !ownSigners.isNullOrEmpty() &&
                archiveSigners.toSet() == ownSigners.toSet()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Holds the list it was given and never removes rows itself. A delete reloads everything
     * through loadMessages.
     */
    inner class MessageAdapter(
        private val list: List<Message>,
        private val onItemClick: (Message) -> Unit
    ) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

        inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvIcon: TextView = itemView.findViewById(R.id.tvIcon)
            val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            val tvContent: TextView = itemView.findViewById(R.id.tvContent)
            val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            val vUnreadDot: View = itemView.findViewById(R.id.vUnreadDot)
            val btnDeleteMessage: Button = itemView.findViewById(R.id.btnDeleteMessage)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))
        }

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val msg = list[position]
            // Every announcement type gets the announcement icon, and only complaint replies get
            // the warning icon.
            holder.tvIcon.text = if (msg.type == "complaint_reply") "⚠️" else "📢"
            holder.tvTitle.text = msg.title
            holder.tvContent.text = msg.content
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            holder.tvTime.text = sdf.format(Date(msg.time))
            // The unread dot follows isRead, so onMessageClick's notifyDataSetChanged hides it
            // after a message is read.
            holder.vUnreadDot.visibility = if (msg.isRead) View.GONE else View.VISIBLE

            holder.btnDeleteMessage.setOnClickListener {
                AlertDialog.Builder(holder.itemView.context)
                    .setTitle("刪除信息")
                    .setMessage("你確定要刪除呢條信息嗎？")
                    .setPositiveButton("刪除") { _, _ ->
                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    // Deletes from the collection the message was loaded from,
                                    // chosen by type. An announcement to all passengers is only
                                    // hidden on this device.
                                    if (msg.type == "complaint_reply") {
                                        db.collection("notifications").document(msg.id).delete().await()
                                    } else if (db.collection("announcements").document(msg.id).get().await().getString("target") == "passenger") {
                                        val hidden = hiddenAnnouncementPrefs.getStringSet("ids", emptySet()) ?: emptySet()
                                        // Saves a new set made by adding this id instead of
                                        // changing the set returned from the preferences.
                                        hiddenAnnouncementPrefs.edit().putStringSet("ids", hidden + msg.id).apply()
                                    } else {
                                        db.collection("announcements").document(msg.id).delete().await()
                                    }
                                }
                                Toast.makeText(holder.itemView.context, "✅ 已刪除", Toast.LENGTH_SHORT).show()
                                // Reloading rebuilds the list and the adapter, so the deleted or
                                // hidden message drops out.
                                loadMessages()
                            } catch (e: Exception) {
                                // The toast shows the exception's message from whichever Firestore
                                // call failed.
                                Toast.makeText(holder.itemView.context, "刪除失敗：${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }

            // A tap on the row, outside the delete button, opens the detail dialog.
            holder.itemView.setOnClickListener { onItemClick(msg) }
        }

        override fun getItemCount() = list.size
    }
}
