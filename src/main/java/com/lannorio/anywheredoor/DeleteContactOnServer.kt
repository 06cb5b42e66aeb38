/*
 * Deletes a guest on the server and, only after the server confirms, removes the matching entry
 * from the activity's contact list, refreshes the fragment, saves locally, tracks the click and
 * shows a toast. On a server failure or an exception while sending, a toast is shown, an error is
 * logged and the local list is left unchanged.
 */
package com.lannorio.anywheredoor

import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import cn.com.lornenex.http.BrunoxApi
import kotlinx.coroutines.launch

/**
 * position must be the index of this guest's entry in activity.contactsList, because the entry is
 * removed by index and not looked up by guestId.
 */
internal suspend fun deleteContactOnServer(guestId: UInt, activity: ContactsActivity, position: Int) {
    try {
        val body = BrunoxApi.DeleteGuestRequest(guestId)
        
        // Both callbacks post their work to the UI thread, since they change the list and the
        // fragment and show toasts.
        BrunoxApi.deleteApiDeviceV1GuestWithId(body,
            onOk = {
                activity.runOnUiThread {
                    // 从列表中移除联系人
                    activity.contactsList.removeAt(position)
                    // contactsFragment is lateinit; skip the update while it is not set yet
                    val fragment = try { activity.contactsFragment } catch (e: UninitializedPropertyAccessException) { null }
                    if (fragment != null) {
                        fragment.updateContacts(activity.contactsList)
                    }
                    // This save runs after the in-memory removal, so local storage matches the
                    // list the fragment now shows.
                    activity.saveContactsToLocal()
                    // trackButtonClick suspends, so it is launched in the activity's lifecycle
                    // scope from this non-suspending callback.
                    activity.lifecycleScope.launch { activity.tracker.trackButtonClick("删除联系人") }
                    Toast.makeText(
                        activity,
                        "联系人删除成功", Toast.LENGTH_SHORT
                    ).show()
                }
            },
            onFail = { error ->
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "删除失败: $error", Toast.LENGTH_SHORT
                    ).show()
                    Log.e("AWD:CONTACTS", "删除联系人失败: $error")
                }
            }
        )
        
    } catch (e: Exception) {
        // Only exceptions thrown while building or sending the request land here; server errors go
        // through onFail.
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                "删除失败: ${e.message}", Toast.LENGTH_SHORT
            ).show()
            Log.e("AWD:CONTACTS", "删除联系人异常: ${e.message}")
        }
    }
}
