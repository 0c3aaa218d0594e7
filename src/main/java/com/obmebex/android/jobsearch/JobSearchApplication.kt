package com.obmebex.android.jobsearch

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Build
import com.obmebex.android.jobsearch.launch.LaunchViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class JobSearchApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // a process runs one application; a test host may create several in turn
        if (GlobalContext.getOrNull() != null) stopKoin()
        startKoin {
            androidContext(this@JobSearchApplication)
            modules(appModule)
        }
    }

    companion object {
        private lateinit var instance: JobSearchApplication

        val appModule = module {
            viewModel { LaunchViewModel() }
        }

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
