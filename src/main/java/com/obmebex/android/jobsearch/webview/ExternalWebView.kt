package com.obmebex.android.jobsearch.webview

import android.content.Context
import android.util.AttributeSet

/**
 * Web view of [ExternalActivity]: shows another site, possibly under the user agent the page asked
 * for; [getDefaultUserAgentString] is the app's own one, sent when the app fetches its external script.
 */
class ExternalWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : IndeedWebView(context, attrs) {
    private val defaultUserAgent: String = settings.userAgentString

    fun getDefaultUserAgentString(): String = defaultUserAgent
}
