package com.obmebex.android.applyeverywhere.v2.clients

import com.obmebex.android.applyeverywhere.v2.models.Application
import com.obmebex.android.applyeverywhere.v2.models.ApplicationEvent
import com.obmebex.android.applyeverywhere.v2.models.ApplicationRequest
import no.a_2
import no.f_2
import no.o_2
import no.t_2
import no.y_2
import retrofit2.Response
import retrofit2.http.Path
import java.util.UUID

interface ApplyEverywhereResolver {

    /**
     * The device query is fixed in the path; jk and prforceGroups are appended to it as further
     * query parameters.
     */
    @o_2("jobseeker/apply/growth/v2/applications?device=android")
    suspend fun createApplication(
        @t_2("jk") jk: String,
        @t_2("prforceGroups") prForceGroups: String,
        @a_2 applicationRequest: ApplicationRequest,
    ): Response<Application>

    /**
     * The applicationId is written into the path as the UUID's string form.
     */
    @o_2("jobseeker/apply/growth/v2/applications/{applicationId}/events")
    suspend fun sendEvent(
        @Path("applicationId") applicationId: UUID,
        @a_2 events: ApplicationEvent,
    ): Response<Unit>

    /**
     * The full URL is passed per call and replaces the base URL, so scripts can be fetched from
     * another host.
     */
    @f_2
    suspend fun fetchJavascript(
        @y_2 url: String,
        @t_2("prforceGroups") prForceGroups: String,
    ): Response<String>

}
