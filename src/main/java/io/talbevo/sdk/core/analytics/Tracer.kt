package io.talbevo.sdk.core.analytics

/**
 * Installed through TalbevoSDK.init; a later init call that passes a tracer replaces it.
 */
interface Tracer {
    fun trace(trace: Trace)
}
