package com.obmebex.android.jobsearch

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Build
import android.webkit.CookieSyncManager
import androidx.work.Configuration
import com.obmebex.android.jobsearch.launch.LaunchViewModel
import com.obmebex.android.jobsearch.proctor.ProctorGroups
import org.koin.android.ext.koin.androidContext
import com.obmebex.android.jobsearch.resumepreview.resumePreviewModule
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import com.obmebex.android.jobsearch.vip.vipModule
import com.obmebex.android.jobsearch.fcm.NotificationChannelId
import com.obmebex.android.jobsearch.sdc.sdcModule
import com.misanor.autocompleteclient.AutocompleteClient
import network.HttpClientProvider

class JobSearchApplication : Application(), Configuration.Provider {
    // WorkManager (the re-engagement push) starts on its first use with this configuration
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Set first, so appId and isDebuggable work for everything started below.
        instance = this
        // RpcLogMessage and the web view clients sync cookies through CookieSyncManager
        CookieSyncManager.createInstance(this)
        // a process runs one application; a test host may create several in turn
        if (GlobalContext.getOrNull() != null) stopKoin()
        startKoin {
            androidContext(this@JobSearchApplication)
            modules(appModule, webModule, coreModule, nativeScreensModule, vipModule, sdcModule, resumePreviewModule)
        }
        // the autocomplete server of the search form (the API server, which a debug setting may override)
        AutocompleteClient.setServer(HttpClientProvider.okHttpClient) { ServerConfig(this).getBaseUrl() + "/autocomplete/" }
        NotificationChannelId.createChannels(this)
    }

    /** Forces Proctor groups ("test1,other0"; "" resets them), for `/…/forceGroups` and the debug screen. */
    fun forceProctorGroups(groups: String) = ProctorGroups.force(groups)

    /** Asks the init service for the Proctor groups again once their update interval has passed. */
    fun updateProctorGroups() = ProctorGroups.update()

    companion object {
        // lateinit, so the companion getters that use it throw if read before onCreate has run.
        private lateinit var instance: JobSearchApplication

        val appModule = module {
            viewModel { LaunchViewModel() }
        }

        /** The device id, sent with events and logs. */
        @JvmStatic
        val appId: String get() = BackgroundInitializer.deviceId(instance)

        /** The web shell's start-up work off the main thread. */
        @JvmStatic
        fun backgroundInitializer(): BackgroundInitializer = BackgroundInitializer

        /** Sends the session token to the site's token service. */
        @JvmStatic
        fun tokenSync(): TokenSync = TokenSync

        @JvmStatic
        fun isRunningTests(): Boolean = Build.FINGERPRINT == "robolectric"

        @JvmStatic
        fun isDebuggable(): Boolean = instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

        @JvmStatic
        fun isDebugBuild(): Boolean = BuildConfig.BUILD_TYPE == "debug"

        @JvmStatic
        fun isBetaBuild(): Boolean = BuildConfig.BUILD_TYPE == "beta"

        @JvmStatic
        fun isInternalBuild(): Boolean = BuildConfig.BUILD_TYPE == "internal"

        @JvmStatic
        fun isTestBuild(): Boolean = BuildConfig.BUILD_TYPE == "test"
    }
}
