package com.obmebex.android.jobsearch.debug;

import android.content.ComponentCallbacks;

import com.obmebex.android.jsmappservices.fcm.IndeedFCMManager;

import kotlin.Metadata;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/* Resolves the IndeedFCMManager through Koin when the lazy delegate is first read. */
@Metadata(mv = {1, 1, 13}, d1 = "\0\u0014\n\u0002\b\u0002\n\u0002\b\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\b\u0003\u0010\0\u001a\u0002H\u0001\"\n\b\0\u0010\u0001\u0018\u0001*\u00020\u0002H\n\u00a2\u0006\u0004\b\u0003\u0010\u0004\u00a8\u0006\u0005", d2 = {"<anonymous>", "T", "", "invoke", "()Ljava/lang/Object;", "org/koin/android/ext/android/ComponentCallbacksExtKt$inject$1"})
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
