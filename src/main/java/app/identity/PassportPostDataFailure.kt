/*
 * Runs once per failed post. The UI reset and the generic error handler run for every exception
 * first, and only then does an ApiException get a trace. That trace is built from the stored
 * session id, a status code chosen from the exception's message, and its reason.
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
import io.talbevo.sdk.reader.passport.view.NFCActivity

/**
 * Handles one failed post: resets progress UI, shows the error, and for ApiException records a
 * failure trace.
 */
internal class PassportPostDataFailure(private val activity: NFCActivity, private val exception: Exception) {

    operator fun invoke() {
        for (progressBar in activity.progressBars) {
            progressBar.setImageResource(R.drawable.uq_core_progress_gray)
        }
        activity.binding.progressView.visibility =
            View.GONE
        activity.binding.successView.visibility =
            View.GONE
        activity.binding.errorView.visibility =
            View.GONE
        // This runs for every exception, before the ApiException check, so errors of other types
        // get only this handling.
        ApiErrorHandler(activity.applicationContext).handleError(activity, exception, true)

        if (exception is ApiException) {
            // A missing session id becomes an empty string, so the trace always carries a non-null
            // id.
            val sessionId: String =
                activity.sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
            // An invalid signature and a failed validation both map to
            // READ_DOCUMENT_VALIDATION_FAILED, and any other message, including null, becomes
            // UNEXPECTED_ERROR. A blank reason such as "  " is sent as null, and the document type
            // is always PASSPORT.
            val trace = Trace(sessionId, TraceCategory.ENROLLMENT, TraceEvent.COMPLETE, TraceStatus.FAILURE, TracePage.READ,
                when (exception.errorMessage) {
                    "READ_DOCUMENT_INVALID_SIGNATURE" -> {
                        TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                    }
                    "READ_DOCUMENT_VALIDATION_FAILED" -> {
                        TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                    }
                    else -> {
                        TraceStatusCode.UNEXPECTED_ERROR
                    }
                }, if (!exception.errorReason.isBlank()) exception.errorReason else null, documentType = DocumentType.PASSPORT)

            // The same trace goes to both the executor and the recorder.
            TraceExecutor.getInstance().submit(trace)
            TalbevoSDK.appContainer.traceRecorder.record(activity.token, trace)

            // Only these two messages close the activity; other API errors leave it open after
            // handleError.
            if (exception.errorMessage == "READ_DOCUMENT_INVALID_SIGNATURE" ||
                exception.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") {
                activity.finishWithError(ErrorStatus.READING_INVALID_DOCUMENT, null)
            }
        }
    }
}
