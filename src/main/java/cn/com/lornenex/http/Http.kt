/*
 * Sends HTTP requests to a configurable server and hands the outcome to caller-supplied callbacks.
 * apiRequest runs on the IO dispatcher. It logs the device in when the cached token in
 * accessToken/accessExpire is missing or stale, then adds that token as a bearer header. For write
 * methods it sends either a multipart file or a JSON body, then reads the reply. Error statuses
 * pass the raw body to onFail, while other replies are parsed into an ApiResponse<T> envelope
 * whose code picks onOk or onFail; eventually runs last.
 */
package cn.com.lornenex.http

import android.util.Log
import cn.com.lornenex.storage.PrefsManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The system property anywheredoor.server points the app at another server (a run on this machine).
val SERVER: String = System.getProperty("anywheredoor.server") ?: "https://api.service.example"
@PublishedApi internal const val TAG = "AWD_HTTP"

/**
 * The anonymous TypeToken subclass keeps the full generic type, such as ApiResponse<List<X>>,
 * which plain T::class would erase.
 */
inline fun <reified T : Any> Gson.fromJson(json: String): T =
    fromJson<T>(json, object : TypeToken<T>() {}.type)

/**
 * The token is shared by every call and is reused until it expires.
 */
var accessToken: String? = null
/**
 * Unix time in seconds, compared against currentTimeMillis / 1000; the initial 0 forces a login on
 * the first authenticated call.
 */
var accessExpire: Int = 0
suspend inline fun <reified T> apiRequest(
    method: String,
    uri: String,
    needAuth: Boolean = true,
    body: Any? = "",
    file: File? = null,
    noinline onOk: ((T) -> Unit)? = null,
    noinline onFail: ((String) -> Unit)? = null,
    noinline eventually: (() -> Unit)? = null
) {
    // All callbacks run on this IO thread, not on the caller's dispatcher.
    withContext(Dispatchers.IO) {
        val conn = (URL(SERVER + uri).openConnection() as HttpURLConnection).apply {
            connectTimeout = 3000
            requestMethod = method
            doInput = true
        }

        // auth first
        if (needAuth && (accessToken == null || accessExpire < System.currentTimeMillis() / 1000)) {
            val request = BrunoxApi.DeviceLoginRequest(
                PrefsManager.deviceId,
                PrefsManager.sign,
                PrefsManager.duid,
                null
            )
            // A failed login is only logged: the main request still goes out, just without a token,
            // and its own failure reaches onFail, once; eventually runs once, at the end.
            BrunoxApi.postApiDeviceV1Login(request, {
                accessToken = it.accessToken
                accessExpire = it.accessExpire
            }, {
                Log.e(TAG, "login: $it")
            })

        }

        // Authorization
        if (needAuth && accessToken != null) {
            // Request headers must be set before anything is written or read, since
            // HttpURLConnection rejects them once connected.
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
        }

        try {
        // When posting json or file
        when (method) {
            "PUT", "POST", "PATCH", "DELETE" -> {
                conn.doOutput = true

                if (file != null) {
                    // Handling file uploads
                    val boundary =
                        "----WebKitFormBoundary" + UUID.randomUUID().toString().replace("-", "")
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

                    // 增加超时时间
                    conn.connectTimeout = 30000
                    conn.readTimeout = 30000

                    Log.d(TAG, "file upload request: $method $uri, file: ${file.name}")

                    conn.outputStream.use { outputStream ->
                        val writer = OutputStreamWriter(outputStream, "UTF-8")

                        // Write boundary and file information
                        writer.write("--$boundary\r\n")
                        writer.write("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
                        writer.write("Content-Type: application/octet-stream\r\n")
                        writer.write("\r\n")
                        // The writer buffers text, so it must be flushed here; otherwise the part
                        // headers would land after the raw file bytes copied straight to
                        // outputStream.
                        writer.flush()

                        // Copy file content
                        FileInputStream(file).use { fileInputStream ->
                            fileInputStream.copyTo(outputStream)
                        }

                        // Finish the multipart form
                        writer.write("\r\n")
                        // The trailing "--" marks the closing boundary of the form.
                        writer.write("--$boundary--\r\n")
                        writer.flush()
                    }

                } else {
                    // Handle JSON data
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // A String body, including the default "", is sent verbatim; any other value,
                    // including null, goes through Gson.
                    val data = if (body is String) {
                        body
                    } else {
                        Gson().toJson(body)
                    }
                    Log.d(TAG, "request: $method $uri $data")
                    OutputStreamWriter(conn.outputStream).apply { write(data); flush() }
                }
            }

            else -> Log.d(TAG, "request: $method $uri")
        }

            // For GET and other bodiless methods, reading responseCode is what actually sends the
            // request.
            if (conn.responseCode >= 400) {
                // read the error body
                BufferedReader(InputStreamReader(conn.errorStream)).use {
                    val response = it.readText()
                    onFail?.invoke(response)
                    Log.e(TAG, "response: $response")
                }
            } else {
                // normal response
                BufferedReader(InputStreamReader(conn.inputStream)).use {
                    val response = it.readText()
                    val res: ApiResponse<T> = Gson().fromJson(response)
                    Log.d(TAG, "response: $response")

                    // Any other code sends the envelope's message to onFail, even though the HTTP
                    // status succeeded.
                    if (res.code == 100000) {
                        Log.d(TAG, "result: ${res.data}")
                        // The envelope is parsed with T itself, so data is already a T; calls that
                        // answer no data (T = Unit) get Unit.
                        onOk?.invoke((res.data ?: Unit) as T)
                    } else {
                        onFail?.invoke(res.message)
                    }
                }
            }
        } catch (e: Exception) {
            // This catches connection, timeout and JSON parse errors; toString stands in when an
            // exception has no message.
            onFail?.invoke(e.message ?: e.toString())
        }
        // Runs exactly once, after success, failure, or a caught exception.
        eventually?.invoke()
    }
}
