/*
 * Reads a store response. The server wraps its payload as {"code": 0, "message": "...", "data": {...}};
 * an HTTP error, a body that is not JSON or a non-zero code throws ApiException.
 */
package app.api

import com.sydavex.appstore.core.network.ApiException
import okhttp3.Response
import org.json.JSONObject

object ApiResponseParser {
    fun parse(response: Response): JSONObject {
        val requestId = response.request.header("X-Request-Id").orEmpty()
        val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
        val code = json?.optInt("code", 0) ?: 0
        val message = json?.optString("message").orEmpty()
        if (!response.isSuccessful) throw ApiException(response.code, code, message, requestId)
        if (json == null) throw ApiException(response.code, -1, "", requestId)
        if (code != 0) throw ApiException(response.code, code, message, requestId)
        return json.optJSONObject("data") ?: json
    }
}
