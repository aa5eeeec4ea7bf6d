package io.talbevo.sdk.core.domain.model

/**
 * How the face box is hidden on the audit trail image.
 */
enum class ObfuscationType {
    FILLED,
    BLURRED
}
