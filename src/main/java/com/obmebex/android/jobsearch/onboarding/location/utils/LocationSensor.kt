/*
 * Gets the device position through the Play services fused location client, which is created
 * lazily from the Koin-provided Context on first use. detectLocation asks for a fresh
 * balanced-power fix, falls back to the cached last location, and tags the result with the source
 * that supplied it. If neither yields a location, it throws LocationUnavailableException.
 */
package com.obmebex.android.jobsearch.onboarding.location.utils

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import location.DetectedLocation
import location.LocationSource
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LocationSensor : KoinComponent {
    class LocationUnavailableException :
        Exception("Location is not available, e.g. disabled in the settings.")

    private val contextLazy = inject<Context>()
    private val context get() = contextLazy.value

    private val fusedClientLazy = lazy { LocationServices.getFusedLocationProviderClient(context) }
    private val fusedClient get() = fusedClientLazy.value

    // Tries a current fix first and falls back to the last known location.
    @SuppressLint("MissingPermission")
    suspend fun detectLocation(): DetectedLocation {
        // The token lets coroutine cancellation also cancel the pending current-location request.
        val cts = CancellationTokenSource()
        try {
            fusedClient
                    .getCurrentLocation(
                            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                            cts.token,
                    )
                    .await()
                    ?.let { return DetectedLocation(it.latitude, it.longitude, LocationSource.FusedCurrent) }

            // This is reached only when the current fix is null, and a null last location means no
            // position can be reported.
            return fusedClient
                    .lastLocation
                    .await()
                    ?.let { DetectedLocation(it.latitude, it.longitude, LocationSource.FusedLast) }
                    ?: throw LocationUnavailableException()
        } catch (ex: CancellationException) {
            // Cancelling the token stops the pending Play services request before the cancellation
            // is rethrown to the caller.
            cts.cancel()
            throw ex
        }
    }

}
