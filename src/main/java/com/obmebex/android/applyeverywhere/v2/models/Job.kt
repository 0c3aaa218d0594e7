package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

/** The job applied to, by its job key. */
@Keep
data class Job(
    val jk: String
)
