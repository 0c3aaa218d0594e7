/*
 * Resolves view model creation extras on demand: a caller's producer wins, otherwise the owner is
 * resolved and asked for its defaults.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

// Uses the given extras producer, falling back to the owner's default creation extras
class DefaultExtrasLambda(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerLazy: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        // A non-null producer returns early, so the owner lazy is never forced on this path.
        extrasProducer?.let { return it() }

        // The first access here forces the lazy owner.
        val owner = ownerLazy.value
        return if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            // Owners without a default factory yield no extras.
            CreationExtras.Empty
        }
    }
}
