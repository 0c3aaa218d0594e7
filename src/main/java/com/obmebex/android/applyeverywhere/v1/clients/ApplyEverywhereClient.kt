/*
 * Sets up one HTTP stack per instance: an OkHttp client whose interceptors get the shoe/sock
 * header map and the mobtk query map, a Moshi instance with reflective Kotlin adapters, and a
 * Retrofit builder aimed at env.baseUrl.
 */
package com.obmebex.android.applyeverywhere.v1.clients

import androidx.annotation.Keep

import com.obmebex.android.applyeverywhere.v2.clients.ApplyEverywhereResolver
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import config.Environment as Env
import interceptors.HeaderInterceptor
import interceptors.QueryParamsInterceptor as QueryInterceptor

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

@Keep
class ApplyEverywhereClient(
    env: Env,
    shoe: String,
    sock: String,
    mobtk: String?
) {
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(HeaderInterceptor(mapOf("SHOE" to shoe, "SOCK" to sock)))
        .addInterceptor(QueryInterceptor(mapOf("mobtk" to mobtk)))
        .build()

    private val moshi =
        Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

    /**
     * Despite its name, this holds the ApplyEverywhereResolver proxy built by Retrofit, not the
     * Retrofit instance itself.
     */
    val retrofit =
        Retrofit.Builder()
            .client(httpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .baseUrl(env.baseUrl)
            .build()
            .create(ApplyEverywhereResolver::class.java)
}
