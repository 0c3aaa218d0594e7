package eg

/** A LiveData value meant to be acted on once (a request, not a state). */
class Event<out T>(private val content: T) {
    private var consumed = false

    /** The content the first time it is asked for, null after. */
    @Synchronized
    fun consume(): T? = if (consumed) null else content.also { consumed = true }
}
