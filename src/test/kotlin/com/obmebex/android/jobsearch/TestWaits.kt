package com.obmebex.android.jobsearch

import android.os.Looper
import com.obmebex.standin.StandInServer
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until nothing is due. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper for the next 100 ms, a frame (Compose recomposes on frames) included. */
fun idleFrame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/**
 * Runs [check] until it passes, for work that ends on a background thread: up to 300 tries 50 ms apart (15 s),
 * each after [step] (by default [idle]; [idleFrame] also moves the clock, `{}` leaves the main looper alone).
 * The last try's failure is thrown.
 */
fun eventually(step: () -> Unit = ::idle, check: () -> Unit) {
    // 299 guarded tries plus one unguarded final try make 300; only the last failure reaches the
    // caller.
    repeat(299) {
        step()
        // Any other throwable, such as an Error other than AssertionError, ends the wait at once.
        try { check(); return } catch (e: AssertionError) { Thread.sleep(50) } catch (e: RuntimeException) { Thread.sleep(50) }
    }
    step()
    check()
}

/** Waits (see [eventually]) until the server has [count] requests under [prefix] that [match] accepts; they are returned. */
fun StandInServer.await(prefix: String, count: Int = 1, match: (StandInServer.Received) -> Boolean = { true }): List<StandInServer.Received> {
    var found = emptyList<StandInServer.Received>()
    eventually {
        found = requests(prefix).filter(match)
        // Thrown as AssertionError so eventually retries it; the message lists every received path
        // and query.
        if (found.size < count) throw AssertionError("no request to $prefix (${found.size} of $count): ${received.map { it.path + "?" + it.query }}")
    }
    return found
}
