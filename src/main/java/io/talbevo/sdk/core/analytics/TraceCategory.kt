package io.talbevo.sdk.core.analytics

enum class TraceCategory {
    ENROLLMENT,
    LOOKUP,
    ACCOUNT_RECOVERY,
    FACE_SESSION,
    SDK
}
