/*
 * Detects the device position with the fused location provider and reports which kind of fix
 * produced it, plus a check for location permission. detectLocation has no permission check of its
 * own, so hasLocationPermission is the check to run before calling it.
 */
package com.obmebex.android.jobsearch.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.tasks.await
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.CancellationException
import location.DetectedLocation as LocationResult
import location.LocationSource

// Detects the device location through the fused location provider, trying the current location first
// and falling back to the last known location.

class LocationSensor : KoinComponent {

    private val appContext: Context by inject()
    /**
     * Lazy, so the client is only built on first use, from the injected context.
     */
    private val fusedClient: FusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(appContext) }

    @SuppressLint("MissingPermission")
    suspend fun detectLocation(): LocationResult {
        // Lets a still-running current-location request be cancelled if the coroutine is
        // cancelled.
        val cancellationTokenSource = CancellationTokenSource()

        return try {
            // A null result here falls through the elvis to the last known location.
            fusedClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellationTokenSource.token).await()?.let {
                LocationResult(
                    latitude = it.latitude,
                    longitude = it.longitude,
                    source = LocationSource.FusedCurrent
                )
            } ?: fusedClient.lastLocation.await()?.let {
                // Reached only when there is no current fix; a null last location as well ends in
                // LocationUnavailableException.
                LocationResult(
                    latitude = it.latitude,
                    longitude = it.longitude,
                    source = LocationSource.FusedLast
                )
            } ?: throw LocationUnavailableException()
        } catch (e: CancellationException) {
            // If the coroutine is cancelled, cancel the task
            cancellationTokenSource.cancel()
            // Rethrown so the coroutine's cancellation still propagates to the caller.
            throw e
        }
    }

    fun hasLocationPermission(): Boolean {
        val fineLocationAccess = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarseLocationAccess = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either grant is enough; for example, coarse-only access still returns true.
        return fineLocationAccess || coarseLocationAccess
    }

    class LocationUnavailableException :
        Exception("Location is not available, e.g. disabled in the settings.")
}
