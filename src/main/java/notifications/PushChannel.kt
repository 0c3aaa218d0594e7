/*
 * Lists the app's notification channels and finds a channel by its id.
 */
package notifications

import androidx.annotation.StringRes
import com.obmebex.android.jobsearch.R

/** The app's notification channels. */
enum class PushChannel(val channelId: String, @StringRes val channelName: Int) {
    /**
     * channelName is a string resource id, which the caller resolves to the name shown to the
     * user.
     */
    ReEngagement("re_engagement", R.string.re_engagement_channel_name);

    companion object {
        /**
         * A null or unknown id returns null; for example, "re_engagement" gives ReEngagement.
         */
        fun of(channelId: String?): PushChannel? = values().firstOrNull { it.channelId == channelId }
    }
}
