/*
 * Read-only Map over an atomically swapped immutable snapshot. Every mutation copies the current
 * map, edits the copy and installs it with compareAndSet, retrying if another thread swapped in a
 * new snapshot first. Readers take no lock, and each read sees one whole snapshot; entries, keys
 * and values reflect the snapshot current when they are read, not later changes.
 */
package com.twilio.util

import kotlinx.atomicfu.atomic

internal class CopyOnWriteMap<K : Any, V : Any>(initWith: Map<out K, V> = emptyMap()) : Map<K, V> {
    /**
     * toMap copies initWith, so later changes to the caller's map don't show up here.
     */
    val map = atomic(initWith.toMap())

    override fun get(key: K) = map.value[key]

    override fun containsKey(key: K): Boolean = map.value.containsKey(key)

    override fun containsValue(value: V): Boolean = map.value.containsValue(value)

    override val entries: Set<Map.Entry<K, V>>
        get() = map.value.entries

    override val keys: Set<K>
        get() = map.value.keys

    override val size: Int
        get() = map.value.size

    override val values: Collection<V>
        get() = map.value.values

    override fun isEmpty(): Boolean = map.value.isEmpty()

    operator fun set(key: K, value: V): V? = put(key, value)
    fun put(key: K, value: V): V? {
        var previous: V? = null
        while (true) {
            map.value.also { current ->
                val copy = current.toMutableMap()
                previous = copy.put(key, value)
                // If the CAS fails, current is stale; the loop rereads the map and redoes the put
                // on a fresh copy.
                if (map.compareAndSet(current, copy)) return previous
            }
        }
    }

    /**
     * Replaces the content with an empty map, returns the previous content
     */
    fun clear(): Map<K, V> = map.getAndSet(emptyMap())

    /**
     * Put [key] to [getValue] if [key] isn't present,returns associated value or null if [key] is already present
     */
    fun putIfAbsent(key: K, getValue: () -> V): V? {
        var previous: V? = null
        while (true) {
            map.value.also { current ->
                if (current.containsKey(key)) return null
                // Reusing previous on retries means getValue runs at most once per call, even if
                // the CAS loses a race.
                val value = previous ?: getValue()
                previous = value
                val copy = current.toMutableMap().also { copy -> copy[key] = value }
                if (map.compareAndSet(current, copy)) return previous
            }
        }
    }

    fun remove(key: K): V? {
        var previous: V? = null
        while (true) {
            map.value.also { current ->
                if (!current.contains(key)) return null
                val copy = current.toMutableMap()
                previous = copy.remove(key)
                if (map.compareAndSet(current, copy)) return previous
            }
        }
    }
}
