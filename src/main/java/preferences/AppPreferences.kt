package preferences

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** The app's own stored values that outlive the process. */
object AppPreferences : KoinComponent {
    /**
     * A getter, so the file is looked up on every access, and the Context must be registered with
     * Koin before first use.
     */
    private val prefs: SharedPreferences
        get() = get<Context>().getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    /** The Twilio Voice access token last fetched on the debug screen ("" when none). */
    var twilioAccessToken: String
        get() = prefs.getString("twilio_access_token", null) ?: ""
        set(value) = prefs.edit().putString("twilio_access_token", value).apply()
}
