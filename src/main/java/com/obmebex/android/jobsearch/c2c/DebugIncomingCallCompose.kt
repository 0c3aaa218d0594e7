// Kotlin half of DebugIncomingCallActivity: the button contents (what the Compose
// compiler put in ComposableSingletons) and the Compose calls whose JVM names Java cannot spell
// (value-class and mangled names: Updater.set-impl, SkippableUpdater.box-impl, Text-fLXpl1I).
@file:JvmName("ComposeJavaCalls")

package com.obmebex.android.jobsearch.c2c

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater

/** The contents of the two buttons of DebugIncomingCallActivity. */
object IncomingCallButtons {
    /**
     * Each lambda is created once with the object, so every use passes the same instance.
     */
    val buttonOne: @Composable RowScope.() -> Unit = { Text("Button 1") }
    val buttonTwo: @Composable RowScope.() -> Unit = { Text("Button 2") }
}

/** `Updater(composer).set(value, block)`. */
fun <T, V> set(composer: Composer, value: V, block: T.(V) -> Unit) = Updater<T>(composer).set(value, block)

/** `SkippableUpdater(composer)`, boxed as the layout's materializer takes it. */
fun skippableUpdater(composer: Composer): Any = SkippableUpdater<Any>(composer)

/** Material `Text(text)`, every other argument at its default. */
@Composable
fun text(text: String) = Text(text)
