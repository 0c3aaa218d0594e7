package com.obmebex.android.jobsearch.backend.api.jsna;

import com.obmebex.android.jobsearch.backend.tasks.DeviceAssociationResult;
import com.obmebex.android.jobsearch.backend.tasks.PushRegistrationPayload;

import tj.a_2;

import wj.o_2;

/**
 * Endpoint that posts a push registration payload and yields a device association result; the path
 * is fixed on the service root.
 */
public interface JsnaRetrofitApiResolver {
    @o_2("/api/device-association/v1")
    a_2<DeviceAssociationResult> postDeviceId(@wj.a_2 PushRegistrationPayload pushRegistrationPayload);
}
