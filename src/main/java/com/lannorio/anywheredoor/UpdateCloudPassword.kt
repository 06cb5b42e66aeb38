/*
 * Sends a password change for one cloud guest, identified by its guestId. Success, server failure
 * and thrown exceptions are all only logged under AWD:CONTACTS, and nothing is returned or
 * rethrown, so callers cannot learn the outcome.
 */
package com.lannorio.anywheredoor

import android.util.Log

import cn.com.lornenex.http.BrunoxApi

internal suspend fun updateCloudPassword(cloudGuest: BrunoxApi.GuestResponse, newPassword: String) {
        try {
            // 使用专门的密码更新API接口
            val body = BrunoxApi.ChangePasswordRequest(
                guestId = cloudGuest.guestId,
                password = newPassword
            )
            
            // Only the guest id is written to this log line; the new password is not.
            Log.d("AWD:CONTACTS", "更新云端密码API请求参数: guestId=${cloudGuest.guestId}")
            
            BrunoxApi.postApiDeviceV1GuestWithIdPassword(body,
                onOk = {
                    Log.d("AWD:CONTACTS", "云端密码更新成功: ${cloudGuest.name}")
                },
                onFail = { error ->
                    Log.e("AWD:CONTACTS", "云端密码更新失败: ${cloudGuest.name}, error: $error")
                }
            )
            
        } catch (e: Exception) {
            Log.e("AWD:CONTACTS", "更新云端密码异常: ${cloudGuest.name}, ${e.message}")
        }
    }
