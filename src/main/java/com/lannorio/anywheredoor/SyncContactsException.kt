/*
 * Logs a sync exception and, if the contacts fragment exists, redraws it from the unchanged local
 * contactsList.
 */
package com.lannorio.anywheredoor

import android.util.Log

internal suspend fun ContactsActivity.syncContactsException(e: Exception) {
    Log.e("AWD:CONTACTS", "同步云端联系人异常: ${e.message}")

    // 异常情况下继续使用本地数据
    // lateinit 属性在类外无法用 isInitialized 检查，未初始化时跳过
    val fragment = try {
        contactsFragment
    } catch (ex: UninitializedPropertyAccessException) {
        null
    }
    fragment?.updateContacts(contactsList)
}
