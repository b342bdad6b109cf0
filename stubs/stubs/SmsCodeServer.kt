/*
 * STAND-IN for the SMS code server that RegisterFragment calls at SCF_BASE_URL, which can't be had.
 * A small HTTP server on this machine (127.0.0.1): POST /send-code {phone} makes a random 6-digit
 * code for the phone and delivers it to the outbox, which stands for the phone's SMS inbox (each
 * message is printed too); POST /verify-code {phone, code} checks it. Both answer
 * {success, message}. The app is pointed at it by the system property velnevex.sms.url.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object SmsCodeServer {
    /** The last code sent to each phone: what the phone's SMS inbox shows. */
    val outbox = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** Starts the server once, points the app at it and returns its base URL. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/send-code") { exchange -> answer(exchange) { sendCode(it) } }
            createContext("/verify-code") { exchange -> answer(exchange) { verifyCode(it) } }
            start()
        }
        server = running
        val url = "http://127.0.0.1:${running.address.port}"
        System.setProperty("velnevex.sms.url", url)
        return url
    }

    private fun sendCode(request: JSONObject): Pair<Boolean, String> {
        val phone = request.optString("phone")
        if (phone.isEmpty()) return false to "缺少電話號碼"
        val code = String.format("%06d", random.nextInt(1_000_000))
        outbox[phone] = code
        println("[SMS to $phone] 你的驗證碼係 $code")
        return true to "已發送"
    }

    private fun verifyCode(request: JSONObject): Pair<Boolean, String> {
        val sent = outbox[request.optString("phone")] ?: return false to "請先發送驗證碼"
        return if (sent == request.optString("code")) true to "驗證成功" else false to "驗證碼錯誤"
    }

    private fun answer(exchange: HttpExchange, handle: (JSONObject) -> Pair<Boolean, String>) {
        val (success, message) = try {
            handle(JSONObject(exchange.requestBody.bufferedReader().readText()))
        } catch (e: Exception) {
            false to "請求格式錯誤"
        }
        val body = JSONObject().put("success", success).put("message", message).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (success) 200 else 400, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
