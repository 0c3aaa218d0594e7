/*
 * Declares the suspend calls that ApplyEverywhereClient's Retrofit instance implements: creating
 * an application for a job, posting events for an application id, and downloading a script. Each
 * returns a Response, so HTTP error statuses come back to the caller for inspection rather than
 * being thrown.
 */
package com.obmebex.android.applyeverywhere.v2.clients

import com.obmebex.android.applyeverywhere.v2.models.Application
import com.obmebex.android.applyeverywhere.v2.models.ApplicationEvent
import com.obmebex.android.applyeverywhere.v2.models.ApplicationRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import java.util.UUID

interface ApplyEverywhereResolver {

    /**
     * device=android is fixed in the path, and jk and prforceGroups are appended as further query
     * parameters.
     */
    @POST("jobseeker/apply/growth/v2/applications?device=android")
    suspend fun createApplication(
        @Query("jk") jk: String,
        @Query("prforceGroups") prForceGroups: String,
        @Body applicationRequest: ApplicationRequest,
    ): Response<Application>

    @POST("jobseeker/apply/growth/v2/applications/{applicationId}/events")
    suspend fun sendEvent(
        @Path("applicationId") applicationId: UUID,
        @Body events: ApplicationEvent,
    ): Response<Unit>

    /**
     * An absolute url replaces the client's base URL, while a relative one is resolved against it.
     */
    @GET
    suspend fun fetchJavascript(
        @Url url: String,
        @Query("prforceGroups") prForceGroups: String,
    ): Response<String>

}
