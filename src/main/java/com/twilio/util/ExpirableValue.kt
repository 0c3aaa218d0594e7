/*
 * Delegate factory whose value is cleared back to null once ttl elapses after a write, using a
 * Timer bound to the given scope.
 */
package com.twilio.util

import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope

internal fun <T : Any?> Delegates.expirableValue(
    scope: CoroutineScope,
    ttl: Duration
): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        var value: T? = null
        private val timer = Timer(scope)
        // Before the first set or after expiry, this yields null through an unchecked cast to T.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value as T

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            // Drops the stored value once ttl has passed since the last set
            timer.schedule(ttl) {
                this.value = null
            }
        }
    }
