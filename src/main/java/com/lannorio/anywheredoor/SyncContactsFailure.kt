/*
 * Logs a failed cloud fetch and redraws the fragment, when initialized, from the existing local
 * contactsList.
 */
package com.lannorio.anywheredoor

import android.util.Log

internal suspend fun ContactsActivity.syncContactsFailure(error: String) {
    Log.e("AWD:CONTACTS", "获取云端联系人失败: $error")

    // 如果云端获取失败，继续使用本地数据
    // lateinit 属性在类外无法用 isInitialized 检查，未初始化时跳过
    val fragment = try {
        contactsFragment
    } catch (e: UninitializedPropertyAccessException) {
        null
    }
    fragment?.updateContacts(contactsList)
}
