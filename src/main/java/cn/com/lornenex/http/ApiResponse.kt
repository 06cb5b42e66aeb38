package cn.com.lornenex.http

/**
 * The server's envelope around every answer: code 100000 means success, message tells why not,
 * and data carries the answer itself.
 */
data class ApiResponse<T>(val code: Int, val message: String, val data: T?)
