package location

/** The state of a location detection, as a sensor reports it. */
sealed class LocationState {
    /** Nothing asked yet (or reset). */
    object Initial : LocationState()
    /** Detection ended without a result (cancelled or timed out). */
    object Idle : LocationState()
    /**
     * Detection in progress.
     */
    object Loading : LocationState()
    /**
     * Same fields as DetectedLocation.
     */
    data class Located(val latitude: Double, val longitude: Double, val source: LocationSource) : LocationState()
    data class Failed(val error: Throwable) : LocationState()
}
