/*
 * Wraps an HTTP status, API code and server message in an IOException whose message is the
 * user-facing text from ApiErrorMapper. The action comes from the same mapper unless the caller
 * passes one.
 */
package com.sydavex.appstore.core.network

import app.api.ApiErrorMapper
import java.io.IOException

class ApiException(
    val httpStatus: Int,
    val apiCode: Int,
    val serverMessage: String,
    val requestId: String = "",
    val action: ApiErrorAction = ApiErrorMapper.toErrorAction(apiCode, httpStatus),
) : IOException(ApiErrorMapper.toUserMessage(apiCode, httpStatus, serverMessage)) {
    fun getUserMessage(): String {
        return message ?: "操作没有完成，请稍后重试"
    }

    fun diagnosticSummary(): String {
        return buildString {
            append("apiCode=").append(apiCode)
            append(" httpStatus=").append(httpStatus)
            // A blank request id is left out, giving for example "apiCode=5 httpStatus=500".
            if (requestId.isNotBlank()) append(" requestId=").append(requestId)
        }
    }

    val retryable: Boolean
        get() = action == ApiErrorAction.RETRY || action == ApiErrorAction.USE_CACHE
}
