package com.obmebex.android.jsmappservices.bridge

import kotlinx.serialization.Serializable

/** Data of a page's request to show the native search overlay, prefilled with what and where. */
@Serializable
data class ShowSearchOverlayData(val query: String? = null, val location: String? = null)
