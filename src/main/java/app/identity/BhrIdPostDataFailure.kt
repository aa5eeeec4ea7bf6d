/*
 * Handles a failed BHR ID data submission on the NFC reading screen. It resets every progress
 * image to gray, hides the progress, success and error views, and passes the exception to
 * ApiErrorHandler. When the exception is an ApiException, it also builds an enrollment-complete
 * failure trace and submits it to both TraceExecutor and the SDK trace recorder. If the server
 * reported a validation failure, it then ends the activity with an invalid-document error. Any
 * other exception type only reaches ApiErrorHandler. handle() changes views, so it must run on the
 * UI thread.
 */
package app.identity

import android.view.View
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.reader.bhr.id.view.NFCActivity

class BhrIdPostDataFailure(
    private val activity: NFCActivity,
    private val exception: Exception
) {
    fun handle() {
        for (image in activity.progressBars) {
            image.setImageResource(R.drawable.uq_core_progress_gray)
        }
        activity.binding.progressView.visibility = View.GONE
        activity.binding.successView.visibility = View.GONE
        activity.binding.errorView.visibility = View.GONE
        val applicationContext = activity.applicationContext
        ApiErrorHandler(applicationContext).handleError(
            activity,
            exception,
            true
        )
        (exception as? ApiException)?.let { apiException ->
            // Telemetry Tracking
            val sessionId = activity.sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
            val category = TraceCategory.ENROLLMENT
            val event = TraceEvent.COMPLETE
            val status = TraceStatus.FAILURE
            val page = TracePage.READ
            // Only the exact errorMessage "READ_DOCUMENT_VALIDATION_FAILED" gets its own status
            // code. Any other message, including a differently cased one, is recorded as
            // UNEXPECTED_ERROR.
            val code = when (apiException.errorMessage) {
                "READ_DOCUMENT_VALIDATION_FAILED" -> {
                    TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                }
                else -> TraceStatusCode.UNEXPECTED_ERROR
            }
            // A blank reason, whether empty or only whitespace, is sent as null rather than as
            // text.
            val message = if (!apiException.errorReason.isBlank()) apiException.errorReason else null
            val trace = Trace(
                sessionId,
                category,
                event,
                status,
                page,
                code,
                message,
                DocumentType.BHR_ID
            )
            TraceExecutor.getInstance().submit(trace)
            TalbevoSDK.appContainer.traceRecorder.record(activity.token, trace)
            // An invalid document ends the reading with an error
            if(apiException.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") {
                activity.finishWithError(ErrorStatus.READING_INVALID_DOCUMENT, null)
            }
        }
    }
}
