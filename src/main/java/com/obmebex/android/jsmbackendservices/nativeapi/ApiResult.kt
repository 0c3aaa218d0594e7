package com.obmebex.android.jsmbackendservices.nativeapi

/** The result of a native API call: its data, or the error that stopped it. */
class ApiResult<out T>(val data: T? = null, val error: ApiError? = null)
