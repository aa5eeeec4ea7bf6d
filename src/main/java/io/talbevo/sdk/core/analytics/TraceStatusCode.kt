/*
 * Lists the reasons a Trace can carry in statusCode. Prefixes group them by flow step: general,
 * document scan, chip read, face, lookup and camera. Two constants are deprecated.
 */
package io.talbevo.sdk.core.analytics

enum class TraceStatusCode {
    USER_CANCEL,
    SESSION_EXPIRED,
    UNEXPECTED_ERROR,
    /**
     * Deprecated constants still compile, with a warning. ReplaceWith lets the IDE swap in the
     * named constant.
     */
    @Deprecated(
        "Session is not invalidated by a mrz document reading, since back-ui " +
                "is not implemented for this type of flow.",
        replaceWith = ReplaceWith("UNEXPECTED_ERROR"),
    )
    SESSION_INVALIDATED,

    SCAN_DOCUMENT_FRONT_BACK_MISMATCH,
    SCAN_DOCUMENT_NOT_RECOGNIZED,
    SCAN_DOCUMENT_EXPIRED,
    SCAN_DOCUMENT_AGE_VERIFICATION_FAILED,

    READ_DOCUMENT_DISCONNECTED,
    @Deprecated(
        "This event is never emitted",
        replaceWith = ReplaceWith("READ_CHIP_VALIDATION_FAILED"),
    )
    READ_DOCUMENT_INVALID_SIGNATURE,
    READ_AUTHENTICATION_FAILED,
    READ_NFC_UNAVAILABLE,
    READ_NFC_DOCUMENT_NOT_SUPPORTED,
    READ_DOCUMENT_VALIDATION_FAILED,
    READ_CHIP_VALIDATION_FAILED,

    FACE_LIVENESS_FAILED,
    FACE_NO_MATCH,
    FACE_TIMEOUT,
    FACE_RECOGNITION_TOO_MANY_ATTEMPTS,

    LOOKUP_ID_NOT_FOUND,
    LOOKUP_INVALID_INPUT,
    LOOKUP_OTP_TOO_MANY_ATTEMPTS,

    CAMERA_NOT_AVAILABLE,
    CAMERA_PERMISSION_NOT_GRANTED
}
