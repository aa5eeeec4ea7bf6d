package io.talbevo.sdk.core

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** A turn of the main looper's clock, for screens whose steps wait on it (delays, timers, the face hold animation). */
val CLOCK_TURN: Duration = Duration.ofMillis(100)

/** Runs the main looper, its clock [step] on a turn, until [get] gives a value: the SDK's camera and network work end on other threads. */
fun <T> waitFor(step: Duration = Duration.ZERO, get: () -> T?): T {
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        get()?.let { return it }
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

/** [waitFor] until [done] holds. */
fun waitUntil(step: Duration = Duration.ZERO, done: () -> Boolean) = waitFor(step) { Unit.takeIf { done() } }
