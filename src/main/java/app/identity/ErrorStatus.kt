/*
 * Pairs each failure outcome that can be reported with a string resource holding its message, so
 * callers pass an enum value and resolve the text through errorMessageRes. The entries cover
 * cancellation, session and permission problems, server and payload errors, too many failed face
 * attempts, and document reading or chip validation failures. READING_INVALID_DOCUMENT is the
 * status QatIdPostDataFailure finishes with.
 */
package app.identity

/**
 * Error status options
 *
 * @property errorMessageRes the error message resource id
 */
enum class ErrorStatus(val errorMessageRes: Int) {
    USER_CANCELLED(R.string.uq_error_status_user_cancelled),

    INVALID_SESSION(R.string.uq_error_status_session_expired_or_not_found),

    FORBIDDEN(R.string.uq_error_status_forbidden),

    INTERNAL_ERROR(R.string.uq_error_status_internal_error),

    PAYLOAD_ERROR(R.string.uq_error_status_payload_too_large),

    UNEXPECTED_ERROR(R.string.uq_error_status_unexpected_error),

    FACE_RECOGNITION_FAILED(R.string.uq_error_status_face_max_failed_attempt_reached),

    READING_NOT_SUPPORTED(R.string.uq_error_status_reading_not_supported),

    CHIP_VALIDATION_FAILED(R.string.uq_error_status_reading_chip_validation),

    READING_INVALID_DOCUMENT(R.string.uq_error_status_reading_invalid_document),

    SESSION_INVALIDATED_OTP_TOO_MANY_ATTEMPTS(R.string.uq_error_status_session_invalidated_otp_expired),

    SESSION_INVALIDATED_CAMERA_NOT_AVAILABLE(R.string.uq_error_status_session_invalidated_camera_not_available),

    SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED(R.string.uq_error_status_session_invalidated_camera_not_permission_not_granted),
}
