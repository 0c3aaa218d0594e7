/*
 * Builds a Retrofit implementation of ApplyEverywhereResolver on a Moshi JSON setup. The shoe and
 * sock values go to a CookieInterceptor, and the three nullable ids mobtk, mobvjtk and country go
 * to a QueryParamsInterceptor. Both interceptors are added to each client the class creates,
 * whether it starts fresh or from a supplied OkHttpClient.
 */
package com.obmebex.android.applyeverywhere.v2.clients

import androidx.annotation.Keep
import com.squareup.moshi.Moshi
import config.Environment
import interceptors.CookieInterceptor
import interceptors.QueryParamsInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

@Keep
class ApplyEverywhereClient(
    env: Environment,
    shoe: String,
    sock: String,
    mobtk: String?,
    mobvjtk: String?,
    country: String?,
    okHttpClient: OkHttpClient? = null,
) {

    /**
     * newBuilder copies the supplied client's settings and leaves that client unchanged, so the
     * interceptors reach only this copy.
     */
    private val httpClient =
        (okHttpClient?.newBuilder() ?: OkHttpClient.Builder())
            .addInterceptor(CookieInterceptor(mapOf("SHOE" to shoe, "SOCK" to sock)))
            .addInterceptor(QueryParamsInterceptor(mapOf("mobtk" to mobtk, "mobvjtk" to mobvjtk, "co" to country)))
            .build()

    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    /**
     * The scalars converter is registered before Moshi, so String responses such as
     * fetchJavascript are read as plain text and not parsed as JSON.
     */
    val retrofit: ApplyEverywhereResolver = Retrofit.Builder()
        .client(httpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .baseUrl(env.baseUrl)
        .build()
        .create(ApplyEverywhereResolver::class.java)
}
