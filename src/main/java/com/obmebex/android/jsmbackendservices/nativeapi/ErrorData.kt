package com.obmebex.android.jsmbackendservices.nativeapi

/** One error the server reported: its code and message. */
class ErrorData(val code: String, val message: String)
