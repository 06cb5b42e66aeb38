/*
 * Sends a new contact to the cloud as a guest. When the server answers, it writes the returned
 * guestId and roomId back into the local entry at newContactIndex, saves the list, records the
 * click and shows a toast. Server failures and exceptions raised while sending both end in a
 * toast, and the local entry then keeps its earlier ids.
 */
package com.lannorio.anywheredoor

import android.util.Log
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import cn.com.lornenex.http.BrunoxApi

import kotlinx.coroutines.launch

internal suspend fun ContactsActivity.addContactRequest(name: String, role: UInt, password: String, newContactIndex: Int) {
    try {
        val addRequest = BrunoxApi.AddGuestRequest(
            name = name,
            role = role,
            password = password,
            remark = null
        )

        Log.d("AWD:CONTACTS", "添加联系人API请求参数: name=$name, role=$role, password=***")

        BrunoxApi.postApiDeviceV1Guest(
            req = addRequest,
            onOk = { response ->
                Log.d("AWD:CONTACTS", "Guest added successfully: guestId=${response.guestId}, name=${response.name}, role=${response.role}")

                // 更新联系人ID
                runOnUiThread {
                    // The index was fixed before the request went out, so if the list has since
                    // shrunk (for example index 3 with size 3), the update, save, tracking and
                    // toast are all skipped.
                    if (newContactIndex < contactsList.size) {
                        contactsList[newContactIndex] = contactsList[newContactIndex].copy(
                            guestId = response.guestId,
                            roomId = response.roomId
                        )
                        // Saved only after the ids are copied in, so the stored copy carries the
                        // server's ids.
                        saveContactsToLocal()
                        lifecycleScope.launch {
                            trackAddContactClick()
                        }
                        Toast.makeText(this@addContactRequest, "联系人添加成功", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onFail = { error ->
                Log.e("AWD:CONTACTS", "Failed to add guest: $error")
                runOnUiThread {
                    Toast.makeText(this@addContactRequest, "保存到云端失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        )

    } catch (e: Exception) {
        // Only errors thrown while building or sending the request land here; server failures
        // arrive through onFail instead.
        Log.e("AWD:CONTACTS", "Exception while adding guest", e)
        runOnUiThread {
            Toast.makeText(this@addContactRequest, "保存到云端异常: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
