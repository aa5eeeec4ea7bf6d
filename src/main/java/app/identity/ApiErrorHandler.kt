/*
 * Turns API failures into user feedback and a screen outcome. The companion's toErrorStringRes
 * picks a string resource, first by the server error message and then by HTTP code, and
 * handleError uses it for most 400 responses. handleError either shows a toast and returns null,
 * or picks an ErrorStatus, finishes the given activity with it and returns it. A companion counter
 * shared by every instance tracks 500 responses, so the outcome of one call can depend on earlier
 * ones.
 */
package app.identity

import android.content.Context
import io.talbevo.sdk.core.exceptions.ApiException
import java.net.HttpURLConnection

class ApiErrorHandler(val context: Context) {

    companion object {
        /**
         * Counts 500 responses across all handler instances. Only the branch that returns
         * INTERNAL_ERROR resets it.
         */
        var retryCount = 0

        fun toErrorStringRes(error: ApiException): Int {
            // The message takes precedence over the code, so FACE_NO_MATCH with code 503 still
            // maps to the face-no-match text. Some messages share a string, such as both liveness
            // failures.
            when (error.errorMessage) {
                "SCAN_DOCUMENT_EDIT_NOT_ENABLED" -> return R.string.uq_error_scan_document_edit_not_enabled
                "FACE_NO_MATCH" -> return R.string.uq_error_face_no_match
                "SCAN_DOCUMENT_EXPIRED" -> return R.string.uq_error_scan_document_expired
                "READ_DOCUMENT_INVALID_SIGNATURE" -> return R.string.uq_error_read_document_invalid
                "READ_DOCUMENT_EXPIRED" -> return R.string.uq_error_read_document_expired
                "INVALID_INPUT" -> return R.string.uq_error_invalid_input
                "FACE_LIVENESS_FAILED" -> return R.string.uq_error_face_liveness_failed
                "SESSION_EXPIRED_OR_NOT_FOUND" -> return R.string.uq_error_session_expired_or_not_found
                "SCAN_DOCUMENT_NOT_RECOGNIZED" -> return R.string.uq_error_scan_document_not_recognized
                "FACE_ZOOM_LIVENESS_RETRY" -> return R.string.uq_error_face_liveness_retry
                "READ_DOCUMENT_VALIDATION_FAILED" -> return R.string.uq_error_read_document_invalid
                "SCAN_DOCUMENT_FRONT_BACK_MISMATCH" -> return R.string.uq_error_scan_document_front_back_mismatch
                "FACE_ZOOM_LIVENESS_FAILED" -> return R.string.uq_error_face_liveness_failed
                else -> {}
            }

            val errorCode = error.errorCode

            // Unmatched messages fall back on the code. 503 and 504 get their own texts, and every
            // other code, including 400, gets the generic one.
            return if (errorCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                R.string.uq_error_service_unavailable
            } else if (errorCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                R.string.uq_error_request_timeout
            } else {
                R.string.uq_error_something_wrong
            }
        }
    }

    /**
     * Returns null when the screen may continue, sometimes after a toast. A non-null status also
     * finishes the activity. shouldShowError only gates toasts for ApiException, and other
     * throwables always toast.
     */
    fun handleError(activity: TalbevoBaseActivity, throwable: Throwable, shouldShowError: Boolean): ErrorStatus? =
        if (throwable is ApiException) {
            val errorCode = throwable.errorCode
            val errorStatus: ErrorStatus? = if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                if ("SESSION_EXPIRED_OR_NOT_FOUND" == throwable.errorMessage) {
                    ErrorStatus.INVALID_SESSION
                } else {
                    // The two document read failures stay silent here and still return null.
                    if (shouldShowError && "READ_DOCUMENT_VALIDATION_FAILED" != throwable.errorMessage && "READ_DOCUMENT_INVALID_SIGNATURE" != throwable.errorMessage) {
                        val stringResId = toErrorStringRes(throwable)
                        ToastHelper.showResourceToast(context, stringResId)
                    }
                    null
                }
            } else if (errorCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (errorCode != HttpURLConnection.HTTP_FORBIDDEN) {
                    if (errorCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        if (errorCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            // Any other code not handled above, such as 404, ends the screen with
                            // UNEXPECTED_ERROR.
                            when (errorCode) {
                                HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                                    if (shouldShowError) {
                                        ToastHelper.showResourceToast(context, R.string.uq_error_network_unavailable)
                                    }
                                    null
                                }
                                HttpURLConnection.HTTP_UNAVAILABLE -> {
                                    if (shouldShowError) {
                                        ToastHelper.showResourceToast(context, R.string.uq_error_service_unavailable)
                                    }
                                    null
                                }
                                HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                                    if (shouldShowError) {
                                        ToastHelper.showResourceToast(context, R.string.uq_error_request_timeout)
                                    }
                                    null
                                }
                                else -> ErrorStatus.UNEXPECTED_ERROR
                            }
                        } else if (retryCount > 1) {
                            retryCount = 0
                            ErrorStatus.INTERNAL_ERROR
                        } else {
                            retryCount++
                            if (shouldShowError) {
                                ToastHelper.showResourceToast(context, R.string.uq_error_internal_error)
                            }

                            null
                        }
                    } else {
                        ErrorStatus.PAYLOAD_ERROR
                    }
                } else {
                    ErrorStatus.FORBIDDEN
                }
            } else {
                ErrorStatus.INVALID_SESSION
            }

            if (errorStatus != null) {
                activity.finishWithError(errorStatus, null)
            }

            errorStatus
        } else {
            // Non-API throwables ignore shouldShowError and never finish the activity.
            ToastHelper.showResourceToast(context, R.string.uq_error_something_wrong)
            null
        }
}
