package common

/** When the resume preview was last opened (epoch ms; 0 if never), kept in the app's preferences. */
object ResumePreviewPrefs {
    private const val KEY = "resumePreview.lastOpenedMillis"
    /**
     * Same file as Prefs, so this key must stay distinct from Prefs' keys.
     */
    private val prefs get() = Prefs.prefs

    fun lastOpenedMillis(): Long = prefs.getLong(KEY, 0L)

    fun setLastOpenedMillis(millis: Long) = prefs.edit().putLong(KEY, millis).apply()
}
