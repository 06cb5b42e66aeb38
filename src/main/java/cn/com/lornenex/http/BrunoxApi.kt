/*
 * Declares the device-side HTTP calls to the backend and the Gson-mapped request and response
 * types they use. Each suspend function fixes a URI, method and auth flag, then hands its body and
 * callbacks to the generic apiRequest, typed with the class the JSON reply should decode into.
 * @SerializedName maps the snake_case JSON keys onto camelCase properties. Login, register and
 * update checks pass needAuth = false, and every guest and call-record call passes true. Log
 * upload is the one non-suspend entry and starts its own coroutine.
 */
package cn.com.lornenex.http

import com.google.gson.annotations.SerializedName
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * brunox API 请求定义
 */
object BrunoxApi {

    /**
     * 获取访客列表
     */
    suspend fun getApiDeviceV1Guest(
        onOk: ((ListGuestResponse) -> Unit)? = null,
        onFail: ((String?) -> Unit)? = null,
        eventually: (() -> Unit)? = null
    ) {
        // GET sends an empty string as its body, and the reply is expected to be an object whose
        // list field holds the guests.
        apiRequest<ListGuestResponse>(
            uri = "/api/device/v1/guest",
            eventually = eventually,
            method = "GET",
            needAuth = true,
            file = null,
            body = "",
            onFail = onFail,
            onOk = onOk
        )
    }



    /**
     * 创建访客
     */
    suspend fun postApiDeviceV1Guest(
        req: AddGuestRequest,
        onOk: ((GuestResponse) -> Unit)? = null,
        onFail: ((String?) -> Unit)? = null,
        eventually: (() -> Unit)? = null
    ) {
        // The whole AddGuestRequest becomes the JSON body, and the new guest's id comes back in
        // GuestResponse.
        apiRequest<GuestResponse>(
            uri = "/api/device/v1/guest",
            eventually = eventually,
            method = "POST",
            needAuth = true,
            file = null,
            body = req,
            onFail = onFail,
            onOk = onOk
        )
    }



    /**
     * 更新访客信息
     */
    suspend fun putApiDeviceV1GuestWithId(
        req: UpdateGuestRequest,
        onOk: ((GuestResponse) -> Unit)? = null,
        onFail: ((String?) -> Unit)? = null,
        eventually: (() -> Unit)? = null
    ) {
        // The guest id goes into the path and also into the body, where @SerializedName writes it
        // under the key id.
        apiRequest<GuestResponse>(
            uri = "/api/device/v1/guest/${req.guestId}",
            eventually = eventually,
            method = "PUT",
            needAuth = true,
            file = null,
            body = req,
            onFail = onFail,
            onOk = onOk
        )
    }



    /**
     * 删除访客
     */
    suspend fun deleteApiDeviceV1GuestWithId(
        req: DeleteGuestRequest,
        onOk: (() -> Unit)? = null,
        onFail: ((String?) -> Unit)? = null,
        eventually: (() -> Unit)? = null
    ) {
        // The expected type is Unit, so onOk is wrapped in a one-argument lambda to fit
        // apiRequest's callback shape. A null onOk still yields a non-null lambda that does
        // nothing.
        apiRequest<Unit>(
            uri = "/api/device/v1/guest/${req.guestId}",
            eventually = eventually,
            method = "DELETE",
            needAuth = true,
            file = null,
            body = req,
            onFail = onFail,
            onOk = { onOk?.invoke() }
        )
    }



    /**
     * 变更访客密码
     */
    suspend fun postApiDeviceV1GuestWithIdPassword(
        req: ChangePasswordRequest,
        onOk: (() -> Unit)? = null,

        onFail: ((String?) -> Unit)? = null,
        eventually: (() -> Unit)? = null
    ) {
        // Same Unit adaptation as delete, with the path /guest/{id}/password, for example
        // /api/device/v1/guest/7/password.
        apiRequest<Unit>(
            uri = "/api/device/v1/guest/${req.guestId}/password",
            eventually = eventually,
            method = "POST",
            needAuth = true,
            file = null,
            body = req,
            onFail = onFail,
            onOk = { onOk?.invoke() }
        )
    }

    /**
     * Exchanges device_id, sign and duid for an access token and its access_expire value.
     */
    suspend fun postApiDeviceV1Login(
        req: DeviceLoginRequest,
        onOk: ((DeviceLoginResponse) -> Unit)? = null,
        onFail: ((String?) -> Unit)? = null,
        eventually: (() -> Unit)? = null
    ) {
        // needAuth is false because this call is how a token is first obtained.
        apiRequest<DeviceLoginResponse>(
            uri = "/api/device/v1/login",
            eventually = eventually,
            method = "POST",
            needAuth = false,
            file = null,
            body = req,
            onFail = onFail,
            onOk = onOk
        )
    }

    /**
     * Registers a device by duid, name and type, and receives its device_id, sign and a first
     * token in one reply.
     */
    suspend fun postApiDeviceV1Register(
        req: DeviceRegisterRequest,
        onOk: ((DeviceRegisterResponse) -> Unit)? = null,
        onFail: ((String?) -> Unit)? = null,
        eventually: (() -> Unit)? = null
    ) {
        // Also unauthenticated, since the device has no token before registering.
        apiRequest<DeviceRegisterResponse>(
            uri = "/api/device/v1/register",
            eventually = eventually,
            method = "POST",
            needAuth = false,
            file = null,
            body = req,
            onFail = onFail,
            onOk = onOk
        )
    }

