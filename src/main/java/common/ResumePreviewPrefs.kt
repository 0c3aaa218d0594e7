package common

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** When the resume preview was last opened (epoch ms; 0 if never), kept in the app's preferences. */
object ResumePreviewPrefs : KoinComponent {
    private const val KEY = "resumePreview.lastOpenedMillis"
    private val prefs get() = get<Context>().getSharedPreferences("com.obmebex.android.jobsearch.prefs", Context.MODE_PRIVATE)

    fun lastOpenedMillis(): Long = prefs.getLong(KEY, 0L)

    fun setLastOpenedMillis(millis: Long) = prefs.edit().putLong(KEY, millis).apply()
}
