/*
 * Declares the Retrofit binding for ApiResolver.post: Retrofit generates an implementation that
 * POSTs the request body to the graphql path under its base URL with four caller-supplied headers.
 */
package com.obmebex.android.graphql.api.onegraph

import apiresolver.ApiResolver
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface OnegraphRetrofitApiResolver : ApiResolver {

    @POST("graphql")
    override fun post(
        @Header("Indeed-API-Key") apiKey: String,
        @Header("indeed-co") co: String,
        @Header("indeed-locale") locale: String,
        @Header("adFormat") adFormat: String,
        @Body body: RequestBody,
    ): Call<ResponseBody>
}
