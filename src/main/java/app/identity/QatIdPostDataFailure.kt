/*
 * Resets the read screen of an NFCActivity after posting the read data failed. It greys every
 * progress indicator, hides the progress, success and error views, and passes the exception to
 * ApiErrorHandler. Only for an ApiException does it build a failed enrollment trace, which it both
 * submits through TraceExecutor and records against the activity token. Signature and validation
 * errors then also finish the activity with READING_INVALID_DOCUMENT.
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
import io.talbevo.sdk.reader.qat.id.view.NFCActivity

/**
 * Runs when posting the data failed.
 * Resets the progress UI, handles the error and traces API failures.
 */
class QatIdPostDataFailure(private val activity: NFCActivity, val exception: Exception) {

    operator fun invoke() {
        for (i in activity.progressBars.indices) {
            activity.progressBars[i].setImageResource(R.drawable.uq_core_progress_gray)
        }
        activity.binding.progressView.visibility = View.GONE
        activity.binding.successView.visibility = View.GONE
        activity.binding.errorView.visibility = View.GONE

        // Handle the error
        ApiErrorHandler(activity.applicationContext).handleError(activity, exception, true)
        if (exception is ApiException) {
            // The elvis in the trace below sends an empty session id when this lookup yields null.
            val sessionId = activity.sharedPreferences.getStringOrEmpty("key_session_id")
            // Both the signature and the validation message map to
            // READ_DOCUMENT_VALIDATION_FAILED, and any other message becomes UNEXPECTED_ERROR. A
            // blank errorReason is sent as a null statusMessage.
            val trace = Trace(
                sessionId = sessionId ?: "",
                category = TraceCategory.ENROLLMENT,
                event = TraceEvent.COMPLETE,
                status = TraceStatus.FAILURE,
                page = TracePage.READ,
                statusCode = when (exception.errorMessage) {
                    "READ_DOCUMENT_INVALID_SIGNATURE" -> TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                    "READ_DOCUMENT_VALIDATION_FAILED" -> TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                    else -> TraceStatusCode.UNEXPECTED_ERROR
                },
                statusMessage = if (!exception.errorReason.isBlank()) exception.errorReason else null,
                documentType = DocumentType.QAT_ID,
            )
            TraceExecutor.getInstance().submit(trace)
            TalbevoSDK.appContainer.traceRecorder.record(activity.token, trace)
            // Only these two messages close the activity. After any other API error it stays open,
            // with all three views hidden.
            if (exception.errorMessage == "READ_DOCUMENT_INVALID_SIGNATURE" || exception.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") {
                activity.finishWithError(ErrorStatus.READING_INVALID_DOCUMENT, null)
            }
        }
    }
}
