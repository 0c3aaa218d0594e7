package com.obmebex.android.jobsearch.c2c;

import ae.b0_2;

import g0.i_2;

import ne.p_2;

import oe.t_2;

/**
 * Composable lambda that renders the incoming call content of the given activity inside the theme
 * wrapper.
 */
final class ActivityContent extends t_2 implements p_2 {
    final DebugIncomingCallActivity activity;

    ActivityContent(DebugIncomingCallActivity debugIncomingCallActivity) {
        super(2);
        this.activity = debugIncomingCallActivity;
    }

    @Override
    public Object Y(Object composer, Object changed) {
        content((i_2) composer, ((Number) changed).intValue());
        return b0_2.a;
    }

    public final void content(i_2 composer, int changed) {
        if ((changed & 11) != 2 || !composer.r()) {
            // Passes 0 as changed, so the content decides for itself whether to skip.
            this.activity.IncomingCallContent(composer, 0);
        } else {
            composer.x();
        }
    }
}
