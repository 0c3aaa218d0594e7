package com.obmebex.android.jobsearch.webview

import com.obmebex.android.jobsearch.IndeedActionBar

/** The native UI around the page: the action bar's loading, share and new-search states. */
class HybridUiController(private val actionBar: IndeedActionBar, private val webLogic: IndeedWebLogic) {

    fun onPageStarted() = actionBar.setLoading(true)

    fun onPageFinished() = actionBar.setLoading(false)

    fun setShareVisible(visible: Boolean) = actionBar.setShareVisible(visible)

    fun setNewSearchVisible(visible: Boolean) = actionBar.setNewSearchVisible(visible)
}
