/*
 * Lets a passenger fill in and publish a ride order: pickup and destination text, a phone number,
 * at most one car type, three service toggles and a bonus-point count, all held in fragment fields
 * until publishOrder turns them into an Order with a joined remark string. Pickup can be filled by
 * a location chain (cached fused location, then a one-shot fresh request, then the platform
 * LocationManager) that ends in reverse geocoding; voice input can fill both fields by splitting
 * the spoken sentence on direction words. onCreateView must run first, because it binds every
 * lateinit view and creates the repository, preferences and location client that all later
 * handlers use. A member status check may disable publishing, and onResume clears the route and
 * every selection each time the page comes back.
 */
package com.velnevex.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velnevex.app.MainActivity
import com.velnevex.app.R
import com.velnevex.app.data.Order
import com.velnevex.app.data.OrderRepository
import com.velnevex.app.data.UserPreferences
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Form state lives in plain fields rather than saved instance state, so it resets on resume and
 * again after a successful publish.
 */
class PublishOrderFragment : Fragment() {
    private lateinit var btnCarHybrid: Button       // 混能車
    private lateinit var btnCarOld4: Button         // 舊四座
    private lateinit var btnCar5: Button            // 五人車
    private lateinit var btnCar6: Button            // 六人車
    private lateinit var btnGoldPrice: Button       // 正價
    private lateinit var btnEPayment: Button        // 電子支付
    private lateinit var btnAirportDiscount: Button // 機場關口八折
    private lateinit var btnPlus1: Button
    private lateinit var btnPlus2: Button
    private lateinit var btnPlus5: Button
    private lateinit var btnPlus10: Button
    private lateinit var btnResetPoints: Button
    private lateinit var btnPublish: Button
    private lateinit var btnVoiceInput: Button
    private lateinit var btnLocate: Button
    // ================== 定位 ==================
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    // 最近一次請求新位置嘅 callback，離開頁面時移除
    private var locationCallback: LocationCallback? = null
    // ================== 語音識別 ==================
    private var speechRecognizer: SpeechRecognizer? = null

    /**
     * Matched in onRequestPermissionsResult next to the literal 300 used for location, so the two
     * request codes must stay different.
     */
    private val REQUEST_RECORD_AUDIO_PERMISSION = 200
    // ✅ 狀態變數
    private var selectedCarType: String? = null
    /**
     * The three service flags are only changed by their button handlers, by
     * updateServiceButtonsDisplay (which keeps gold price and airport discount from both being
     * true) and by the reset code in onResume and after publishing.
     */
    private var isGoldPrice = false
    private var isEPayment = false
    private var isAirportDiscount = false

    private lateinit var etFrom: TextInputEditText
    private lateinit var etTo: TextInputEditText
    private lateinit var etPhone: EditText
    private lateinit var tvCurrentPoints: TextView

    /**
     * Assigned in onCreateView; any call that reaches publishing before the view exists would
     * throw UninitializedPropertyAccessException.
     */
    lateinit var repository: OrderRepository
    private lateinit var userPrefs: UserPreferences

