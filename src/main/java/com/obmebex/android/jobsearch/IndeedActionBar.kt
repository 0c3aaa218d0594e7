package com.obmebex.android.jobsearch

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import com.obmebex.android.jobsearch.util.IndeedUrls

/**
 * The web shell's custom action-bar view: a page-loading indicator, a "new search" button (back to
 * the home page, shown off the home page) and a share button (shown when the page has share details).
 */
class IndeedActionBar(themedContext: Context, private val activity: Activity, private val listener: IndeedActionBarListener) {

    /** What the action bar (share) and the page (progress dialog) ask of the activity. */
    interface IndeedActionBarListener {
        fun shareContent()
        fun showProgress()
        fun hideProgress()
    }

    /**
     * Inflated with a null parent, so the layout root's layout params are ignored. customView()
     * hands the view out.
     */
    private val view: View = LayoutInflater.from(themedContext).inflate(R.layout.indeed_action_bar, null)
    private val loading: ProgressBar = view.findViewById(R.id.actionBarLoading)
    private val share: ImageButton = view.findViewById(R.id.actionBarShare)
    private val newSearch: ImageButton = view.findViewById(R.id.actionBarNewSearch)

    init {
        share.setOnClickListener { listener.shareContent() }
        // Assumes the activity is a BaseActivity with a web view. Otherwise the cast or the web
        // view getter throws on click.
        newSearch.setOnClickListener { (activity as BaseActivity).indeedWebView.loadUrl(IndeedUrls.homepageUrl()) }
    }

    fun customView(): View = view

    fun setLoading(loading: Boolean) {
        // Uses GONE rather than INVISIBLE, so a hidden item frees its space in the bar.
        this.loading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun setShareVisible(visible: Boolean) {
        share.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setNewSearchVisible(visible: Boolean) {
        newSearch.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
