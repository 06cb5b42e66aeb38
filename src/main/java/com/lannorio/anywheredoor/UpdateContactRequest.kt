/*
 * Pushes a renamed contact to the cloud by guestId, taking the role from the identity label, and
 * reports the outcome only through toasts. Nothing in the local contacts list is changed here.
 */
package com.lannorio.anywheredoor

import android.util.Log
import android.widget.Toast

import cn.com.lornenex.http.BrunoxApi

internal suspend fun ContactsActivity.updateContactRequest(identity: String, guestId: UInt, newName: String) {
    try {
        // Only the exact label "家人" maps to role 1, and every other identity sends 0.
        val role = if (identity == "家人") 1u else 0u
        val updateRequest = BrunoxApi.UpdateGuestRequest(
            guestId = guestId,
            name = newName,
            role = role,
            remark = null
        )

        Log.d("AWD:CONTACTS", "更新联系人API请求参数: guestId=$guestId, name=$newName, role=$role")

        BrunoxApi.putApiDeviceV1GuestWithId(
            req = updateRequest,
            onOk = { response ->
                Log.d("AWD:CONTACTS", "联系人更新成功: guestId=${response.guestId}, name=${response.name}, role=${response.role}")
                runOnUiThread {
                    Toast.makeText(this@updateContactRequest, "联系人更新成功", Toast.LENGTH_SHORT).show()
                }
            },
            onFail = { error ->
                Log.e("AWD:CONTACTS", "联系人更新失败: $error")
                runOnUiThread {
                    Toast.makeText(this@updateContactRequest, "更新到云端失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        )

    } catch (e: Exception) {
        Log.e("AWD:CONTACTS", "更新联系人异常: ${e.message}")
        // Toasts belong on the main thread, so both callbacks and this handler post them through
        // runOnUiThread.
        runOnUiThread {
            Toast.makeText(this@updateContactRequest, "更新到云端异常: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
