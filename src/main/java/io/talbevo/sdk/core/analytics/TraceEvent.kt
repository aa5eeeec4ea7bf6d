package io.talbevo.sdk.core.analytics

enum class TraceEvent {
    START,
    VIEW,
    COMPLETE,
    FINISH,
    SKIP,
    INIT
}
