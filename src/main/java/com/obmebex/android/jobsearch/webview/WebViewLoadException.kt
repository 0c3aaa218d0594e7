/*
 * Turns a failed WebView resource load into an exception that carries its details.
 */
package com.obmebex.android.jobsearch.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest

/**
 * The request and error survive only in the message text, because neither is kept as a property.
 */
class WebViewLoadException(request: WebResourceRequest, error: WebResourceError) : Exception("Error ${error.errorCode} loading ${request.method} ${request.url}: ${error.description}")
