package com.obmebex.android.jobsearch.webview.modal

/** The name the activity-hosted web views give a [WebViewComponent]. */
typealias WebViewModal = WebViewComponent