    /**
     * 获取 APP 最新版本信息（不需要认证）
     */
    suspend fun getApiDeviceV1Update(
        onOk: ((AppUpdateResponse) -> Unit)? = null,
        onFail: ((String?) -> Unit)? = null,
        eventually: (() -> Unit)? = null
    ) {
        // Runs without auth so the update check works before login.
        apiRequest<AppUpdateResponse>(
            uri = "/api/device/v1/update",
            eventually = eventually,
            method = "GET",
            needAuth = false,
            file = null,
            body = "",
            onFail = onFail,
            onOk = onOk
        )
    }



    /**
     * 获取通话记录
     */
    suspend fun getApiDeviceV1CallRecord(
        nextId: Int?,
        limit: Int = 10,
        onOk: ((CallRecordResponse) -> Unit)? = null,
        onFail: ((String?) -> Unit)? = null,
        eventually: (() -> Unit)? = null
    ) {
        // 构建查询参数
        val params = mutableListOf("limit=$limit")
        // A null nextId leaves next_id out, which asks for the first page. For example, limit 10
        // with nextId 42 gives limit=10&next_id=42, and with null it gives limit=10.
        nextId?.let { params.add("next_id=$it") }
        val query = params.joinToString("&")
        
        // The query is never empty because limit is always present, so the ? separator is always
        // valid.
        apiRequest<CallRecordResponse>(
            uri = "/api/device/v1/call_record?$query",
            eventually = eventually,
            method = "GET",
            needAuth = true,
            file = null,
            body = "",
            onFail = onFail,
            onOk = onOk
        )
    }





    /**
     * 删除通话记录
     */
    suspend fun deleteApiDeviceV1CallRecordWithId(
        id: UInt,
        onFail: ((String?) -> Unit)? = null,
        eventually: (() -> Unit)? = null
    ) {
        // No onOk is passed, so callers hear of failures through onFail but get no success
        // callback. The UInt id is written in decimal into the path.
        apiRequest<Unit>(
            uri = "/api/device/v1/call_record/$id",
            eventually = eventually,
            method = "DELETE",
            needAuth = true,
            file = null,
            body = "",
            onFail = onFail,
            onOk = null
        )
    }



    /**
     * 上传日志文件
     */
    fun postApiDeviceV1LogUpload(
        file: File,
        onOk: ((LogUploadResponse) -> Unit)? = null,
        onFail: ((String?) -> Unit)? = null,
        eventually: (() -> Unit)? = null
    ) {
        // A new scope is built on each call and the launched Job is discarded. The function
        // therefore returns at once, and the caller cannot cancel or await the upload.
        CoroutineScope(Dispatchers.Main).launch {
            postLogUploadRequest(
                file,
                onOk,
                onFail,
                eventually
            )
        }
    }

    data class ListGuestResponse(val list: List<GuestResponse>)
    data class LogUploadResponse(val success: Boolean, val message: String? = null, val fileId: String? = null)
    /**
     * access_expire is decoded as an Int.
     */
    data class DeviceLoginResponse(@SerializedName("access_token")val accessToken: String, @SerializedName("access_expire")val accessExpire: Int)

    data class AddGuestRequest(val name: String, val role: UInt, val password: String, val remark: String? = null)
    /**
     * guestId is serialized as id. putApiDeviceV1GuestWithId also uses it to build the URL.
     */
    data class UpdateGuestRequest(@SerializedName("id")val guestId: UInt, val name: String, val role: UInt, val remark: String? = null)
    /**
     * Only the id is carried, and it is sent both in the path and in the DELETE body.
     */
    data class DeleteGuestRequest(@SerializedName("id")val guestId: UInt)
    data class ChangePasswordRequest(@SerializedName("id")val guestId: UInt, val password: String)
    /**
     * Gson by default omits null fields, so a null agentId leaves agent_id out of the JSON.
     */
    data class DeviceLoginRequest(@SerializedName("device_id") val deviceId: UInt, val sign: String, val duid: String, @SerializedName("agent_id") val agentId: String? = null)
    data class DeviceRegisterRequest(
        @SerializedName("duid") val duid: String,
        @SerializedName("device_name") val deviceName: String,
        @SerializedName("device_type") val deviceType: UInt
    )

    /**
     * room_id is present here but is not part of AddGuestRequest or UpdateGuestRequest.
     */
    data class GuestResponse(@SerializedName("id")val guestId: UInt, val name: String, val role: UInt, @SerializedName("room_id")val roomId: UInt)
    data class DeviceRegisterResponse(
        @SerializedName("device_id") val deviceId: UInt,
        val sign: String,
        @SerializedName("access_token")val accessToken: String,
        @SerializedName("access_expire")val accessExpire: Int
    )

    data class AppUpdateResponse(
        @SerializedName("latest_version") val latestVersion: String,
        @SerializedName("latest_version_code") val latestVersionCode: Int,
        @SerializedName("force_update") val forceUpdate: Boolean,
        @SerializedName("download_url") val downloadUrl: String,
        @SerializedName("release_notes") val releaseNotes: String
    )

    /**
     * One call record, naming the guest's id, name and role alongside the room.
     */
    data class CallRecordItem(
        val id: UInt,
        @SerializedName("start_time")val startTime: Int,
        val duration: Int,
        val status: UInt,
        @SerializedName("room_id")val roomId: UInt,
        @SerializedName("guest_id")val guestId: UInt,
        @SerializedName("guest_name")val guestName: String,
        @SerializedName("guest_role")val guestRole: UInt
    )

    /**
     * To fetch the next page, pass nextId back to getApiDeviceV1CallRecord, converted from UInt to
     * Int, while hasMore is true.
     */
    data class CallRecordResponse(
        val items: List<CallRecordItem>,
        @SerializedName("next_id")val nextId: UInt,
        @SerializedName("has_more")val hasMore: Boolean
    )
}
