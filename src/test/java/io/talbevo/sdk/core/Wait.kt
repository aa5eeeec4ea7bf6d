package io.talbevo.sdk.core

import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until [get] gives a value: the SDK's network calls end on other threads. */
fun <T> waitFor(get: () -> T?): T {
    repeat(400) {
        get()?.let { return it }
        ShadowLooper.idleMainLooper()
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}
