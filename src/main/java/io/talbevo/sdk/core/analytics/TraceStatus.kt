package io.talbevo.sdk.core.analytics

enum class TraceStatus {
    SUCCESS,
    FAILURE
}
