/*
 * A shared singleton zero-argument lambda whose invoke runs an empty noOp and returns Unit; it is
 * the second button's click handler, so clicking does nothing.
 */
package com.obmebex.android.jobsearch.c2c;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class EmptyActionTwo extends Lambda implements Function0 {
    public static final EmptyActionTwo INSTANCE = new EmptyActionTwo();

    EmptyActionTwo() {
        super(0);
    }

    public final void noOp() {
    }

    @Override
    public Object invoke() {
        noOp();
        return Unit.INSTANCE;
    }
}
