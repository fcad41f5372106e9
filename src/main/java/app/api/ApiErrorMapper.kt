/*
 * Maps a failed request to what the caller should do and to the text the user sees.
 */
package app.api

import com.sydavex.appstore.core.network.ApiErrorAction
import com.sydavex.appstore.core.network.ApiException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Maps an HTTP status to an action and a user-facing text; apiCode is accepted by both functions
 * but neither reads it.
 */
object ApiErrorMapper {
    /**
     * 503 is matched before the 500..599 range, so it yields USE_CACHE rather than RETRY; 502
     * gives RETRY and 404 gives FAIL.
     */
    fun toErrorAction(apiCode: Int, httpStatus: Int): ApiErrorAction = when (httpStatus) {
        503 -> ApiErrorAction.USE_CACHE
        408, 429, in 500..599 -> ApiErrorAction.RETRY
        else -> ApiErrorAction.FAIL
    }

    /**
     * Order decides the text: any 5xx shows the fixed busy text even when the server sent a
     * message, and a non-blank server message wins over the 404 and 401/403 texts.
     */
    fun toUserMessage(apiCode: Int, httpStatus: Int, serverMessage: String): String = when {
        httpStatus in 500..599 -> "服务器繁忙，请稍后重试"
        serverMessage.isNotBlank() -> serverMessage
        httpStatus == 404 -> "请求的内容不存在"
        httpStatus == 401 || httpStatus == 403 -> "没有访问权限"
        else -> "操作没有完成，请稍后重试"
    }
}

/**
 * The three connection exceptions are IOException subclasses, so they must be tested before the
 * IOException branch.
 */
fun Throwable.toUserMessage(): String = when (this) {
    is ApiException -> getUserMessage()
    is UnknownHostException, is ConnectException, is SocketTimeoutException -> "网络连接失败，请检查网络后重试"
    is IOException -> "网络异常，请稍后重试"
    else -> "操作没有完成，请稍后重试"
}
