/*
 * Resets the NFC activity's progress UI after a failed data post, hands the exception to
 * ApiErrorHandler and, for ApiException only, builds one failure Trace. That trace is queued on
 * the shared TraceExecutor and also recorded with the activity token. Only a
 * READ_DOCUMENT_VALIDATION_FAILED message also finishes the activity with an error status.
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
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.reader.omn.id.view.NFCActivity

/**
 * Handles error UI state, trace reporting, and ApiException handling in the NFC activity.
 */
class OmnIdPostDataFailure(
    private val activity: NFCActivity,
    private val exception: Exception,
) {
    fun run() {
        // Every progress bar goes back to gray, marking no step as completed.
        activity.progressBars.forEach {
            it.setImageResource(R.drawable.uq_core_progress_gray)
        }

        activity.binding.progressView.visibility = View.GONE
        activity.binding.successView.visibility = View.GONE
        activity.binding.errorView.visibility = View.GONE

        val context = activity.applicationContext
        // The error handler runs for every exception type, before the ApiException-only trace work
        // below.
        ApiErrorHandler(context).handleError(activity, exception, true)

        if (exception is ApiException) {
            val sessionId = activity.sharedPreferences.getStringOrEmpty("key_session_id")

            // Exact string match; any other message, including a different case, is traced as
            // UNEXPECTED_ERROR.
            val traceStatusCode = if (exception.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") {
                TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
            } else {
                TraceStatusCode.UNEXPECTED_ERROR
            }

            val trace = Trace(
                sessionId ?: "",
                TraceCategory.ENROLLMENT,
                TraceEvent.COMPLETE,
                TraceStatus.FAILURE,
                TracePage.READ,
                traceStatusCode,
                if (!exception.errorReason.isBlank()) exception.errorReason else null,
                activity.document.documentType
            )

            // The same trace goes two ways: asynchronously through the executor's current tracer,
            // and directly to the app container's recorder under the activity token.
            val traceExecutor = TraceExecutor.getInstance()
            traceExecutor.submit(trace)

            TalbevoSDK.appContainer.traceRecorder.record(activity.token, trace)

            // Other ApiException messages leave the activity open after tracing.
            if (exception.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") {
                activity.finishWithError(ErrorStatus.READING_INVALID_DOCUMENT, null)
            }
        }
    }
}
