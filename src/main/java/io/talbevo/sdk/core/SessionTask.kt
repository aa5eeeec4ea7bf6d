package io.talbevo.sdk.core

/**
 * The session step a SessionStatus comes from.
 */
enum class SessionTask {
    SCAN,
    LOOKUP,
    READING,
    FACE,
    BACKGROUND_CHECK
}
