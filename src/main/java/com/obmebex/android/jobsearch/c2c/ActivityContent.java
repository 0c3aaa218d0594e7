/*
 * Adapts the activity's incoming-call screen to Compose's two-argument lambda shape: invoke
 * unboxes the composer and changed flags, passes them to content, and returns Unit.
 */
package com.obmebex.android.jobsearch.c2c;

import kotlin.Unit;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;

final class ActivityContent extends Lambda implements Function2 {
    final DebugIncomingCallActivity activity;

    ActivityContent(DebugIncomingCallActivity debugIncomingCallActivity) {
        super(2);
        this.activity = debugIncomingCallActivity;
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        content((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void content(Composer composer, int changed) {
        // Emits IncomingCallContent unless (changed & 11) equals 2 and the composer can skip; for
        // example, changed 2 on a skipping composer skips the group, while changed 0 always emits.
        if ((changed & 11) != 2 || !composer.getSkipping()) {
            this.activity.IncomingCallContent(composer, 0);
        } else {
            composer.skipToGroupEnd();
        }
    }
}
