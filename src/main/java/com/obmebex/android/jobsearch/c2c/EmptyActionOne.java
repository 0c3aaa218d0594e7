package com.obmebex.android.jobsearch.c2c;

import ae.b0_2;

import ne.a_2;

import oe.t_2;

/**
 * Click handler for the first button; it has no side effects and returns the unit value.
 */
final class EmptyActionOne extends t_2 implements a_2 {
    public static final EmptyActionOne INSTANCE = new EmptyActionOne();

    EmptyActionOne() {
        super(0);
    }

    public final void noOp() {
    }

    @Override
    public Object o() {
        noOp();
        return b0_2.a;
    }
}
