/*
 * Handles a failed SEN ID data post: it grays every progress bar, hides all three result views,
 * and passes the exception to ApiErrorHandler. For an ApiException it also builds an enrollment
 * COMPLETE/FAILURE trace for the READ page and sends it to TraceExecutor and the SDK trace
 * recorder. For the two document validation codes, it then finishes the activity with
 * READING_INVALID_DOCUMENT.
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
import io.talbevo.sdk.reader.sen.id.view.NFCActivity

/**
 * Failure path of `postData`: resets the progress UI, reports the error and,
 * for API errors, records a trace.
 */
class SenIdPostDataFailure(
    private val activity: NFCActivity,
    private val exception: Exception
) {
    fun run() {
        activity.progressBars.forEach {
            it.setImageResource(R.drawable.uq_core_progress_gray)
        }

        activity.binding.progressView.visibility = View.GONE
        activity.binding.successView.visibility = View.GONE
        activity.binding.errorView.visibility = View.GONE

        val handler = ApiErrorHandler(activity.applicationContext)
        handler.handleError(activity, exception, true)

        if (exception is ApiException) {
            // The elvis fallback keeps the session id non-null if the preference lookup yields
            // null.
            val traceSessionId = activity.sharedPreferences.getStringOrEmpty("key_session_id")
                ?: ""
            val traceCategory = TraceCategory.ENROLLMENT
            val traceEvent = TraceEvent.COMPLETE
            val traceStatus = TraceStatus.FAILURE
            val tracePage = TracePage.READ
            // READ_DOCUMENT_INVALID_SIGNATURE and READ_DOCUMENT_VALIDATION_FAILED both map to
            // READ_DOCUMENT_VALIDATION_FAILED; any other message becomes UNEXPECTED_ERROR.
            val traceStatusCode = when (exception.errorMessage) {
                "READ_DOCUMENT_INVALID_SIGNATURE",
                "READ_DOCUMENT_VALIDATION_FAILED" -> TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                else -> TraceStatusCode.UNEXPECTED_ERROR
            }
            // A blank reason, such as whitespace only, is sent as null rather than as text.
            val traceFailureReason =
                if (exception.errorReason.isBlank()) null else exception.errorReason
            val trace = Trace(
                traceSessionId,
                traceCategory,
                traceEvent,
                traceStatus,
                tracePage,
                traceStatusCode,
                traceFailureReason,
                DocumentType.SEN_ID
            )

            // The same trace object goes to both the executor and the recorder, and the recorder
            // also receives the activity token.
            TraceExecutor.getInstance().submit(trace)
            TalbevoSDK.appContainer.traceRecorder.record(activity.token, trace)

            // Only these two codes close the activity; other API errors leave it open after the
            // handler has run.
            if (exception.errorMessage == "READ_DOCUMENT_INVALID_SIGNATURE" ||
                exception.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED"
            ) {
                activity.finishWithError(ErrorStatus.READING_INVALID_DOCUMENT, null)
            }
        }
    }
}
