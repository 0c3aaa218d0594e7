package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.lifecycle.ViewModelStoreOwner

// Supplies the ViewModelStoreOwner produced by the given producer
class OwnerProducerWrapper(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    /**
     * The producer runs again on every call, so callers see whatever owner it returns at that
     * moment.
     */
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
