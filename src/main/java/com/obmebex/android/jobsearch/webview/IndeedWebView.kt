package com.obmebex.android.jobsearch.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.obmebex.android.jobsearch.AppUtils

/** The app's web view: JavaScript, DOM storage and the app's other default settings are on. */
open class IndeedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    /** Whether this web view serves the resume upload flow (a file chooser for another app). */
    var isResumeUpload: Boolean = false
        private set

    init {
        AppUtils.configureDefaultWebSettings(settings)
    }

    fun setResumeUpload(resumeUpload: Boolean) {
        isResumeUpload = resumeUpload
    }
}
