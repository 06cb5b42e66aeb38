/*
 * Holds one call-log entry and offers a factory that copies a contact's name, identity and avatar,
 * stamps the time, and derives the date text from it, plus a helper that renders seconds in the
 * duration format.
 */
package com.lannorio.anywheredoor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class CallRecord(
    val id: String = UUID.randomUUID().toString(),
    val contactName: String,
    val contactIdentity: String,
    val contactAvatarRes: Int,
    val callStatus: CallStatus,
    val callDuration: String,     // 通話時間 (格式: 00分00秒)
    val callTime: Long,           // 通話時間戳
    val callDate: String,         // 通話日期 (格式: yyyy/MM/dd)
    val apiId: UInt? = null       // API 回傳的通話記錄 ID
) {
    companion object {
        // SimpleDateFormat 不是執行緒安全的
        private val dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

        fun create(
            contact: Contact,
            callStatus: CallStatus,
            callDuration: String,
            callTime: Long = System.currentTimeMillis()
        ): CallRecord {
            // apiId stays null here.
            return CallRecord(
                contactName = contact.name,
                contactIdentity = contact.identity,
                contactAvatarRes = contact.avatarRes,
                callStatus = callStatus,
                callDuration = callDuration,
                callTime = callTime,
                callDate = dateFormat.format(Date(callTime))
            )
        }

        /**
         * 將秒數轉換為通話時間格式 (00分00秒)
         */
        fun formatDuration(seconds: Int): String {
            // 125 seconds gives 2 and 5, so "02分05秒"; 100 or more minutes print wider than two
            // digits.
            val minutes = seconds / 60
            val remainingSeconds = seconds % 60
            return String.format("%02d分%02d秒", minutes, remainingSeconds)
        }
    }
}
