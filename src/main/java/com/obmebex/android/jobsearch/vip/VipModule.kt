package com.obmebex.android.jobsearch.vip

import com.obmebex.android.jobsearch.auth.AuthManager
import com.obmebex.android.jobsearch.auth.AuthSession
import org.koin.dsl.module

/** What the VIP screens get from Koin: the sign-in of the lobby page. */
val vipModule = module {
    // Both are singletons whose one constructor argument is resolved from this Koin graph.
    single { AuthManager(get()) }
    single { AuthSession(get()) }
}
