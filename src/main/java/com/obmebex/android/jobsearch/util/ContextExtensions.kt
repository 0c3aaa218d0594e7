package com.obmebex.android.jobsearch.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The activity behind this context (through its wrappers), or null when there is none. */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
