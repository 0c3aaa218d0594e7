/*
 * Declares a Retrofit call that POSTs a caller-built body and returns the unparsed response.
 */
package com.obmebex.android.jobsearch.backend.graphql

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface GraphQlRetrofitApiResolver {
    /**
     * The relative path resolves against the Retrofit base URL; co goes in the query string.
     */
    @POST("graphql")
    fun post(
        @Query("co") co: String,
        @Body body: RequestBody
    ): Call<ResponseBody>
}
