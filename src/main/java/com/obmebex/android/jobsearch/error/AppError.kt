package com.obmebex.android.jobsearch.error

/** A failure of an app screen's page or call: where it happened, its code (WebViewClient.ERROR_* or HTTP status) and message. */
data class AppError(val url: String, val code: Int, val message: String)
