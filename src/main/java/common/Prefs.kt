/*
 * Reads and writes three re-engagement push strings in one private SharedPreferences file, getting
 * the Context from Koin on every access.
 */
package common

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** The app's kept values (the texts captured for the next re-engagement push); unset reads as "". */
object Prefs : KoinComponent {
    /**
     * This is a getter, so each use fetches the Context from Koin again, and it is internal so
     * that ResumePreviewPrefs shares the same file.
     */
    internal val prefs get() = get<Context>().getSharedPreferences("com.obmebex.android.jobsearch.prefs", Context.MODE_PRIVATE)

    private fun read(key: String): String = prefs.getString(key, null) ?: ""
    /**
     * apply writes to disk asynchronously, but the new value can be read back at once.
     */
    private fun write(key: String, value: String) = prefs.edit().putString(key, value).apply()

    var reEngagementPushTitleText: String
        get() = read("reEngagementPushTitleText")
        set(value) = write("reEngagementPushTitleText", value)

    var reEngagementPushBodyText: String
        get() = read("reEngagementPushBodyText")
        set(value) = write("reEngagementPushBodyText", value)

    var reEngagementPushUrl: String
        get() = read("reEngagementPushUrl")
        set(value) = write("reEngagementPushUrl", value)
}
