package io.talbevo.sdk.core.analytics

enum class TracePage {
    SCAN,
    LOOKUP,
    LOOKUP_OTP,
    READ,
    FACE,
    BACKGROUND_CHECK
}
