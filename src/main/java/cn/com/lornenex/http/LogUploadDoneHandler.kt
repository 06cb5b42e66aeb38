/*
 * Wraps an optional callback, and invoking it does nothing when the callback is null.
 */
package cn.com.lornenex.http

class LogUploadDoneHandler(private val eventually: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        eventually?.invoke()
    }
}
