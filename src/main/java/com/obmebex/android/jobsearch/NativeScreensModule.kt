package com.obmebex.android.jobsearch

import com.obmebex.android.jobsearch.home.HomeViewModel
import com.obmebex.android.jobsearch.onboarding.location.network.AutoCompleteApiService
import com.obmebex.android.jobsearch.onboarding.location.utils.LocationSensor
import com.obmebex.android.jsmappservices.passport.PassportViewModel
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import eventstore.NavMenuStore
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.converter.moshi.MoshiConverterFactory
import services.AppService

/** Koin bindings of the native screens (home, passport, bottom nav, nav menu, onboarding). */
val nativeScreensModule = module {
    viewModel { HomeViewModel(androidApplication()) }
    viewModel { PassportViewModel() }
    single { AppService() }
    // Both constructor arguments are resolved from Koin and must be bound in a loaded module.
    single { NavMenuStore(get(), get()) }
    single { LocationSensor() }
    // a factory, so a changed API server setting applies to the next screen
    factory<AutoCompleteApiService> {
        // The base URL becomes "<API server>/autocomplete/". Its trailing "/" lets Retrofit
        // resolve the service's relative paths under it.
        ServerConfig(androidContext()).retrofit("autocomplete/", MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .create(AutoCompleteApiService::class.java)
    }
}
