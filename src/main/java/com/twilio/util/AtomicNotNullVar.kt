/*
 * Property delegate that stores a non-null value in an atomic reference; reading it before the
 * first write throws IllegalStateException via error().
 */
package com.twilio.util

import kotlinx.atomicfu.atomic
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class AtomicNotNullVar<T : Any> : ReadWriteProperty<Any?, T> {
    private val value = atomic<T?>(null)
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        value.value ?: error("Property ${property.name} should be initialized before get.")

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value.value = value
    }
}
