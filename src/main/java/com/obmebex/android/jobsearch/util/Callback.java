package com.obmebex.android.jobsearch.util;

/** A one-method callback taking one value. */
public interface Callback<T> {
    /**
     * May throw any exception; the caller decides what to do with it.
     */
    void call(T value) throws Exception;
}
