package cn.com.lornenex.http

import java.io.File

/**
 * Uploads a log file as the multipart part "file" and hands the parsed answer to onOk.
 */
suspend fun postLogUploadRequest(
    file: File,
    onOk: ((BrunoxApi.LogUploadResponse) -> Unit)?,
    onFail: ((String?) -> Unit)?,
    eventually: (() -> Unit)?
) {
    // Only onFail and eventually are wrapped in handler classes; onOk goes to apiRequest as given,
    // null included.
    apiRequest<BrunoxApi.LogUploadResponse>(
        method = "POST",
        uri = "/api/device/v1/log_upload",
        needAuth = true,
        file = file,
        onOk = onOk,
        onFail = LogUploadFailHandler(onFail),
        eventually = LogUploadDoneHandler(eventually)
    )
}
