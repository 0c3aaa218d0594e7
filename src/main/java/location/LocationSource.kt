package location

/** Where a detected location came from: a fresh fused fix, the last known fused fix, or a debug fake. */
enum class LocationSource { FusedCurrent, FusedLast, Faked }
