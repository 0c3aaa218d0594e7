package com.obmebex.android.jsmbackendservices.nativeapi

/** NETWORK_ERR: the server could not be reached; OTHER_ERR: any other failure. */
enum class ErrorType { NETWORK_ERR, OTHER_ERR }
