package com.lannorio.anywheredoor

import androidx.annotation.DrawableRes

/**
 * Contact list 元素。
 *
 * @param name 顯示名
 * @param identity 帳號 (訪客 ID)
 * @param avatarIndex 頭像索引
 * @param avatarRes 頭像的 drawable resource
 * @param password Client 對 server 的 auth 密鑰
 * @param guestId 訪客的 user id
 * @param roomId 訪客所在的房間
 */
data class Contact(
        val name: String,
        val identity: String,
        val avatarIndex: Int,
        @DrawableRes val avatarRes: Int,
        val password: String? = null,
        val guestId: UInt? = null,
        val roomId: UInt? = null
) {
    /**
     * Both factories keep avatarIndex and avatarRes paired through the same avatarResources array;
     * passing a different array breaks that pairing.
     */
    companion object {
        /**
         * 從 avatarIndex 取得 avatarRes；索引超出範圍時使用第一個資源。
         */
        fun fromAvatarIndex(
                name: String,
                identity: String,
                avatarIndex: Int,
                password: String? = null,
                guestId: UInt? = null,
                roomId: UInt? = null,
                avatarResources: Array<Int>
        ): Contact {
            // An out-of-range avatarIndex falls back to the first resource, but avatarIndex is
            // stored unchanged, so avatarRes and avatarIndex can disagree. An empty
            // avatarResources throws here.
            val res = if (avatarIndex in avatarResources.indices) avatarResources[avatarIndex]
                      else avatarResources[0]
            return Contact(
                    name = name,
                    identity = identity,
                    avatarIndex = avatarIndex,
                    avatarRes = res,
                    password = password,
                    guestId = guestId,
                    roomId = roomId
            )
        }

        /**
         * 從 avatarRes 取得 avatarIndex；找不到時索引為 0。
         */
        fun fromAvatarRes(
                name: String,
                identity: String,
                @DrawableRes avatarRes: Int,
                password: String? = null,
                guestId: UInt? = null,
                roomId: UInt? = null,
                avatarResources: Array<Int>
        ): Contact {
            // indexOf returns -1 when avatarRes is absent; that maps to 0 while avatarRes keeps
            // the given value, so the pair may not match. Duplicates resolve to the first
            // position.
            val idx = avatarResources.indexOf(avatarRes).takeIf { it >= 0 } ?: 0
            return Contact(
                    name = name,
                    identity = identity,
                    avatarIndex = idx,
                    avatarRes = avatarRes,
                    password = password,
                    guestId = guestId,
                    roomId = roomId
            )
        }
    }
}
