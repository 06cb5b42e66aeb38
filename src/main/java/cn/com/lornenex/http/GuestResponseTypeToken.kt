package cn.com.lornenex.http

import com.google.gson.reflect.TypeToken

/**
 * Carries the full generic type so Gson can parse data as GuestResponse.
 */
class GuestResponseTypeToken : TypeToken<ApiResponse<BrunoxApi.GuestResponse>>()
