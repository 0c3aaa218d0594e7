/*
 * Retrofit endpoint that posts a ViewFormPayload; callers get the whole Response and can check
 * HTTP status before reading ViewFormResult.
 */
package com.obmebex.android.messaging.api.apply

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ApplyRetrofitApiResolver {

    @POST("api/viewFormUrl")
    suspend fun viewFormUrl(@Body payload: ViewFormPayload): Response<ViewFormResult>
}
