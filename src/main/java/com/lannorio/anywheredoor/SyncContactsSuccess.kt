/*
 * Logs how many guests the cloud returned and passes the whole list to mergeCloudDataWithLocal.
 */
package com.lannorio.anywheredoor

import android.util.Log

import cn.com.lornenex.http.BrunoxApi

internal suspend fun ContactsActivity.syncContactsSuccess(response: BrunoxApi.ListGuestResponse) {
    Log.d("AWD:CONTACTS", "获取云端联系人成功: ${response.list.size}个联系人")

    // 合并云端数据和本地数据
    mergeCloudDataWithLocal(response.list)
}
