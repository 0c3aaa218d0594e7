package com.obmebex.android.jobsearch.debug;

import android.content.ComponentCallbacks;

import com.obmebex.android.jsmappservices.fcm.IndeedFCMManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/* Resolves the IndeedFCMManager through Koin when the lazy delegate is first read. */
public final class FcmManagerInjector extends Lambda implements Function0 {
    final ComponentCallbacks callbacks;
    final Function0 parameters;
    final org.koin.core.qualifier.Qualifier qualifier;
    final String name;


    public FcmManagerInjector(ComponentCallbacks callbacks, String name, org.koin.core.qualifier.Qualifier qualifier, Function0 parameters) {
        super(0);
        this.callbacks = callbacks;
        this.name = name;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        return org.koin.android.ext.android.ComponentCallbackExtKt.getKoin(callbacks).get(Reflection.getOrCreateKotlinClass(IndeedFCMManager.class), qualifier, parameters);
    }
}
