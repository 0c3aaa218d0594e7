/*
 * Picks a dispatcher bound to the calling thread: a Handler on its Looper when it has one,
 * otherwise Dispatchers.Unconfined.
 */
package com.twilio.util

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher

public actual fun currentThreadDispatcher(): CoroutineDispatcher =
    when (val looper = Looper.myLooper()) {
        null -> Dispatchers.Unconfined
        else -> Handler(looper).asCoroutineDispatcher()
    }
