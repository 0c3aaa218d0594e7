package com.obmebex.android.jsmappservices.bridge

import kotlinx.serialization.Serializable

/** Which education page to open ([url]) and from where it was asked for ([source]). */
@Serializable
data class OpenEducationPageData(val source: String, val url: String)
