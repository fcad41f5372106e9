package com.sydavex.appstore.core.network

/** What the caller should do after a failed request. */
enum class ApiErrorAction { RETRY, USE_CACHE, FAIL }
