/*
 * Registers this device with the backend once and stores the returned credentials in PrefsManager.
 * If a sign and device id are already stored, init returns at once; otherwise it sends the Android
 * ID from a background coroutine and, on success, saves the sign, device id and duid. The
 * completion callback is passed on for both success and failure.
 */
package cn.com.lornenex.devicemanager

import android.content.Context
import android.provider.Settings
import android.util.Log

import cn.com.lornenex.http.BrunoxApi
import cn.com.lornenex.storage.PrefsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DeviceManager {

    const val TAG = "AWD_DEVICE"

    /**
     * Unsigned type code sent in every registration request.
     */
    private const val deviceType = 1u

    fun init(context: Context, onRegistrationComplete: (() -> Unit)? = null) {
        val appContext = context.applicationContext
        // Must run before the stored sign and deviceId are checked below.
        PrefsManager.init(appContext)

        // 已经注册过，直接回调
        if (PrefsManager.sign != "" && PrefsManager.deviceId != 0u) {
            onRegistrationComplete?.invoke()
            return
        }

        Log.d(TAG, "==Register==")

        val androidId = getAndroidId(appContext)
        val req = BrunoxApi.DeviceRegisterRequest(
            duid = androidId,
            deviceName = "小丹机器人",
            deviceType = deviceType,
        )

        // When the device is already registered, the callback runs on the caller's thread;
        // otherwise it is invoked from inside this coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                BrunoxApi.postApiDeviceV1Register(
                    req = req,
                    onOk = { resp ->
                        PrefsManager.sign = resp.sign
                        PrefsManager.deviceId = resp.deviceId
                        PrefsManager.duid = req.duid
                        Log.d(TAG, "设备注册成功 - sign: ${resp.sign}, deviceId: ${resp.deviceId}, duid: ${req.duid}")
                    },
                    onFail = { err ->
                        Log.e(TAG, "注册失败: $err")
                    },
                    eventually = {
                        Log.d(TAG, "注册结束")
                        // 失败也调用回调
                        onRegistrationComplete?.invoke()
                    }
                )
            } catch (e: Exception) {
                // A thrown exception still calls the callback, so a waiting caller is not left
                // blocked.
                Log.e(TAG, "异常: ${e.message}")
                onRegistrationComplete?.invoke()
            }
        }
    }

    private fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
