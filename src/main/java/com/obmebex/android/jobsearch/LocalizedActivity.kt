package com.obmebex.android.jobsearch

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** Base of the older screens; [findViewCached] looks a view up (subclasses may cache it). */
open class LocalizedActivity : AppCompatActivity() {
    /**
     * Returns null when the content has no view with [id].
     */
    open fun findViewCached(id: Int): View? = findViewById(id)
}