    /**
     * Kept within 0..maxPoints by addPoints, and forced to 0 whenever the airport discount is on.
     */
    private var currentPoints: Int = 0
    private val maxPoints: Int = 10

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The Fragment-level view is not stored; every widget is kept in its own lateinit field
        // bound below.
        val view = inflater.inflate(R.layout.fragment_publish_order, container, false)
        repository = OrderRepository()
        userPrefs = UserPreferences(requireContext())
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())
        etFrom = view.findViewById(R.id.etFrom)
        etTo = view.findViewById(R.id.etTo)
        etPhone = view.findViewById(R.id.etPhone)
        btnPublish = view.findViewById(R.id.btnPublish)
        btnVoiceInput = view.findViewById(R.id.btnVoiceInput)
        btnLocate = view.findViewById(R.id.btnLocate)
        btnCarHybrid = view.findViewById(R.id.btnCarHybrid)
        btnCarOld4 = view.findViewById(R.id.btnCarOld4)
        btnCar5 = view.findViewById(R.id.btnCar5)
        btnCar6 = view.findViewById(R.id.btnCar6)
        btnGoldPrice = view.findViewById(R.id.btnGoldPrice)
        btnEPayment = view.findViewById(R.id.btnEPayment)
        btnAirportDiscount = view.findViewById(R.id.btnAirportDiscount)
        tvCurrentPoints = view.findViewById(R.id.tvCurrentPoints)
        btnPlus1 = view.findViewById(R.id.btnPlus1)
        btnPlus2 = view.findViewById(R.id.btnPlus2)
        btnPlus5 = view.findViewById(R.id.btnPlus5)
        btnPlus10 = view.findViewById(R.id.btnPlus10)
        btnResetPoints = view.findViewById(R.id.btnResetPoints)
        // Pre-fills the phone from stored preferences; the resets in onResume and after publishing
        // clear only the route fields, so the phone survives them.
        etPhone.setText(userPrefs.phone)
        // ✅ 四個車種按鈕（只可選一個）
        setupCarTypeSingleButton(btnCarHybrid, "混能車")
        setupCarTypeSingleButton(btnCarOld4, "舊四座")
        setupCarTypeSingleButton(btnCar5, "五人車")
        setupCarTypeSingleButton(btnCar6, "六人車")
        // ✅ 服務按鈕（機場關口與正價互斥）
        setupServiceButton(btnGoldPrice) {
            isGoldPrice = !isGoldPrice
            checkMutualExclusion()
        }
        setupServiceButton(btnEPayment) {
            isEPayment = !isEPayment
        }
        setupServiceButton(btnAirportDiscount) {
            isAirportDiscount = !isAirportDiscount
            // 機場關口八折與正價互斥
            checkMutualExclusion()
        }
        // Wires the +1/+2/+5/+10 and reset buttons, then shows the initial zero state.
        setupPointsButtons()
        updatePointsDisplay()
        etPhone.setText(userPrefs.phone)
        btnPublish.setOnClickListener {
            publishOrder()
        }
        // Runs asynchronously, so the publish button is usable for a moment before a pending
        // status disables it.
        checkUserStatusAndDisablePublish()
        btnVoiceInput.setOnClickListener {
            checkPermissionAndStartVoice()
        }
        btnLocate.setOnClickListener { locateCurrentPosition() }
        return view
    }

    /**
     * Resolves the uid from the signed-in Firebase user, falling back to the stored userId, and
     * skips the check when it is empty. The member document is read on the IO dispatcher, and only
     * an explicit "pending" status disables publishing. Any exception is logged and the button
     * stays enabled.
     */
    private fun checkUserStatusAndDisablePublish() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val currentUser = FirebaseAuth.getInstance().currentUser
                val uid = currentUser?.uid ?: userPrefs.userId
                // return@launch ends only this coroutine, not the fragment setup.
                if (uid.isEmpty()) return@launch
                val doc = withContext(Dispatchers.IO) {
                    fetchMemberDocument(uid)
                }
                // A document without a status field counts as "active", so only an explicit
                // "pending" value blocks publishing.
                val status = doc.getString("status") ?: "active"
                if (status == "pending") {
                    // ❌ 停用「確定揾車」按鈕，並顯示提示
                    btnPublish.isEnabled = false
                    btnPublish.text = "⚠️ 賬戶待審核，請聯繫管理員"
                    btnPublish.setBackgroundColor(Color.parseColor("#999999"))
                    Toast.makeText(
                        requireContext(),
                        "您嘅賬戶待管理員審核，審核通過後先可以叫車",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                Log.w("PublishOrder", "檢查用戶狀態失敗：${e.message}")
            }
        }
    }

    // ================== 定位當前位置 ==================
    private fun locateCurrentPosition() {
        // 檢查權限
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // After the user grants the permission, onRequestPermissionsResult calls
            // locateCurrentPosition again, so locating resumes without a second tap.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                300  // 定位請求碼
            )
            return
        }

        // 檢查 GPS 是否開啟
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // Returns before the button is switched to its busy state, so nothing here has to be
        // restored.
        if (!isGpsEnabled && !isNetworkEnabled) {
            Toast.makeText(requireContext(), "請開啟定位服務（GPS或網絡定位）", Toast.LENGTH_LONG).show()
            return
        }

        // 顯示載入中
        btnLocate.text = "⏳"
        // The button stays disabled while a lookup runs so repeated taps do not stack requests;
        // the reverse-geocode, fallback, timeout and SecurityException paths set it back to the
        // pin and enable it.
        btnLocate.isEnabled = false

        // 請求定位
        try {
            // The cached fix comes back through a Task; it can be null when the device has no
            // recent location, which is why the null case asks for a fresh one.
            val lastLocation = fusedLocationClient.lastLocation

            lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    reverseGeocode(location.latitude, location.longitude)
                } else {
                    requestNewLocation()  // 重試請求新位置
                }
            }.addOnFailureListener { e ->
                // FusedLocationProvider 失敗時，嘗試用 LocationManager
                fallbackLocationManager()
            }
        } catch (e: SecurityException) {
            // Reading lastLocation without permission throws SecurityException synchronously, so
            // the busy state is undone here.
            btnLocate.text = "📍"
            btnLocate.isEnabled = true
            Toast.makeText(requireContext(), "定位權限不足", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the fused provider for a single high-accuracy fix on the main looper and keeps the
     * callback in locationCallback so that the next call and onDestroy can remove it. A null fix
     * or any exception moves on to fallbackLocationManager.
     */
    private fun requestNewLocation() {
        try {
            val locationRequest = LocationRequest.create().apply {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                // One update ends the request after the first fix, so the callback fires at most
                // once per request.
                numUpdates = 1
            }

            // Removing the previous callback first keeps only one fresh-location request
            // outstanding when locate is tapped repeatedly.
            locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        val location = result.lastLocation
                        if (location != null) {
                            reverseGeocode(location.latitude, location.longitude)
                        } else {
                            fallbackLocationManager()
                        }
                    }
                }.also { locationCallback = it },
                Looper.getMainLooper()
            )

            // 8秒超時保護
            Handler(Looper.getMainLooper()).postDelayed({
                // The button text doubles as the in-progress flag. Every completion path resets it
                // to the pin, so changing either emoji here or in those paths breaks this check.
                // The timeout only restores the button and does not remove the single update
                // request, so a fix arriving after eight seconds still fills the pickup field. A
                // fragment that has left its activity by then is skipped.
                if (isAdded && btnLocate.text == "⏳") {
                    btnLocate.text = "📍"
                    btnLocate.isEnabled = true
                    Toast.makeText(requireContext(), "定位超時，請手動輸入", Toast.LENGTH_SHORT).show()
                }
            }, 8000)

        } catch (e: Exception) {
            // A SecurityException or any other failure while building or sending the request falls
            // back to the LocationManager's cached fix.
            fallbackLocationManager()
        }
    }

    /**
     * Only reads the provider's last known location and never waits for a new fix, so it answers
     * immediately. The network provider is tried when enabled, otherwise GPS. A null location or
     * any exception restores the locate button with a toast asking for manual entry.
     */
    private fun fallbackLocationManager() {
        try {
            val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // 優先用網絡定位（快）
            val provider = if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                LocationManager.NETWORK_PROVIDER
            } else {
                LocationManager.GPS_PROVIDER
            }

            val location = locationManager.getLastKnownLocation(provider)
            if (location != null) {
                reverseGeocode(location.latitude, location.longitude)
            } else {
                btnLocate.text = "📍"
                btnLocate.isEnabled = true
                Toast.makeText(requireContext(), "暫時搵唔到位置，請手動輸入", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            btnLocate.text = "📍"
            btnLocate.isEnabled = true
            Toast.makeText(requireContext(), "定位失敗，請手動輸入", Toast.LENGTH_SHORT).show()
        }
    }

    // ================== Geocoder 反向地理編碼 ==================
    private fun reverseGeocode(lat: Double, lng: Double) {
        // getFromLocation blocks on a lookup, so it runs on a plain thread and every UI change is
        // posted back through runOnUiThread. Each branch, failure included, re-enables the locate
        // button; once the fragment has left its activity nothing is posted.
        Thread {
            try {
                // Traditional Chinese locale so that street names come back in Chinese where the
                // geocoder has them.
                val geocoder = Geocoder(requireContext(), Locale.TRADITIONAL_CHINESE)  // 強制中文
                // Asks for at most one address; only addresses[0] is used.
                val addresses = geocoder.getFromLocation(lat, lng, 1)

                if (addresses != null && addresses.isNotEmpty()) {
                    val addr: Address = addresses[0]

                    // 只取街道、門牌號碼同區域
                    val parts = mutableListOf<String>()

                    // 1. 街道名稱（如：旺角道）
                    if (addr.thoroughfare != null) {
                        // Parts are joined with spaces in the order street, number, locality,
                        // sub-locality, and missing ones are skipped; for example thoroughfare
                        // "X道", number "1號" and locality "Y" give "X道 1號 Y".
                        parts.add(addr.thoroughfare)
                    }
                    // 2. 門牌號碼（如：1號）
                    if (addr.subThoroughfare != null) {
                        parts.add(addr.subThoroughfare)
                    }
                    // 3. 如果有區域（如：旺角、尖沙咀）可以加
                    if (addr.locality != null) {
                        parts.add(addr.locality)
                    }
                    if (addr.subLocality != null) {
                        parts.add(addr.subLocality)
                    }

                    var address = parts.joinToString(" ")
                    // 如果上面都搵唔到，fallback 到完整地址
                    if (address.isEmpty()) {
                        // The full first address line is used only when all four parts were null.
                        address = addr.getAddressLine(0) ?: ""
                    }

                    // 移除 "Hong Kong" 或 "香港" 結尾
                    address = address
                        .replace(", Hong Kong", "")
                        .replace(", 香港", "")
                        .trim()

                    // activity is null once the fragment has been detached, in which case the
                    // result is dropped.
                    activity?.runOnUiThread {
                        etFrom.setText(address)
                        btnLocate.text = "📍"
                        btnLocate.isEnabled = true
                        Toast.makeText(requireContext(), "定位成功", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // 揾唔到地址，顯示座標
                    activity?.runOnUiThread {
                        // With no address, the raw coordinates fill the pickup field; for example
                        // lat 22.5, lng 114.0 becomes "22.5, 114.0".
                        etFrom.setText("$lat, $lng")
                        btnLocate.text = "📍"
                        btnLocate.isEnabled = true
                        Toast.makeText(requireContext(), "已定位，地址請核實", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // A geocoder exception, for example when the lookup service is unavailable, also
                // falls back to writing the raw coordinates.
                activity?.runOnUiThread {
                    etFrom.setText("$lat, $lng")
                    btnLocate.text = "📍"
                    btnLocate.isEnabled = true
                    Toast.makeText(requireContext(), "已定位，地址請手動調整", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    // ================== 權限結果回調 ==================
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for exactly one permission, so only grantResults[0] is checked; an
        // empty array, as when the dialog is cancelled, counts as a denial.
        when (requestCode) {
            300 -> {  // 定位權限
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locateCurrentPosition()
                } else {
                    Toast.makeText(requireContext(), "需要定位權限先可以用呢個功能", Toast.LENGTH_LONG).show()
                }
            }
            REQUEST_RECORD_AUDIO_PERMISSION -> {  // 語音權限
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVoiceInput()
                } else {
                    Toast.makeText(requireContext(), "❌ 需要錄音權限先可以用語音輸入", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ✅ 車種單選按鈕
    private fun setupCarTypeSingleButton(button: Button, carType: String) {
        // Tapping the selected type again clears it; tapping another resets all four and
        // highlights the new one, so at most one is highlighted. Example: tap 五人車, then 六人車, so
        // selectedCarType is "六人車" and only btnCar6 is highlighted.
        button.setOnClickListener {
            if (selectedCarType == carType) {
                selectedCarType = null
                resetCarTypeButtons()
            } else {
                selectedCarType = carType
                resetCarTypeButtons()
                highlightButton(button)
            }
        }
    }

    // ✅ 服務按鈕通用設定
    private fun setupServiceButton(button: Button, onToggle: () -> Unit) {
        // The flag is toggled before the redraw, and the redraw itself applies the exclusion
        // between gold price and airport discount.
        button.setOnClickListener {
            onToggle()
            updateServiceButtonsDisplay()
        }
    }

    // ✅ 互斥檢查（機場關口八折 vs 正價）
    private fun checkMutualExclusion() {
        // Exclusion is resolved entirely inside updateServiceButtonsDisplay; this only triggers a
        // redraw.
        updateServiceButtonsDisplay()
    }

    // ✅ 更新服務按鈕顯示（包含互斥效果）
    private fun updateServiceButtonsDisplay() {
        // 正價按鈕
        if (isGoldPrice) {
            // Gold price is handled first, and a true gold flag clears isAirportDiscount before
            // the airport block below reads it.
            highlightButton(btnGoldPrice)
            isAirportDiscount = false
            unhighlightButton(btnAirportDiscount)
        } else {
            unhighlightButton(btnGoldPrice)
        }
        // 電子支付按鈕
        if (isEPayment) {
            highlightButton(btnEPayment)
        } else {
            unhighlightButton(btnEPayment)
        }
        // 機場關口八折按鈕
        if (isAirportDiscount) {
            highlightButton(btnAirportDiscount)
            isGoldPrice = false
            unhighlightButton(btnGoldPrice)
            // ✅ 分數歸零，按鈕啞
            currentPoints = 0
            updatePointsDisplay()
            setPointsButtonsEnabled(false)
        } else {
            unhighlightButton(btnAirportDiscount)
            setPointsButtonsEnabled(true)
        }
    }

    // ✅ 啟用/停用分數按鈕
    private fun setPointsButtonsEnabled(enabled: Boolean) {
        // The reset button is locked along with the increments, so points stay at 0 while the
        // airport discount is on.
        btnPlus1.isEnabled = enabled
        btnPlus2.isEnabled = enabled
        btnPlus5.isEnabled = enabled
        btnPlus10.isEnabled = enabled
        btnResetPoints.isEnabled = enabled
        // 停用時視覺效果
        if (enabled) {
            btnPlus1.alpha = 1.0f
            btnPlus2.alpha = 1.0f
            btnPlus5.alpha = 1.0f
            btnPlus10.alpha = 1.0f
            btnResetPoints.alpha = 1.0f
        } else {
            // Lowered alpha is the only visual sign that the buttons are disabled.
            btnPlus1.alpha = 0.4f
            btnPlus2.alpha = 0.4f
            btnPlus5.alpha = 0.4f
            btnPlus10.alpha = 0.4f
            btnResetPoints.alpha = 0.4f
        }
    }

    // UI 設定
    private fun highlightButton(button: Button) {
        // Selection is shown purely by colour; these two helpers are the only styling used for the
        // car-type and service buttons.
        button.setBackgroundColor(Color.parseColor("#1565C0"))
        button.setTextColor(Color.YELLOW)
    }

    private fun unhighlightButton(button: Button) {
        // Restores the shared drawable so an unselected button looks the same as it did in the
        // layout.
        button.setBackgroundResource(R.drawable.bg_publish_button)
        button.setTextColor(resources.getColor(R.color.white))
    }
    // ================== 語音識別 ==================
    private fun checkPermissionAndStartVoice() {
        // 1. 先檢查語音識別服務是否可用
        if (!SpeechRecognizer.isRecognitionAvailable(requireContext())) {
            Toast.makeText(
                requireContext(),
                "❌ 你嘅手機唔支援語音識別，請安裝 Google 語音服務",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // 2. 再檢查錄音權限
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The rationale toast appears only when the system says an explanation is due, for
            // example after an earlier denial; the permission request follows either way.
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(requireContext(), "需要錄音權限先可以用語音輸入起點終點", Toast.LENGTH_LONG).show()
            }
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO_PERMISSION)
        } else {
            // ✅ 雙重保險：如果已存在舊的 recognizer，先銷毀
            speechRecognizer?.destroy()
            // Any leftover recognizer is released before a new one is created in startVoiceInput.
            speechRecognizer = null
            startVoiceInput()
        }
    }
    /**
     * Creates a fresh SpeechRecognizer on every start, with a listener that drives the button
     * label through listening, processing and idle. Errors restore the label, show a mapped
     * message and destroy the recognizer. Results pass the first match to parseVoiceInput.
     * Recognition is asked for in zh-HK with free-form language.
     */
    private fun startVoiceInput() {
        // 再次檢查可用性
        if (!SpeechRecognizer.isRecognitionAvailable(requireContext())) {
            Toast.makeText(requireContext(), "你嘅手機唔支援語音識別", Toast.LENGTH_SHORT).show()
            return
        }

        // ✅ 雙重保險：先銷毀舊的 recognizer
        speechRecognizer?.destroy()

        // ✅ 重新創建
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(requireContext())

        // The listener is attached before startListening so that no callback is missed.
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                btnVoiceInput.text = "🎤 緊張聆聽中... 請講起點同終點"
                btnVoiceInput.setBackgroundColor(Color.parseColor("#E53935"))
                Toast.makeText(requireContext(), "請講：起點去終點", Toast.LENGTH_SHORT).show()
            }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {
                btnVoiceInput.text = "🎤 處理中..."
            }
            // Known error codes map to specific hints; any other code is shown by its number.
            override fun onError(error: Int) {
                btnVoiceInput.text = "🎤 語音輸入起點終點（講：起點去終點）"
                btnVoiceInput.setBackgroundResource(R.drawable.bg_voice_button)
                val errorMsg = when (error) {
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "冇聽到你講嘢"
                    SpeechRecognizer.ERROR_NO_MATCH -> "聽唔到，請大聲啲再試"
                    SpeechRecognizer.ERROR_NETWORK -> "網絡有問題"
                    SpeechRecognizer.ERROR_AUDIO -> "錄音有問題，檢查下克風權限"
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "系統忙緊，等一會再試"
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "冇錄音權限，去設置度開啟"
                    else -> "語音識別失敗（錯誤碼：$error）"
                }
                Toast.makeText(requireContext(), "❌ $errorMsg", Toast.LENGTH_LONG).show()
                // 出錯後也銷毀實例
                speechRecognizer?.destroy()
                // Clearing the field keeps onPause, onDestroy and the next start from destroying
                // the same instance twice.
                speechRecognizer = null
            }
            // The recognizer is not destroyed here; the next start or onPause releases it.
            override fun onResults(results: Bundle?) {
                btnVoiceInput.text = "🎤 語音輸入起點終點（講：起點去終點）"
                btnVoiceInput.setBackgroundResource(R.drawable.bg_voice_button)
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if (!matches.isNullOrEmpty()) {
                    // Only the first of up to three returned matches is used.
                    val voiceText = matches[0]
                    Toast.makeText(requireContext(), "聽到：$voiceText", Toast.LENGTH_SHORT).show()
                    parseVoiceInput(voiceText)
                }
            }
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-HK")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-HK")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "請講起點同終點，例如：起點去終點")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }
        speechRecognizer?.startListening(intent)
    }
    /**
     * Strips filler words, then splits the sentence once at the first keyword found, trying them
     * in list order. Example: "我想由尖沙咀去到北角" becomes "尖沙咀去到北角", which "去到" splits into pickup "尖沙咀"
     * and destination "北角". Because "去到" is tried before "去", the destination is not "到北角".
     */
    private fun parseVoiceInput(voiceText: String) {
        // 清理文字：移除「我想」「我要」「幫我」等廢話
        var cleanText = voiceText.trim()
            .replace("我想", "")
            .replace("我要", "")
            .replace("幫我", "")
            .replace("由", "")
            .replace("從", "")
            .replace("从", "")
            .trim()

        // 關鍵字：去、到、往、至
        val keywords = listOf("去到大", "去到", "去大", "到達", "到达", "去", "到", "往", "至")

        // Both stay empty until a split succeeds, which is what the later fallbacks test.
        var fromText = ""
        var toText = ""

        // 嘗試用關鍵字分割
        for (keyword in keywords) {
            if (cleanText.contains(keyword)) {
                // limit = 2 cuts only at the first occurrence, so a keyword repeated inside the
                // destination stays part of it.
                val parts = cleanText.split(keyword, limit = 2)
                if (parts.size == 2) {
                    fromText = parts[0].trim()
                    toText = parts[1].trim()
                    break
                }
            }
        }

        // 如果都分唔到，用空格分割（例如「尖沙咀 北角」）
        if (fromText.isEmpty() && toText.isEmpty()) {
            // Runs only when no keyword appeared; "尖沙咀 北角" gives pickup "尖沙咀" and destination
            // "北角".
            val spaceParts = cleanText.split(" ", limit = 2)
            if (spaceParts.size == 2) {
                fromText = spaceParts[0].trim()
                toText = spaceParts[1].trim()
            }
        }
        // 再清理一次：移除尾部的「嘅」「的」；完全分唔到就成句當起點
        fromText = (if (fromText.isEmpty() && toText.isEmpty()) cleanText else fromText)
            .trim()
            .removeSuffix("嘅")
            .removeSuffix("的")
        // When nothing split, the whole cleaned sentence has become the pickup. A sentence that
        // starts with a keyword, such as "去北角", leaves the pickup empty and fills only the
        // destination. Each side loses at most one trailing 嘅, then one trailing 的.
        toText = toText.trim()
            .removeSuffix("嘅")
            .removeSuffix("的")
        // 填入輸入框
        if (fromText.isNotEmpty()) {
            // An empty part leaves the matching field untouched instead of clearing what the user
            // typed.
            etFrom.setText(fromText)
        }
        if (toText.isNotEmpty()) {
            etTo.setText(toText)
        }
        // 提示
        if (fromText.isNotEmpty() && toText.isNotEmpty()) {
            // No toast is shown when only the destination was found.
            Toast.makeText(requireContext(), "✅ 起點：$fromText，終點：$toText", Toast.LENGTH_SHORT).show()
        } else if (fromText.isNotEmpty()) {
            Toast.makeText(requireContext(), "✅ 起點：$fromText（請手動輸入終點）", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Runs every time the page becomes visible again, including after returning from other tabs,
     * so a half-filled order is discarded. The redraw with all flags false also unlocks the point
     * buttons.
     */
    override fun onResume() {
        super.onResume()
        etFrom.text?.clear()
        etTo.text?.clear()
        selectedCarType = null
        resetCarTypeButtons()
        isGoldPrice = false
        isEPayment = false
        isAirportDiscount = false
        updateServiceButtonsDisplay()
        currentPoints = 0
        updatePointsDisplay()
    }
    // ================== 生命週期：安全釋放 ==================
    override fun onPause() {
        // Releases the recognizer whenever the page pauses; listening does not continue across a
        // pause, and the next tap creates a new recognizer.
        super.onPause()
        // ✅ 離開頁面時安全釋放語音識別器
        speechRecognizer?.destroy()
        speechRecognizer = null
    }
    override fun onDestroy() {
        super.onDestroy()
        // ✅ 再次確保釋放（雙重保險）
        speechRecognizer?.destroy()
        speechRecognizer = null
        // Stops any outstanding fresh-location request. The eight-second timeout is not cancelled
        // here and relies on its own isAdded check.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
    }

    /**
     * Checks pickup, then destination, then phone, and the first empty one stops with a toast.
     * Selected options are joined with a full-width bar; car 五人車 plus electronic payment gives
     * "車型：五人車｜電子支付", and nothing selected gives an empty remark.
     */
    private fun publishOrder() {
        val pickup = etFrom.text.toString().trim()
        val destination = etTo.text.toString().trim()
        if (pickup.isEmpty()) {
            Toast.makeText(requireContext(), "請輸入起點", Toast.LENGTH_SHORT).show()
            return
        }
        if (destination.isEmpty()) {
            Toast.makeText(requireContext(), "請輸入終點", Toast.LENGTH_SHORT).show()
            return
        }
        val phone = etPhone.text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(requireContext(), "請輸入聯繫電話", Toast.LENGTH_SHORT).show()
            return
        }
        // ✅ 組合所有備註
        val remarks = mutableListOf<String>()
        if (selectedCarType != null) {
            remarks.add("車型：$selectedCarType")
        }
        if (isGoldPrice) {
            remarks.add("正價")
        }
        if (isEPayment) {
            remarks.add("電子支付")
        }
        if (isAirportDiscount) {
            remarks.add("機場關口八折")
        }
        doPublishOrder(pickup, destination, phone, currentPoints, remarks.joinToString("｜"))
    }
    /**
     * Builds a "pending" Order from the stored user id and nickname and publishes it on the IO
     * dispatcher while the button shows progress. On success it resets the form the same way
     * onResume does and moves to the my-orders tab; on failure the inputs are kept for a retry and
     * the exception message is shown.
     */
    private fun doPublishOrder(pickup: String, destination: String, phone: String, points: Int, remark: String) {
        val userId = userPrefs.userId
        val userName = userPrefs.nickname
        val order = Order(
            passengerId = userId,
            passengerName = userName,
            passengerPhone = phone,
            fromLocation = pickup,
            toLocation = destination,
            remark = remark,
            status = "pending",
            pointsRequired = points
        )
        // Disabling the button blocks a second tap from publishing a duplicate while the first
        // request is running.
        btnPublish.isEnabled = false
        btnPublish.text = "發佈中..."
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                repository.publishOrder(order)
            }
            // The button is restored before checking the result, so it comes back whether the
            // publish succeeded or failed.
            btnPublish.isEnabled = true
            btnPublish.text = "確定揾車"
            if (result.isSuccess) {
                Toast.makeText(requireContext(), "發佈成功！", Toast.LENGTH_SHORT).show()
                etFrom.text?.clear()
                etTo.text?.clear()
                selectedCarType = null
                resetCarTypeButtons()
                isGoldPrice = false
                isEPayment = false
                isAirportDiscount = false
                updateServiceButtonsDisplay()
                currentPoints = 0
                updatePointsDisplay()
                val activity = activity as? MainActivity
                if (activity != null) {
                    // Setting selectedItemId selects the tab the same way a tap would; nothing
                    // happens when the host activity is not a MainActivity.
                    activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_my_orders
                }
            } else {
                Toast.makeText(
                    requireContext(),
                    "發佈失敗：${result.exceptionOrNull()?.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
    private fun resetCarTypeButtons() {
        // Only the visuals are reset; callers set selectedCarType themselves.
        val buttons = listOf(btnCarHybrid, btnCarOld4, btnCar5, btnCar6)
        for (btn in buttons) {
            unhighlightButton(btn)
        }
    }
    private fun setupPointsButtons() {
        btnPlus1.setOnClickListener { addPoints(1) }
        btnPlus2.setOnClickListener { addPoints(2) }
        btnPlus5.setOnClickListener { addPoints(5) }
        btnPlus10.setOnClickListener { addPoints(10) }
        btnResetPoints.setOnClickListener {
            currentPoints = 0
            updatePointsDisplay()
        }
    }
    /**
     * Adds to the total and clamps at maxPoints. Example: at 8, +5 gives 13, which is over 10, so
     * the total becomes 10 and a toast names the limit; at 3, +5 gives 8 and no toast. All
     * increments are positive, so no lower bound is needed.
     */
    private fun addPoints(points: Int) {
        val newTotal = currentPoints + points
        if (newTotal > maxPoints) {
            Toast.makeText(requireContext(), "最多只可以加 $maxPoints 分", Toast.LENGTH_SHORT).show()
            currentPoints = maxPoints
        } else {
            currentPoints = newTotal
        }
        updatePointsDisplay()
    }
    private fun updatePointsDisplay() {
        // Zero and positive totals get different text and colour, so a reset to 0 is easy to see.
        val displayText = if (currentPoints > 0) {
            "你賺 $currentPoints 分（司機畀你）"
        } else {
            "0 分"
        }
        tvCurrentPoints.text = displayText

        val color = if (currentPoints > 0) "#FF4CAF50" else "#FFFFD700"
        tvCurrentPoints.setTextColor(Color.parseColor(color))
    }
}
