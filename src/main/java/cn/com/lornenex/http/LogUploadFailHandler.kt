/*
 * Forwards a failure message to an optional callback, ignoring it when null.
 */
package cn.com.lornenex.http

class LogUploadFailHandler(private val onFail: ((String) -> Unit)?) : (String) -> Unit {
    override fun invoke(message: String) {
        onFail?.invoke(message)
    }
}
