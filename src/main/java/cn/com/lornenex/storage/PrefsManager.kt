/*
 * Keeps a few string and integer values in one private SharedPreferences file and exposes them as
 * properties. init must run first: until then every getter returns an empty string or zero, and
 * every setter does nothing.
 */
package cn.com.lornenex.storage

import android.content.Context
import android.content.SharedPreferences

object PrefsManager {

    private const val PREFS_NAME = "my_prefs"
    private const val KEY_SIGN = "sign"
    /**
     * The UInt device ID is stored as a signed Int and converted back on read, so 4294967295u is
     * stored as -1 and read back unchanged.
     */
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DUID = "duid"
    private const val KEY_CONTACTS_DATA = "contacts_data"
    
    // 全局 SharedPreferences 实例
    private var prefs: SharedPreferences? = null

    // 初始化 SharedPreferences
    fun init(context: Context) {
        // Calling init again replaces the instance; setters use apply(), which writes to disk
        // asynchronously.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // Sign 存取
    var sign: String
        get() = prefs?.getString(KEY_SIGN, "") ?: ""
        set(value) = prefs?.edit()?.putString(KEY_SIGN, value)?.apply() ?: Unit

    // Device ID 存取
    var deviceId: UInt
        get() = prefs?.getInt(KEY_DEVICE_ID, 0)?.toUInt() ?: 0u
        set(value) = prefs?.edit()?.putInt(KEY_DEVICE_ID, value.toInt())?.apply() ?: Unit

    // DUID 存取
    var duid: String
        get() = prefs?.getString(KEY_DUID, "") ?: ""
        set(value) = prefs?.edit()?.putString(KEY_DUID, value)?.apply() ?: Unit
    
    // 通讯录数据存取
    var contactsData: String
        get() = prefs?.getString(KEY_CONTACTS_DATA, "") ?: ""
        set(value) = prefs?.edit()?.putString(KEY_CONTACTS_DATA, value)?.apply() ?: Unit
}
