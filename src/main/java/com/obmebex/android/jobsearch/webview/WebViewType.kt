package com.obmebex.android.jobsearch.webview

/** Which screen a modal web view belongs to; the page learns it from the user agent (see WebviewTypeComponent). */
enum class WebViewType {
    Vip,
    Education;

    /**
     * The lowercased name, e.g. Education gives "education". Renaming a constant changes the
     * user-agent mark.
     */
    fun key(): String = name.lowercase()
}
