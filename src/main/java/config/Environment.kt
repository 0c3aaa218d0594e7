package config

/** The Apply Everywhere backend an [com.obmebex.android.applyeverywhere.v2.clients.ApplyEverywhereClient] talks to. */
data class Environment(val baseUrl: String)
