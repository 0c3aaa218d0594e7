package com.obmebex.android.jobsearch.webview

/** Names of the site's cookies the app reads. */
enum class CookieNames(val cookieName: String) {
    /** The site's visitor tracking key, sent with impressions. */
    Ctk("CTK"),
    /** The signed-in session token. */
    Session("SESSION"),
    /** The signed-in account's id. */
    AccountId("ACCOUNT_ID"),
    /** The session token's expiry, in milliseconds since the epoch. */
    SessionExpiry("SESSION_EXPIRY")
}
