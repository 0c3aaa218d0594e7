/*
 * Holds one recent search's keyword, location and newCount for the app widget.
 */
package com.obmebex.android.jobsearch.appwidget

import androidx.annotation.Keep

@Keep
data class RecentSearchAppWidgetItem(val keyword: String, val location: String, val newCount: Int)
