/*
 * Handles a failed upload of read document data. invoke greys every progress bar, hides the
 * progress, success and error views, and passes the error to ApiErrorHandler. For an ApiException
 * it also records a failure trace through TraceExecutor and through the app container's trace
 * recorder. For the two document-validation messages it then finishes the activity with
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
import io.talbevo.sdk.reader.tur.id.view.NFCActivity

class TurIdPostDataFailure(private val activity: NFCActivity, private val error: Exception) {
    suspend operator fun invoke() {
        activity.progressBars.forEach {
            it.setImageResource(R.drawable.uq_core_progress_gray)
        }

        activity.binding.progressView.visibility = View.GONE
        activity.binding.successView.visibility = View.GONE
        activity.binding.errorView.visibility = View.GONE

        ApiErrorHandler(activity.applicationContext).handleError(activity, error, true)

        // Errors of any other type stop after the handler, with no trace and no finish.
        val exception = (error as? ApiException)

        if (exception != null) {
            // A missing session id becomes an empty string, so the trace is still built.
            val sessionId = activity.sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
            // The status code comes from errorMessage: both validation messages map to the same
            // code, and any other message maps to UNEXPECTED_ERROR. A blank errorReason is passed
            // as null.
            val trace = Trace(
                sessionId,
                TraceCategory.ENROLLMENT,
                TraceEvent.COMPLETE,
                TraceStatus.FAILURE,
                TracePage.READ,
                when (exception.errorMessage) {
                    "READ_DOCUMENT_INVALID_SIGNATURE" -> TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                    "READ_DOCUMENT_VALIDATION_FAILED" -> TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                    else -> TraceStatusCode.UNEXPECTED_ERROR
                },
                exception.errorReason.takeIf { !it.isBlank() },
                DocumentType.TUR_ID
            )
            val traceExecutor = TraceExecutor.getInstance()
            traceExecutor.submit(trace)
            TalbevoSDK.appContainer.traceRecorder.record(activity.token, trace)

            if (exception.errorMessage == "READ_DOCUMENT_INVALID_SIGNATURE" || exception.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") {
                activity.finishWithError(ErrorStatus.READING_INVALID_DOCUMENT, null)
            }
        }
    }
}
