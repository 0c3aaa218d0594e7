package com.obmebex.android.jobsearch.postapply

import kotlinx.serialization.Serializable

/** A page's request to show what follows an application: the job applied to and the page to go on with. */
@Serializable
data class PostApplyRequest(val jobKey: String, val url: String? = null)
