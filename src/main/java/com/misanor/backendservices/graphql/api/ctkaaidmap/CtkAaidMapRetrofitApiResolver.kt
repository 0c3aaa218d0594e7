/*
 * Declares a Retrofit binding for a GraphQL endpoint: Retrofit turns post into a POST, sends the
 * four strings as request headers and the body as given.
 */
package com.misanor.backendservices.graphql.api.ctkaaidmap

import apiresolver.ApiResolver as RetrofitApiResolver
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface CtkAaidMapRetrofitApiResolver : RetrofitApiResolver {
    /**
     * The path is relative, so it resolves against the base URL of the Retrofit instance.
     */
    @POST("graphql")
    override fun post(
        @Header(value = "Indeed-API-Key") apiKey: String,
        @Header(value = "indeed-co") co: String,
        @Header(value = "indeed-locale") locale: String,
        @Header(value = "adFormat") adFormat: String,
        @Body body: RequestBody,
    ): Call<ResponseBody>
}
