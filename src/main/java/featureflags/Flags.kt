package featureflags

import com.wlappdebug.config.RemoteConfig

/** The app's feature flags. */
object Flags {
    /** Boolean flags by key, read from [RemoteConfig] (a key never set reads as the default). */
    class FlagRepository(private val config: RemoteConfig) {
        /**
         * Strict: only "true" or "false" override the default.
         */
        fun getBoolean(default: Boolean, key: String): Boolean = config.booleanValue(default, key)
    }
}
