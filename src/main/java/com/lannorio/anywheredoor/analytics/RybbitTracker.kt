/*
 * Sends analytics events for the app as JSON POST requests to a configured endpoint. trackPageView
 * and trackButtonClick build an event map and pass it to trackEvent. trackEvent adds the
 * credentials, a user agent, the screen size in dp and the locale language, then posts the event
 * on the IO dispatcher with a blocking OkHttp call. The two helpers catch and log any exception
 * thrown while sending, but code that calls trackEvent directly receives those exceptions. A
 * response that is not successful is only logged.
 */
package com.lannorio.anywheredoor.analytics

import android.content.Context
import android.os.Build
import android.util.Log
import com.lannorio.anywheredoor.BuildConfig
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class RybbitTracker(private val context: Context) {
    companion object {
        private const val TAG = "AWD:Tracker"
        // The system property anywheredoor.tracking points the tracker at another endpoint (a run on this machine).
        private val API_URL = System.getProperty("anywheredoor.tracking") ?: BuildConfig.RYBBIT_API_URL
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private const val apiKey = BuildConfig.RYBBIT_API_KEY
        private const val siteId = BuildConfig.RYBBIT_SITE_ID
    }

    /**
     * Each tracker instance builds its own client, with its own connection pool.
     */
    private val client = OkHttpClient()

    suspend fun trackPageView(pathName: String, pageTitle: String, properties: Map<String, Any> =  emptyMap()) {
        // The properties map is sent as a JSON text string inside the payload, not as a nested
        // object.
        val eventData = mapOf(
            "type" to "pageview",
            "pathname" to pathName,
            "hostname" to "device",
            "page_title" to pageTitle,
            "properties" to JSONObject(properties).toString()
        )

        try {
            trackEvent(eventData)
        } catch (e: Exception) {
            Log.e(TAG, "trackEvent 出现异常: ${e.message}", e)
        }
    }

    suspend fun trackButtonClick(buttonName: String, properties: Map<String, Any> = emptyMap()) {
        withContext(Dispatchers.IO) {
            val eventData = mapOf(
                "type" to "custom_event",
                "event_name" to buttonName,
                "properties" to JSONObject(properties).toString()
            )
            // As in trackPageView, a tracking error is logged and never reaches the caller.
            try {
                trackEvent(eventData)
            } catch (e: Exception) {
                Log.e(TAG, "trackEvent 出现异常: ${e.message}", e)
            }
        }
    }

    suspend fun trackEvent(eventData: Map<String, Any>) {
        withContext(Dispatchers.IO) {
            // The map is copied so the added fields never change the caller's map; a caller key
            // such as site_id is overwritten here.
            val data = eventData.toMutableMap()

            data["api_key"] = apiKey
            data["site_id"] = siteId
            data["user_agent"] = getUserAgent()

            // 添加屏幕尺寸信息
            val displayMetrics = context.resources.displayMetrics
            // Converts pixels to dp; for example, 1080 px at density 2.75 gives 392.7, which is
            // truncated to 392.
            data["screenWidth"] = (displayMetrics.widthPixels / displayMetrics.density).toInt()
            data["screenHeight"] = (displayMetrics.heightPixels / displayMetrics.density).toInt()

            // 添加设备信息
            data["language"] = Locale.getDefault().language

            val json = JSONObject(data).toString()
            val requestBody = json.toRequestBody(JSON)
            val request = Request.Builder()
                .url(API_URL)
                .post(requestBody)
                .build()
            // The API key is left out of the log
            Log.d(TAG, "Tracking event: ${JSONObject(data - "api_key")}")
            // execute blocks the thread, which is why the body runs on Dispatchers.IO, and use
            // closes the response. Network failures are thrown out of this method.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.d(TAG, "Tracking failed,code: ${response.code} response :${response.message}")
                }
            }
        }

    }

    private fun getUserAgent(): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionName = packageInfo.versionName
        return "AnywhereDoor/$versionName (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }


}
