package location

/** A device location found by a location sensor. */
data class DetectedLocation(val latitude: Double, val longitude: Double, val source: LocationSource)
