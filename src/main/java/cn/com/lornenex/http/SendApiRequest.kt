/*
 * Sends one HTTPS request to the API and reports the outcome through callbacks instead of a return
 * value. Before an authenticated call, the shared accessToken and accessExpire may be refreshed
 * through a device login. The body is then written either as a multipart file upload or as JSON.
 * The response is parsed into ApiResponse, its outcome goes to onOk or onFail, and eventually runs
 * once the try block is done.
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

suspend fun sendApiRequest(
    uri: String,
    onOk: ((Any?) -> Unit)? = null,
    onFail: ((String?) -> Unit)? = null,
    eventually: (() -> Unit)? = null,
    method: String = "GET",
    body: Any? = null,
    needAuth: Boolean = true,
    file: File? = null
) {
    val url = URL("https://api.example" + uri)
    val conn = url.openConnection() as HttpURLConnection
    conn.connectTimeout = 3000
    conn.requestMethod = method
    conn.doInput = true

    // 令牌缺失或已过期时先登录
    if (needAuth && (accessToken == null || accessExpire < System.currentTimeMillis() / 1000)) {
        BrunoxApi.postApiDeviceV1Login(
            BrunoxApi.DeviceLoginRequest(
                PrefsManager.deviceId,
                PrefsManager.sign,
                PrefsManager.duid
            ),
            { response ->
                accessToken = response.accessToken
                accessExpire = response.accessExpire
            },
            { Log.e(TAG, "login: $it") }
        )
    }
    // The header is added only if a token is present at this point, so a failed login sends the
    // request without Authorization.
    if (needAuth && accessToken != null) {
        conn.setRequestProperty("Authorization", "Bearer $accessToken")
    }
    try {
    when (method) {
        "PUT", "POST", "PATCH", "DELETE" -> {
            conn.doOutput = true
            if (file != null) {
                // 文件上传请求
                val boundary = "----WebKitFormBoundary${UUID.randomUUID().toString().replace("-", "")}"
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // 增加上传文件的超时时间
                conn.connectTimeout = 30000
                conn.readTimeout = 30000
                Log.d(TAG, "file upload request: $method $uri, file: ${file.name}")
                conn.outputStream.use { outputStream ->
                    val writer = OutputStreamWriter(outputStream, "UTF-8")
                    // 写入文件部分
                    writer.write("--$boundary\r\n")
                    writer.write("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
                    writer.write("Content-Type: application/octet-stream\r\n")
                    writer.write("\r\n")
                    // This flush matters because the file bytes go straight to outputStream;
                    // without it, the buffered part headers would land after the file content.
                    writer.flush()
                    // 写入文件内容
                    FileInputStream(file).use { fileInputStream ->
                        fileInputStream.copyTo(outputStream)
                    }
                    writer.write("\r\n")
                    // The closing boundary carries the trailing "--" that ends the multipart body.
                    writer.write("--$boundary--\r\n")
                    writer.flush()
                }
            } else {
                // JSON请求
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // A String body is sent as is, so callers can pass ready-made JSON; anything else,
                // including null, is serialized by Gson.
                val data =
                    if (body is String) body
                    else Gson().toJson(body)
                Log.d(TAG, "request: $method $uri $data")
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(data)
                wr.flush()
            }
        }

        else -> {
            Log.d(TAG, "request: $method $uri")
        }
    }
        when {
            // For HTTP errors, onFail gets the raw error body text rather than a parsed message.
            conn.responseCode >= 400 -> {
                BufferedReader(InputStreamReader(conn.errorStream)).use {
                    val response = it.readText()
                    onFail?.invoke(response)
                    Log.e(TAG, "response: $response")
                }
            }

            else -> {
                BufferedReader(InputStreamReader(conn.inputStream)).use {
                    val response = it.readText()
                    val result: ApiResponse<Any> =
                        Gson().fromJson(response, object : TypeToken<ApiResponse<Any>>() {}.type)
                    Log.d(TAG, "response: $response")
                    // A 2xx response still counts as a failure unless the envelope code is 100000.
                    if (result.code == 100000) {
                        Log.d(TAG, "result: ${result.data}")
                        onOk?.invoke(result.data)
                    } else {
                        onFail?.invoke(result.message)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // An exception with a null message reaches neither callback.
        e.message?.let { onFail?.invoke(it) }
    }
    // Runs after success, after failure, and after a caught exception.
    eventually?.invoke()
}
