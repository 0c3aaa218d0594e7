/*
 * Declares a Retrofit call that POSTs a push registration payload as the JSON body to the
 * device-association path and yields a device association result.
 */
package com.obmebex.android.jobsearch.backend.api.jsna;

import com.obmebex.android.jobsearch.backend.tasks.DeviceAssociationResult;
import com.obmebex.android.jobsearch.backend.tasks.PushRegistrationPayload;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface JsnaRetrofitApiResolver {
    @POST("/api/device-association/v1")
    Call<DeviceAssociationResult> postDeviceId(@Body PushRegistrationPayload pushRegistrationPayload);
}
