/*
 * Gson type token for an ApiResponse carrying a BrunoxApi.LogUploadResponse payload.
 */
package cn.com.lornenex.http

import com.google.gson.reflect.TypeToken

class LogUploadResponseTypeToken : TypeToken<ApiResponse<BrunoxApi.LogUploadResponse>>()
