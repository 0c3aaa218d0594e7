package settings

import android.content.Context
import com.wlappdebug.config.RemoteConfig
import org.koin.java.KoinJavaComponent

/** The app's settings the search form reads. */
object Settings {
    /**
     * Name of the remote config flag read below.
     */
    const val SUBMIT_ON_DONE_KEY = "sdc.submitOnDone.enabled"

    /** The keyboard's "done" submits the typed location of the search form (on unless turned off). */
    fun isSubmitOnDoneEnabled(): Boolean =
        KoinJavaComponent.get<RemoteConfig>(RemoteConfig::class.java).booleanValue(true, SUBMIT_ON_DONE_KEY)

    /** Developer settings (the fake GPS location), kept in their own preferences file. */
    class DebugSettings(context: Context) {
        // Kept in their own private file, apart from the app's other preferences.
        private val prefs = context.getSharedPreferences("debug_settings", Context.MODE_PRIVATE)

        // Null when the key was never set or has been removed.
        fun get(key: String): String? = prefs.getString(key, null)

        /** A null value removes the setting. */
        fun set(key: String, value: String?) {
            // The inner apply is Kotlin's scope function. The trailing apply() writes the editor
            // asynchronously, and get sees the new value at once.
            prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
        }
    }
}
