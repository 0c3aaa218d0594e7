/*
 * Reads optional remote settings for the re-engagement push, each by its dotted key, from the
 * RemoteConfig that Koin provides; a missing or unusable value comes back as null.
 */
package config

import com.wlappdebug.config.RemoteConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** Values tuned remotely (kept in [RemoteConfig]); null when not set. */
object Dynamic : KoinComponent {
    /**
     * Resolves RemoteConfig from Koin on every call and turns an empty result into null.
     */
    private fun value(key: String): String? = get<RemoteConfig>().stringValue("", key).takeIf { it.isNotEmpty() }

    /**
     * Non-numeric text reads as null: "90" gives 90, but "1.5" or "soon" give null.
     */
    fun reEngagementPushDelaySeconds(): Long? = value("reEngagementPush.delaySeconds")?.toLongOrNull()
    fun reEngagementPushTitle(): String? = value("reEngagementPush.title")
    fun reEngagementPushBody(): String? = value("reEngagementPush.body")
    fun reEngagementPushUrl(): String? = value("reEngagementPush.url")
}
