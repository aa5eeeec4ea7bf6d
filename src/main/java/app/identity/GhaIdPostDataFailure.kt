/*
 * Handles a failed post of document data on the NFC screen. It resets the progress indicators,
 * hides all three result views and passes the error to ApiErrorHandler. For an ApiException only,
 * it also records a failure trace and may close the activity with an error status. Because it
 * reads the activity's binding, preferences and token directly and changes views, run must be
 * called on the UI thread once the binding exists.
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
import io.talbevo.sdk.reader.gha.id.view.NFCActivity

class GhaIdPostDataFailure(private val activity: NFCActivity, private val error: Exception) {

    fun run() {
        for (i in 0 until activity.progressBars.size) {
            activity.progressBars[i].setImageResource(R.drawable.uq_core_progress_gray)
        }
        activity.binding.progressView.visibility = View.GONE
        activity.binding.successView.visibility = View.GONE
        activity.binding.errorView.visibility = View.GONE

        ApiErrorHandler(activity.applicationContext).handleError(activity, error, true)

        if (error is ApiException) {
            // A missing session id becomes an empty string, so the trace still gets a value.
            val sessionId = activity.sharedPreferences.getStringOrEmpty("key_session_id") ?: ""

            val trace = Trace(
                    sessionId,
                    TraceCategory.ENROLLMENT,
                    TraceEvent.COMPLETE,
                    TraceStatus.FAILURE,
                    TracePage.READ,
                    when {
                        // Signature failures and validation failures are both reported with the
                        // validation-failed code, and any other message counts as unexpected.
                        error.errorMessage == "READ_DOCUMENT_INVALID_SIGNATURE" ->
                            TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                        error.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED" ->
                            TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                        else -> TraceStatusCode.UNEXPECTED_ERROR
                    },
                    if (!error.errorReason.isBlank()) error.errorReason else null,
                    DocumentType.GHA_ID)
            TraceExecutor.getInstance().submit(trace)
            TalbevoSDK.appContainer.traceRecorder.record(activity.token, trace)

            // Only these two messages end the activity here, and other errors leave it open after
            // the handler has run.
            if (error.errorMessage == "READ_DOCUMENT_INVALID_SIGNATURE" || error.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") {
                activity.finishWithError(ErrorStatus.READING_INVALID_DOCUMENT, null)
            }
        }
    }
}
