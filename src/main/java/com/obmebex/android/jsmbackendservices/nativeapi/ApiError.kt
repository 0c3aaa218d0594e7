package com.obmebex.android.jsmbackendservices.nativeapi

/** Why a native API call failed: the kind of error, the server's message and errors, and the exception if one was thrown. */
class ApiError(
    val errorType: ErrorType,
    val msg: String? = null,
    val errors: List<ErrorData>? = null,
    val exception: Throwable? = null,
)
