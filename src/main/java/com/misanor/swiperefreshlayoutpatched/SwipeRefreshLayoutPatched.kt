package com.misanor.swiperefreshlayoutpatched

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** The app's pull-to-refresh layout: AndroidX's SwipeRefreshLayout, with its listener type under this name. */
open class SwipeRefreshLayoutPatched @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {

    /**
     * Any listener of this type is also an AndroidX listener, so it can go straight to
     * setOnRefreshListener.
     */
    interface OnRefreshListener : SwipeRefreshLayout.OnRefreshListener
}
