package com.obmebex.android.jobsearch.sdc

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import location.LocationSource
import location.LocationState
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import settings.Settings.DebugSettings

/**
 * The sensor of location detection using a device's local sensor (GPS, Wi-Fi, etc).
 */
class LocationSensor : KoinComponent {
    private val mutableState = MutableLiveData<LocationState>(LocationState.Initial)
    val state: LiveData<LocationState> = mutableState

    /**
     * Resolved lazily, but the client below reads it during construction, so Koin must already
     * provide a Context when a LocationSensor is created.
     */
    private val context: Context by inject()

    private val debugSettings: DebugSettings by inject()

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * Read the fake location configuration.
     * @return the fake configuration if set; otherwise null.
     */
    private fun readFakeResult(): FakeResult? {
        // An unset or unrecognised value maps to null, which makes detect() use the real fused
        // provider.
        return when (debugSettings.get("gps.location")) {
            "fake_bandung" -> FakeResult.Coordinates(-6.912, 107.6097)
            "fake_kotlin" -> FakeResult.Coordinates(60.0125, 29.733611)
            "fake_san_mateo" -> FakeResult.Coordinates(37.562990, -122.325530)
            "fake_nowhere" -> FakeResult.Coordinates(1.0, 1.0)
            "fake_fail" -> FakeResult.Failure
            "fake_timed_out" -> FakeResult.TimedOut
            "fake_alternating" -> FakeResult.Alternating
            else -> null
        }
    }

    /**
     * Virtually detect a location for 5 seconds.
     */
    private suspend fun startFakeDetection(result: FakeResult) {
        when (result) {
            // A timed-out fake ends in Idle rather than Failed, so observers see it as no result
            // instead of an error.
            FakeResult.TimedOut -> {
                delay(5000L)
                mutableState.value = LocationState.Idle
            }
            FakeResult.Failure -> {
                delay(5000L)
                mutableState.value = LocationState.Failed(Exception("fake fail result"))
            }
            is FakeResult.Coordinates -> {
                delay(5000L)
                mutableState.value = LocationState.Located(result.lat, result.lng, LocationSource.Faked)
            }
            FakeResult.Alternating -> {
                // Count starts at 0, so the first call succeeds, the second fails, and so on. It
                // lives on the shared object, so it is shared by every sensor. This branch has no
                // delay.
                val success = (FakeResult.Alternating.count++ % 2 == 0)
                if (success) {
                    mutableState.value = LocationState.Located(37.0, -120.0, LocationSource.Faked)
                } else {
                    mutableState.value = LocationState.Failed(Exception("fake fail result"))
                }
            }
        }
    }

    /**
     * Detect a user's current location.
     *
     * Note this method won't throw an exception for any failures. Instead, it updates to
     * [Failed][LocationState.Failed] state. Cancellation resets the state to idle.
     */
    @SuppressLint("MissingPermission")
    private suspend fun startRealDetection() {
        // The token lets getCurrentLocation be cancelled when the calling coroutine is cancelled.
        val cts = CancellationTokenSource()
        try {
            // Prefer the current location; if it is null, fall back to the last known location.
            // If both are null, the location is considered unavailable.
            val current = fusedLocationClient.getCurrentLocation(
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
                cts.token
            ).await()

            if (current != null) {
                Logger.debug("LocationSensor", "getCurrentLocation returned $current")
                mutableState.value = LocationState.Located(
                    current.latitude,
                    current.longitude,
                    LocationSource.FusedCurrent
                )
            } else {
                Logger.debug("LocationSensor", "getCurrentLocation returned null, getting last location")
                // Queried only when no current fix came back; a null here means neither source has
                // a location.
                val last = fusedLocationClient.lastLocation.await()
                if (last != null) {
                    mutableState.value = LocationState.Located(
                        last.latitude,
                        last.longitude,
                        LocationSource.FusedLast
                    )
                } else {
                    mutableState.value = LocationState.Failed(LocationUnavailableException())
                }
            }
        } catch (e: CancellationException) {
            // This is caught before the generic Exception handler, so cancellation ends in Idle
            // rather than Failed.
            Logger.debug("LocationSensor", "Location detection job is cancelled")
            // Cancels the pending getCurrentLocation request so it does not keep running after the
            // job is gone.
            cts.cancel()
            mutableState.value = LocationState.Idle
            throw e
        } catch (e: Exception) {
            // Any other failure from either lookup is stored as Failed instead of being thrown.
            Logger.error("LocationSensor", "Exception when getting the last location: $e", throwable = e)
            mutableState.value = LocationState.Failed(e)
        }
    }

    /**
     * Detect a user's current location.
     *
     * Note this method won't throw an exception for any failures. Instead, it updates to
     * [Failed][LocationState.Failed] state. Just [CancellationException] is exceptionally thrown.
     */
    suspend fun detect() {
        // Set before either path starts, so observers see Loading even for fake results.
        // LiveData.setValue must be called on the main thread.
        mutableState.value = LocationState.Loading
        readFakeResult().let {
            if (it == null) {
                startRealDetection()
            } else {
                startFakeDetection(it)
            }
        }
    }

    /**
     * Reset a sensor state.
     */
    fun reset() {
        // Back to Initial rather than Idle, the same state as a freshly created sensor.
        mutableState.value = LocationState.Initial
    }

    class LocationUnavailableException :
        Exception("Location is not available, e.g. disabled in the settings.")

    /**
     * Model class for fake detection result.
     */
    sealed class FakeResult {
        class Coordinates(val lat: Double, val lng: Double) : FakeResult()
        object TimedOut : FakeResult()
        object Failure : FakeResult()
        object Alternating : FakeResult() {
            var count: Int = 0
        }
    }
}
