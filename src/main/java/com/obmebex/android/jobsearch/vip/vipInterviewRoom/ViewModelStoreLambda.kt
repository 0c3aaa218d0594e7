/*
 * Supplies the store of a lazily resolved owner, so the owner is created only when a store is
 * first needed.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

// Wrapper for ViewModelStore
class ViewModelStoreLambda(
    private val ownerLazy: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {
    /**
     * Each call reads the lazy, which reuses the owner it first created.
     */
    override fun invoke(): ViewModelStore = ownerLazy.value.viewModelStore
}
