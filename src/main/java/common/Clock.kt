package common

/** The wall clock the app's time rules read (milliseconds since the epoch). */
object Clock {
    /**
     * Wall-clock time, which jumps when the device clock is changed.
     */
    fun now(): Long = System.currentTimeMillis()
}
