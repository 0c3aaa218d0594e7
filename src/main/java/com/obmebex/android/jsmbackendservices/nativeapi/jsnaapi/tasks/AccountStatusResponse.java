package com.obmebex.android.jsmbackendservices.nativeapi.jsnaapi.tasks;

import androidx.annotation.Keep;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

@Metadata(mv = {1, 1, 13}, d1 = "\0\u0018\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\u0002\b\u0006\b\u0007\u0018\u00002\u00020\u0001B\u0015\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u0012\u0006\u0010\u0004\u001a\u00020\u0005\u00a2\u0006\u0002\u0010\u0006R\u0011\u0010\u0004\u001a\u00020\u0005\u00a2\u0006\b\n\0\u001a\u0004\b\u0007\u0010\bR\u0011\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\b\n\0\u001a\u0004\b\t\u0010\n\u00a8\u0006\u000b", d2 = {"Lcom/obmebex/android/jsmbackendservices/nativeapi/jsnaapi/tasks/AccountStatusResponse;", "", "requestTk", "", "accountStatus", "Lcom/obmebex/android/jsmbackendservices/nativeapi/jsnaapi/tasks/AccountStatus;", "(Ljava/lang/String;Lcom/obmebex/android/jsmbackendservices/nativeapi/jsnaapi/tasks/AccountStatus;)V", "getAccountStatus", "()Lcom/obmebex/android/jsmbackendservices/nativeapi/jsnaapi/tasks/AccountStatus;", "getRequestTk", "()Ljava/lang/String;", "jsmbackendservices_release"})
@Keep
public final class AccountStatusResponse {
    private final String requestTk;
    private final AccountStatus accountStatus;

    public AccountStatusResponse(String requestTk, AccountStatus accountStatus) {
        Intrinsics.checkParameterIsNotNull(requestTk, "requestTk");
        Intrinsics.checkParameterIsNotNull(accountStatus, "accountStatus");
        this.requestTk = requestTk;
        this.accountStatus = accountStatus;
    }

    public final AccountStatus getAccountStatus() {
        return this.accountStatus;
    }

    public final String getRequestTk() {
        return this.requestTk;
    }
}
