package com.obmebex.android.jobsearch

import android.content.Context
import android.net.Uri
import network.HttpClientProvider
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * The servers the app talks to: the site (its home-page domain, from [HomepagePrefs]) and the API
 * server, which is the site unless the debug environment setting API_SERVER names another base URL.
 */
class ServerConfig(context: Context) {
    private val homepagePrefs = HomepagePrefs(context)
    /**
     * Shares the app's preferences file, so [API_SERVER_OVERRIDE] must not clash with keys that
     * other stores use in it.
     */
    private val prefs = context.applicationContext.getSharedPreferences(AppUtils.PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getHomepageDomain(): String = homepagePrefs.getHomepageDomain()

    /** The API server's base URL (scheme://host[:port], no trailing "/"). */
    fun getBaseUrl(): String = getApiServerOverride() ?: homepagePrefs.getBaseUrl()

    /** The debug environment setting API_SERVER (a base URL), or null when not set. */
    fun getApiServerOverride(): String? = prefs.getString(API_SERVER_OVERRIDE, null)

    /** [url], one of the app's own server URLs, sent to the API_SERVER setting when it is set: scheme and host replaced, path kept. */
    fun routedUrl(url: String): String = getApiServerOverride()?.let { Uri.parse(it) }?.let { o ->
        Uri.parse(url).buildUpon().scheme(o.scheme).encodedAuthority(o.encodedAuthority).build().toString()
    } ?: url

    /** A Retrofit client of the API server (its base URL, then [path]) over the app's shared OkHttp client. */
    fun retrofit(path: String = "", converter: Converter.Factory? = null): Retrofit = Retrofit.Builder()
        .baseUrl("${getBaseUrl()}/$path")
        .client(HttpClientProvider.okHttpClient)
        .apply { if (converter != null) addConverterFactory(converter) }
        .build()

    fun setApiServerOverride(baseUrl: String?) {
        prefs.edit().putString(API_SERVER_OVERRIDE, baseUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }).apply()
    }

    private companion object {
        /**
         * This is the key in the preferences file; renaming it loses a setting already stored.
         */
        const val API_SERVER_OVERRIDE = "apiServerOverride"
    }
}
