/*
 * Sends one HTTP request to the API host and reports the outcome through optional callbacks. When
 * authentication is required and the shared access token is missing or expired, it first asks
 * BrunoxApi to log the device in and store a new token. The request body is either a multipart
 * upload of a file or a JSON body. The response is then parsed as an ApiResponse and routed to
 * onOk or onFail. The eventually callback runs last.
 */
package cn.com.lornenex.http

import android.util.Log

import cn.com.lornenex.storage.PrefsManager

import com.google.gson.Gson

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Sends one request to the API host and reports through callbacks; eventually runs once at the
 * end.
 */
private suspend fun sendApiRequest(
    uri: String,
    eventually: (() -> Unit)?,
    method: String,
    needAuth: Boolean,
    file: File?,
    body: Any?,
    onFail: ((String) -> Unit)?,
    onOk: ((Any?) -> Unit)?
) {
    // The uri is appended straight after the host text, so it must supply its own leading slash.
    // The connect timeout starts at 3 s.
    val con = URL("https://api.example$uri").openConnection() as HttpURLConnection
    con.connectTimeout = 3000
    con.requestMethod = method
    con.setDoInput(true)
    // Log the device in again when the access token is missing or expired
    if (needAuth && (accessToken == null || accessExpire < System.currentTimeMillis() / 1000)) {
        // The login request is built from the device values held in PrefsManager, with agentId
        // left null.
        val req = BrunoxApi.DeviceLoginRequest(
            deviceId = PrefsManager.deviceId,
            sign = PrefsManager.sign,
            duid = PrefsManager.duid,
            agentId = null
        )
        // The callbacks overwrite the shared accessToken and accessExpire. Expiry is compared in
        // seconds: at 5,000 ms the current time is 5, so an expiry of 4 triggers a new login.
        BrunoxApi.postApiDeviceV1Login(
            req,
            {
                accessToken = it.accessToken
                accessExpire = it.accessExpire
            },
            { Log.e(TAG, "login: $it") }
        )
    }
    
    // The header is added only if a token is present at this point. Otherwise the request goes out
    // without it.
    if (needAuth && accessToken != null) {
        con.setRequestProperty("Authorization", "Bearer ${accessToken}")
    }
    
    try {
    when (method) {
        "PUT", "POST", "PATCH", "DELETE" -> {
            con.setDoOutput(true)
            
            if (file != null) {
                // The boundary is the fixed prefix followed by 32 hex characters, because the UUID
                // is used with its dashes removed.
                val boundary =
                    "----WebKitFormBoundary" + UUID.randomUUID().toString().replace("-", "")
                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // File uploads raise both the connect and read timeouts to 30 s.
                con.setConnectTimeout(30000)
                con.setReadTimeout(30000)
                Log.d(TAG, "file upload request: $method $uri, file: ${file.name}")
                con.getOutputStream().use { os ->
                    val writer = OutputStreamWriter(os, "UTF-8")
                    // 写字段
                    writer.write("--$boundary\r\n");
                    writer.write("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
                    writer.write("Content-Type: application/octet-stream\r\n")
                    writer.write("\r\n")
                    // Flushing here makes the part header reach the stream before the raw file
                    // bytes, which are copied directly to os.
                    writer.flush();
                    // 写文件
                    FileInputStream(file).use { it.copyTo(os) }
                    writer.write("\r\n")
                    // The trailing "--" after the boundary closes the multipart body.
                    writer.write("--$boundary--\r\n")
                    writer.flush()
                }
            } else {
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // A String body is sent verbatim. Any other value, including null, is serialised
                // by Gson, and null becomes the JSON text null.
                val data = when (body) {
                    is String -> body
                    else -> Gson().toJson(body)
                }
                Log.d(TAG, "request: $method $uri $data")
                OutputStreamWriter(con.getOutputStream()).also {
                    it.write(data)
                    it.flush()
                }
            }
        }
        else -> Log.d(TAG, "request: $method $uri")
    }
    
        // For status 400 and above, the raw error text goes to onFail unparsed.
        if (con.responseCode >= 400) {
            val errorStr = BufferedReader(InputStreamReader(con.errorStream)).use { it.readText() }
            onFail?.invoke(errorStr)
            Log.e(TAG, "response: $errorStr")
        } else {
            val str = BufferedReader(InputStreamReader(con.inputStream)).use { it.readText() }
            val result = Gson().fromJson<ApiResponse<Any>>(str, GuestResponseTypeToken().type)
            Log.d(TAG, "response: $str")
            // Only code 100000 counts as success. Any other code sends the message to onFail, even
            // on a 2xx status.
            if (result.code == 100000) {
                Log.d(TAG, "result: ${result.data}")
                onOk?.invoke(result.data)
            } else {
                onFail?.invoke(result.message)
            }
        }
    } catch (e: Exception) {
        // An exception with a null message produces no onFail call.
        e.message?.let { onFail?.invoke(it) }
    }
    
    // This runs on every path that reaches here, after onOk or onFail.
    eventually?.invoke()
}
